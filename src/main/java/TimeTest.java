// marks where a timed load starts: GameView calls start() while logEnabled is set
public final class TimeTest {

	/**
	 * The tests compare it with the time a language was picked.
	 */
	public static long startTime = 0;	// when the last timed load started

	public static final void start() {
		startTime = System.currentTimeMillis();
	}
}
