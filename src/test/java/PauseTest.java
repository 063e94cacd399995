import static org.junit.Assert.*;

import org.junit.Test;
import org.microemu.MIDletBridge;

public class PauseTest extends Phone {

	// pause: the right soft key, or the MIDlet hidden or paused, shows the pause menu; the timer and the music stop
	@Test
	public void softKeyHiddenOrPaused() {
		start();
		toMainMenu(0, true);
		newGame();
		waitFor(() -> playerState(1) == 400);
		press(RIGHT_SOFT);
		paused();
		// hideNotify on the canvas pauses the game the same way the soft key does.
		invoke(get("GameView.instance"), "hideNotify");
		paused();
		invoke(MIDletBridge.getCurrentMIDlet(), "pauseApp");
		paused();
	}

	// the pause menu shows, the timer stands still and the game music stops; then Continue
	static void paused() {
		// Row 112 holds the pause menu's title.
		waitFor(() -> (Boolean) call("GameView.isTimerPaused") && shows(112, "Paused"));
		long time = (Long) call("GameView.getTimerMillis");
		waitFor(() -> playerState(1) != 400);
		// The timer stood still while the music was stopping.
		assertEquals(time, call("GameView.getTimerMillis"));
		// Continue would be refused within 300 ms of the last sound.
		quiet();
		select(0);
		waitFor(() -> !is("GameView.paused") && playerState(1) == 400);
	}
}
