/*
 * Part of the stand-in for the app's backend server: accounts, profile, settings, feedback and messages.
 */
package stubserver;

public class AccountApi {

	static void register() {
	}
}
