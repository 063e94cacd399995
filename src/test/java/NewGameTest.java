import static org.junit.Assert.*;

import org.junit.Test;

public class NewGameTest extends Phone {

	// new game: Play and a difficulty start the play screen: the field scrolls, the timer runs, the game track plays
	@Test
	public void playScreenRuns() {
		start();
		toMainMenu(0, true);
		newGame();
		int scroll = num("GameView.scrollX");
		// The field scrolls, and the pixel shows the play screen.
		waitFor(() -> num("GameView.scrollX") != scroll && pixel(218, 310) == 0x3060c0);
		waitFor(() -> (Long) call("GameView.getTimerMillis") > 200 && playerState(1) == 400);
		// Starting the game track stops the menu track.
		assertNotEquals(400, playerState(0));
	}
}
