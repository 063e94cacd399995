import static org.junit.Assert.*;

import org.junit.Test;

public class ResetTest extends Phone {

	// reset progress: No keeps the saved record, Yes clears it; both go back to Options
	@Test
	public void noKeepsYesClears() {
		start();
		toMainMenu(0, false);
		select(1);
		waitFor(() -> scene() == 7);
		// Vibration off writes byte 1, so the record no longer matches a new one.
		select(1);
		waitFor(() -> saveByte(1) == 1);
		select(5);
		waitFor(() -> scene() == 9);
		select(1);
		waitFor(() -> scene() == 7);
		// No keeps the record unchanged.
		assertArrayEquals(new byte[] { 0, 1, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 5 }, (byte[]) get("GameView.saveData"));
		select(5);
		waitFor(() -> scene() == 9);
		select(0);
		waitFor(() -> scene() == 7);
		// Yes leaves a new record, with byte 12, the volume, at 5.
		assertArrayEquals(new byte[] { 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 5 }, (byte[]) get("GameView.saveData"));
	}
}
