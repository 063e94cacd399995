import static org.junit.Assert.*;

import org.junit.Test;

public class ContinueTest extends Phone {

	// continue: the play screen comes back, the timer goes on from where it stopped, the game music plays again
	@Test
	public void timerAndMusicGoOn() {
		start();
		toMainMenu(0, true);
		newGame();
		// Lets the timer run past 500 ms so that a later stop can be seen.
		waitFor(() -> (Long) call("GameView.getTimerMillis") > 500);
		press(RIGHT_SOFT);
		// The pause menu is up and the game music has stopped.
		waitFor(() -> scene() == 6 && playerState(1) != 400);
		long time = (Long) call("GameView.getTimerMillis");
		// A request within 300 ms of the last sound is refused.
		quiet();
		select(0);
		waitFor(() -> !is("GameView.paused"));
		long now = (Long) call("GameView.getTimerMillis");
		// The 300 ms allow for the frames between the two reads.
		assertTrue(now >= time && now < time + 300);
		assertEquals(1, num("GameApp.currentMode"));
		waitFor(() -> playerState(1) == 400);
	}
}
