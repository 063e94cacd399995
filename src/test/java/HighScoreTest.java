import org.junit.Test;

public class HighScoreTest extends Phone {

	// high score: the scene shows the number held in save bytes 6 to 9
	@Test
	public void showsTheSavedScore() {
		start();
		toMainMenu(0, false);
		call("GameView.setSaveByte", 8, (byte) 0x30);
		call("GameView.setSaveByte", 9, (byte) 0x39);
		select(4);
		// Rows 131 and 169 hold the label and the number.
		waitFor(() -> scene() == 12 && shows(131, "High score") && shows(169, "12345"));
	}
}
