/*
 * Part of the stand-in for the app's backend server: goods, search, placing an order, addresses, coupons and payment.
 */
package stubserver;

public class ShopApi {

	static void register() {
	}
}
