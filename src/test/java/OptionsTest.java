/*
 * Drives the Options scene with real key presses, checking each change on screen, in the save
 * record and in the sound slots, then restarts on the kept record store.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class OptionsTest extends Phone {

	// options: sound toggles, shown as "On>" / "<Off"; vibration and volume are saved and come back at the next start
	@Test
	public void soundVibrationAndVolume() {
		startKeepingSaves();
		toMainMenu(0, true);
		select(1);
		// 400 is the MMAPI started state of the menu track's player.
		waitFor(() -> scene() == 7 && playerState(0) == 400);
		press(FIRE);
		waitFor(() -> !is("GameView.soundEnabled") && shows(122, "Sound  <Off"));
		assertNotEquals(400, playerState(0));
		press(RIGHT);
		waitFor(() -> is("GameView.soundEnabled") && shows(122, "Sound  On>") && playerState(0) == 400);
		select(1);
		waitFor(() -> !is("GameView.vibrateEnabled") && shows(141, "Vibration  <Off"));
		assertEquals(1, saveByte(1));
		// Down moves the cursor to Volume; right raises it by one, left lowers it.
		press(DOWN);
		press(RIGHT);
		press(RIGHT);
		press(LEFT);
		waitFor(() -> num("GameView.volumeLevel") == 6 && shows(160, "Volume  6"));
		assertEquals(6, saveByte(12));
		assertEquals(6, ((int[]) get("GameView.volumes"))[0]);
		press(RIGHT_SOFT);
		waitFor(() -> scene() == 5);
		exit();
		// At start-up, vibration is read back from save byte 1 and volume from byte 12.
		startKeepingSaves();
		waitFor(() -> scene() == 0);
		assertFalse(is("GameView.vibrateEnabled"));
		assertEquals(6, num("GameView.volumeLevel"));
	}
}
