/*
 * Part of the stand-in for the app's backend server: orders, after-sales and points.
 */
package stubserver;

public class OrderApi {

	static void register() {
	}
}
