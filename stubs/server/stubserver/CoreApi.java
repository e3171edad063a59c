/*
 * Part of the stand-in for the app's backend server: what runs at start and the home tab: version check, areas, push tags, crash reports, home data.
 */
package stubserver;

public class CoreApi {

	static void register() {
	}
}
