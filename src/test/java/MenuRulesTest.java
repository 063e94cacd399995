import static org.junit.Assert.*;

import javax.microedition.rms.RecordStore;

import org.junit.BeforeClass;
import org.junit.Test;

public class MenuRulesTest extends Phone {

	/**
	 * The program runs once and exits, so its classes stay loaded and no frame thread changes the
	 * fields these tests set.
	 */
	@BeforeClass
	public static void run() {
		idle();
	}

	// a packed action: type << 16 | arg << 8 | param, the param a signed byte where 255 reads -1
	@Test
	public void actionDecoding() {
		// 0x202ff splits into type 2, arg 2 and param 0xff, which reads as -1.
		assertEquals(2, call("GameView.getActionType", 0x202ff));
		assertEquals(2, call("GameView.getActionArg", 0x202ff));
		assertEquals(-1, call("GameView.decodeSignedByte", 0x202ff));
		assertEquals(1, call("GameView.decodeSignedByte", 0x20201));
		// 0xe09: type 0, arg 0x0e, param 9.
		assertEquals(9, call("GameView.decodeSignedByte", 0xe09));
		// Type 1 returns its arg as the next scene: 2 here, and 255 for 0x1ff00.
		assertEquals(2, call("GameView.applyActions", 7, new int[] { 0x10200 }));
		assertEquals(255, call("GameView.applyActions", 5, new int[] { 0x1ff00 }));
	}

	// the volume stays between 1 and 9, and each change is saved and handed to the sound slots
	@Test
	public void volumeBounds() {
		set("GameView.volumeLevel", 9);
		// Action type 7 with arg 2 steps the volume by its param; at 9 a +1 is ignored.
		call("GameView.applyAction", 7, 2, 2, 1);
		assertEquals(9, num("GameView.volumeLevel"));
		set("GameView.volumeLevel", 1);
		call("GameView.applyAction", 7, 2, 2, -1);
		assertEquals(1, num("GameView.volumeLevel"));
		// The clamped value is still saved and handed to every slot.
		assertEquals(1, saveByte(12));
		assertEquals(1, ((int[]) get("GameView.volumes"))[1]);
	}

	// the cursor stays in the list; left and right apply the item's option with -1 and +1; back goes to the back scene
	@Test
	public void resolveInput() {
		call("GameView.selectScene", 4);
		// Scene 4 is the sound prompt, with items 0 and 1.
		assertArrayEquals(new int[] { 0xa06 }, keys(0x1));
		// Mask 0x20 at the first item leaves the cursor at 0 and gives no action.
		assertNull(keys(0x20));
		assertEquals(0, call("GameView.getSelectedIndex"));
		assertNull(keys(0x40));
		assertNull(keys(0x40));
		assertEquals(1, call("GameView.getSelectedIndex"));
		// 0x80 is the bit Phone adds for the left soft key.
		assertArrayEquals(new int[] { 0xa07 }, keys(0x80));
		// 0x100 is the right soft key's bit; it gives no action in scene 4.
		assertNull(keys(0x100));
		call("GameView.selectScene", 7);
		call("GameView.setSelectedIndex", 2);
		// In Options, item 2 applies its option with +1 for 0x10 and with -1 for 0x8.
		assertArrayEquals(new int[] { 0x20201 }, keys(0x10));
		assertArrayEquals(new int[] { 0x202ff }, keys(0x8));
		// Back leads to Options' back scene, 5: type 1, arg 5.
		assertArrayEquals(new int[] { 0x10500 }, keys(0x100));
		call("GameView.setSelectedIndex", 3);
		// Item 3 has no left or right option.
		assertNull(keys(0x10));
	}

	static int[] keys(int held) {
		set("GameView.keysHeld", held);
		set("GameView.keysPrevious", 0);
		return (int[]) call("GameView.resolveInput");
	}

	// the save record is read back; a new one, volume 5, when RMS has none or one of the wrong length
	@Test
	public void saveRecord() throws Exception {
		// 13 bytes is the length loadSaveData accepts; byte 12 holds the volume.
		byte[] record = new byte[13];
		record[12] = 7;
		write(record, 13);
		call("GameView.loadSaveData");
		assertEquals(7, saveByte(12));
		// A record of the wrong length is replaced by a new one.
		write(record, 5);
		call("GameView.loadSaveData");
		assertArrayEquals(new byte[] { 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 5 }, (byte[]) get("GameView.saveData"));
		RecordStore.deleteRecordStore("GameNfo");
		set("GameView.saveData", null);
		call("GameView.loadSaveData");
		assertEquals(5, saveByte(12));
	}

	static void write(byte[] record, int length) throws Exception {
		RecordStore store = RecordStore.openRecordStore("GameNfo", true);
		// RMS numbers the first record of a new store 1.
		if (store.getNumRecords() == 0) store.addRecord(record, 0, length);
		else store.setRecord(1, record, 0, length);
		store.closeRecordStore();
	}

	// text is measured by the glyphs' advances, and wrapped at spaces and newlines to the width of the box
	@Test
	public void measureAndWrap() {
		byte[] advances = ((byte[][]) get("GameView.glyphAdvances"))[0];
		// The glyph tables start at char 30, hence the index c - 30.
		assertEquals(advances['W' - 30] + advances['i' - 30], call("GameView.measureText", "Wi", 0));
		int width = (Integer) call("GameView.measureText", "aaa bbb", 0);
		// The width of "aaa bbb" fits its 7 characters of the longer text.
		assertEquals(7, call("GameView.fitTextCount", width, 0, "aaa bbb ccc", 0));
		// A newline ends the count at 3, "aa" and the newline.
		assertEquals(3, call("GameView.fitTextCount", 240, 0, "aa\nbb", 0));
		// One line is the glyph height plus the line gap.
		int line = ((int[]) get("GameView.glyphHeights"))[0] + ((int[]) get("GameView.glyphLineGaps"))[0];
		assertEquals(8, draw("aaa bbb ccc", width + 1, line));
		// One pixel too narrow, the wrap falls back to the earlier space.
		assertEquals(4, draw("aaa bbb ccc", width - 1, line));
		assertEquals(2, draw("aa\nbb", 240, line));
		// Twice the height lets the line after the newline count as well.
		assertEquals(6, draw("aa\nbb", 240, 2 * line));
	}

	static int draw(String text, int width, int height) {
		return (Integer) call("GameView.drawWrapped", 0, 0, width, height, text, 0, 0, 99999, false);
	}
}
