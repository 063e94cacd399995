import static org.junit.Assert.*;

import org.junit.Test;

public class RestartTest extends Phone {

	// restart: Restart and a difficulty begin a new game, its timer from zero
	@Test
	public void newGameFromZero() {
		start();
		toMainMenu(0, true);
		newGame();
		// Running past one second first makes the under-500 check below prove the timer was reset.
		waitFor(() -> (Long) call("GameView.getTimerMillis") > 1000);
		press(RIGHT_SOFT);
		waitFor(() -> scene() == 6);
		select(1);
		waitFor(() -> scene() == 3);
		select(2);
		waitFor(() -> !is("GameView.paused"));
		assertTrue((Long) call("GameView.getTimerMillis") < 500);
		assertEquals(2, num("GameApp.difficulty"));
		waitFor(() -> playerState(1) == 400);
	}
}
