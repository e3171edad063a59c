/*
 * Part of the stand-in for the app's backend server: part-time jobs and student groups.
 */
package stubserver;

public class JobApi {

	static void register() {
	}
}
