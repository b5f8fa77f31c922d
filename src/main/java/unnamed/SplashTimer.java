package unnamed;

final class SplashTimer implements Runnable {

	/**
	 * Points to parent splash-screen;
	 */
	private final SplashScreen screen;

	/**
	 * Construct a SplashTimer to perform a delayed operation within a separate
	 * thread.
	 * 
	 * @param parent
	 *            References to parent splash-screen;
	 */
	SplashTimer(SplashScreen parent) {
		screen = parent;
	}

	/**
	 * Waits, then switches the splash screen to its exit layout.
	 */
	public void run() {
		try {
			Thread.sleep(3000); // sleep for some time
		} catch (Exception e) {

		} finally {
			// In finally, so the switch happens even when the sleep is interrupted. It runs on the
			// timer thread.
			screen.isScrollable();

		}
	}
}
