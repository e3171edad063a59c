/*
 * Part of the stand-in for the app's backend server: bills, IOU credit and repayment.
 */
package stubserver;

public class BillApi {

	static void register() {
	}
}
