import org.junit.Test;

public class ExitTest extends Phone {

	// exit: Exit in the main menu ends the MIDlet
	@Test
	public void exitEndsTheMidlet() {
		start();
		toMainMenu(0, false);
		// exit() waits until PMMIDlet is no longer the current MIDlet.
		exit();
	}
}
