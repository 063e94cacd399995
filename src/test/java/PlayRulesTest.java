import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.Test;

public class PlayRulesTest extends Phone {

	@BeforeClass
	public static void run() {
		idle();
	}

	// the game timer stands still while paused and goes on from there; a gap of over a second between reads is dropped
	@Test
	public void timer() throws Exception {
		// A long, to match setTimer's parameter.
		call("GameView.setTimer", 0L);
		waitFor(() -> (Long) call("GameView.getTimerMillis") >= 100);
		call("GameView.pauseTimer", true);
		long paused = (Long) call("GameView.getTimerMillis");
		Thread.sleep(300);
		assertEquals(paused, call("GameView.getTimerMillis"));
		call("GameView.pauseTimer", false);
		long resumed = (Long) call("GameView.getTimerMillis");
		// The timer goes on from the paused value.
		assertTrue(resumed >= paused && resumed < paused + 100);
		// Over a second with no read: the gap is dropped, so the timer moves less than 100 ms.
		Thread.sleep(1200);
		assertTrue((Long) call("GameView.getTimerMillis") < resumed + 100);
	}

	// a soft key is held for one key update and released by itself; another key stays held until it is released
	@Test
	public void softKeysAreTransient() {
		Object view = get("GameView.instance");
		invoke(view, "keyPressed", RIGHT_SOFT);
		invoke(view, "keyPressed", DOWN);
		call("GameView.updateKeys");
		// 0x144 after the first update; the second update leaves only DOWN's 0x40.
		assertEquals(0x144, num("GameView.keysHeld"));
		call("GameView.updateKeys");
		assertEquals(0x40, num("GameView.keysHeld"));
		// keysPrevious holds the mask of the update before.
		assertEquals(0x144, num("GameView.keysPrevious"));
		invoke(view, "keyReleased", DOWN);
		call("GameView.updateKeys");
		assertEquals(0, num("GameView.keysHeld"));
	}

	// requestPlay refuses a request too soon after another, a slot already playing, and a third sampled sound
	@Test
	public void requestPlayRefusals() {
		set("GameView.soundEnabled", true);
		call("GameView.initSoundSlots", 3);
		int[] types = (int[]) get("GameView.soundTypes");
		// Every slot is type 6, a sampled sound: two may play, and the third is refused.
		java.util.Arrays.fill(types, 6);
		assertTrue(request(0));
		// lastSoundTime was not reset, so this comes under 300 ms and is refused.
		assertFalse((Boolean) call("GameView.requestPlay", 1, 1));
		set("GameView.lastSoundTime", 0L);
		// Refused because slot 0 is already playing.
		assertFalse(request(0));
		assertTrue(request(1));
		assertFalse(request(2));
		// Type 1, as loadSound takes for the MIDI tracks, lets the third slot play.
		types[2] = 1;
		assertTrue(request(2));
	}

	static boolean request(int slot) {
		set("GameView.lastSoundTime", 0L);
		return (Boolean) call("GameView.requestPlay", slot, 1);
	}

	// a MIDI track that starts stops the track of every other slot
	@Test
	public void midiTrackStopsTheOthers() {
		set("GameView.soundEnabled", true);
		call("GameView.initSoundSlots", 2);
		call("GameView.loadSound", 0, "menu", 1, 0);
		call("GameView.loadSound", 1, "game", 1, 0);
		request(0);
		// updateAudio carries out the requested play.
		call("GameView.updateAudio");
		assertEquals(400, playerState(0));
		request(1);
		call("GameView.updateAudio");
		assertEquals(400, playerState(1));
		// Slot 0 drops back to PREFETCHED.
		assertEquals(300, playerState(0));
	}
}
