import static org.junit.Assert.*;

import org.junit.Test;

public class MainMenuTest extends Phone {

	// main menu: the logo drops in over the scrolling background; up and down move the cursor; select opens, back returns
	@Test
	public void titleCursorSelectAndBack() {
		start();
		toMainMenu(0, false);
		// The logo is still dropping when the main menu first shows.
		assertTrue(num("GameView.logoY") < 250);
		int scroll = num("GameView.scrollX");
		waitFor(() -> num("GameView.logoY") > 300 && pixel(120, 60) == 0xc8641e && pixel(120, 20) == 0x183060);
		// The background scrolled while the logo dropped.
		assertNotEquals(scroll, num("GameView.scrollX"));
		press(DOWN);
		waitFor(() -> num("GameView.selectedItem") == 1);
		press(UP);
		waitFor(() -> num("GameView.selectedItem") == 0);
		select(1);
		waitFor(() -> scene() == 7);
		press(RIGHT_SOFT);
		waitFor(() -> scene() == 5);
	}
}
