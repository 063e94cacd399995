import static org.junit.Assert.*;

import org.junit.Test;

public class QuitTest extends Phone {

	// quit: Quit asks; No returns to the pause menu, Yes to the main menu and its music
	@Test
	public void noReturnsYesLeaves() {
		start();
		toMainMenu(0, true);
		newGame();
		press(RIGHT_SOFT);
		waitFor(() -> scene() == 6);
		// Item 2 of the pause menu is Quit; scene 13 asks for confirmation.
		select(2);
		waitFor(() -> scene() == 13);
		// Item 1 is No.
		select(1);
		waitFor(() -> scene() == 6);
		select(2);
		waitFor(() -> scene() == 13);
		// Yes restarts the menu music, which must not come within 300 ms of the last sound.
		quiet();
		select(0);
		waitFor(() -> scene() == 5 && playerState(0) == 400);
		assertEquals(0, num("GameApp.currentMode"));
		assertNotEquals(400, playerState(1));
	}
}
