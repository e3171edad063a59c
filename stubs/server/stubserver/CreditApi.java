/*
 * Part of the stand-in for the app's backend server: the credit application, bank cards, e-signature, audit and quota.
 */
package stubserver;

public class CreditApi {

	static void register() {
	}
}
