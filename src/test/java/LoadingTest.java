import static org.junit.Assert.*;

import org.junit.Test;

public class LoadingTest extends Phone {

	// loading: the animation is drawn through GameLoop while the sounds load, and stops with them, before the next menu draws
	@Test
	public void animationRunsWhileTheSoundsLoad() {
		start();
		waitFor(() -> scene() == 0);
		// No animation frame is drawn before a language is picked.
		assertEquals(0L, get("GameView.lastFrameTime"));
		long picked = System.currentTimeMillis();
		pickLanguage(0);
		assertTrue((Long) get("GameView.lastFrameTime") >= picked);
		assertEquals("Loading", ((String[]) get("GameApp.strings1"))[13]);
		// the loads were timed, which they are only while the animation runs
		assertTrue((Long) get("TimeTest.startTime") >= picked);
		// MMAPI states: 300 is PREFETCHED and 200 is REALIZED, so both tracks are loaded and
		// neither has started.
		assertEquals(300, playerState(0));
		assertEquals(200, playerState(1));
		// The thread reference is cleared once the animation ends.
		waitFor(() -> get("GameLoop.thread") == null);
		assertFalse(is("GameView.logEnabled"));
	}
}
