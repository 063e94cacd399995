import static org.junit.Assert.*;

import org.junit.Test;
import org.microemu.MIDletAccess;
import org.microemu.MIDletBridge;

public class MusicTest extends Phone {

	// music: with sound off no track plays; with sound on the menu track plays in the menus, at the saved volume
	@Test
	public void menuTrackPlaysWithSoundOn() {
		startKeepingSaves();
		toMainMenu(0, false);
		waitFor(() -> num("GameView.logoY") > 200);
		// With sound off the menu track never reaches STARTED (400).
		assertNotEquals(400, playerState(0));
		// The volume saved in byte 12 is read at the next start.
		call("GameView.setSaveByte", 12, (byte) 8);
		exit();
		startKeepingSaves();
		toMainMenu(0, true);
		waitFor(() -> playerState(0) == 400);
		assertEquals(8, ((int[]) get("GameView.volumes"))[0]);
		// The volume has reached the player, and no change is left pending.
		assertFalse(((boolean[]) get("GameView.volumeDirty"))[0]);
		// The game track stays stopped in the menus.
		assertNotEquals(400, playerState(1));
	}

	// music: the window minimized and restored (pauseApp, startApp) in the menus stops the menu track, then plays it again
	@Test
	public void menuTrackPlaysAgainAfterPause() throws Exception {
		start();
		toMainMenu(0, true);
		waitFor(() -> playerState(0) == 400);
		MIDletAccess access = MIDletBridge.getMIDletAccess(MIDletBridge.getCurrentMIDlet());
		// Calls the lifecycle the way the emulator does when the window is minimized and restored.
		access.pauseApp();
		waitFor(() -> playerState(0) != 400);
		access.startApp();
		waitFor(() -> playerState(0) == 400);
		exit();
	}
}
