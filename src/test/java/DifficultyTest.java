import static org.junit.Assert.*;

import org.junit.Test;

public class DifficultyTest extends Phone {

	// difficulty: chosen in Options it is saved and the list opens on it, after a restart too; before a game it starts it
	@Test
	public void savedPreselectedAndStartsTheGame() {
		startKeepingSaves();
		toMainMenu(0, false);
		select(1);
		waitFor(() -> scene() == 7);
		select(3);
		waitFor(() -> scene() == 2);
		select(2);
		waitFor(() -> scene() == 7);
		assertEquals(2, num("GameApp.difficulty"));
		// The chosen difficulty is saved in byte 10.
		assertEquals(2, saveByte(10));
		// Byte 11 becomes 1 once a difficulty is chosen in Options.
		assertEquals(1, saveByte(11));
		select(3);
		// The list opens on the saved difficulty.
		waitFor(() -> scene() == 2 && num("GameView.selectedItem") == 2);
		press(RIGHT_SOFT);
		waitFor(() -> scene() == 7);
		press(RIGHT_SOFT);
		waitFor(() -> scene() == 5);
		exit();
		startKeepingSaves();
		toMainMenu(0, false);
		select(0);
		// The saved difficulty is still preselected after a restart.
		waitFor(() -> scene() == 1 && num("GameView.selectedItem") == 2);
		select(1);
		waitFor(() -> num("GameApp.currentMode") == 1);
		// Picking difficulty 1 before a game saves it as well.
		assertEquals(1, saveByte(10));
		assertEquals(0, num("GameApp.state"));
	}
}
