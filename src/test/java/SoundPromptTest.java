import static org.junit.Assert.*;

import org.junit.Test;

public class SoundPromptTest extends Phone {

	// sound prompt: Yes leaves sound on, No turns it off, and either leads to the main menu
	@Test
	public void yesLeavesSoundOnNoTurnsItOff() {
		start();
		toMainMenu(0, true);
		assertTrue(is("GameView.soundEnabled"));
		exit();
		// Starting again lets the No answer be checked on a fresh run.
		start();
		toMainMenu(0, false);
		assertFalse(is("GameView.soundEnabled"));
	}
}
