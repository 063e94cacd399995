import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.Test;

public class ResourceTest extends Phone {

	@BeforeClass
	public static void run() {
		idle();
	}

	// the header lists every file; the bank is read in one pass, each file from its own place
	@Test
	public void headerAndBank() {
		call("GameView.loadHeader");
		int count = num("GameView.fileCount");
		// The header lists 48 files.
		assertEquals(48, count);
		assertEquals(14, ((byte[]) call("GameView.readFileBytes", (short) 4123))[0]);
		byte[][] cache = (byte[][]) get("GameView.fileCache");
		int[] sizes = (int[]) get("GameView.fileSizes");
		// Each cached file is as long as the size the header lists for it.
		for (int i = 0; i < count; i++) assertEquals(sizes[i], cache[i].length);
		short[] map = (short[]) call("GameView.readShortArrayByName", "font.map");
		// font.map runs from 32 up to 255.
		assertEquals(32, map[0]);
		assertEquals(255, map[map.length - 1]);
		// font.adv holds one advance for each mapped character.
		assertEquals(map.length, ((byte[]) call("GameView.readFileBytesByName", "font.adv")).length);
	}

	// a file listed under several keys is stored once: every key after the first shares it, and its neighbours read right
	@Test
	public void keySharedByEntries() {
		call("GameView.loadHeader");
		call("GameView.openBank", 0);
		assertSame(call("GameView.getFileBytes", (short) -16902), call("GameView.getFileBytes", (short) 27222));
		// Flag -2 marks an entry that shares an earlier key's bytes.
		assertEquals(-2, ((byte[]) get("GameView.fileFlags"))[(Integer) call("GameView.findFileIndex", (short) 27222)]);
		assertTrue((Boolean) call("GameView.sameFileGroup", (short) -16902, (short) -1781));
		assertFalse((Boolean) call("GameView.sameFileGroup", (short) -16902, (short) 1349));
		// The entries around the shared one still decode to images 40 wide.
		for (short key : new short[] { 1349, 1732, -6926, 20493 })
			assertEquals(40, invoke(call("GameView.loadImage", key, (short) 0), "getWidth"));
	}

	// a name not in the archive is opened from the jar's root, or not at all
	@Test
	public void openFileByNameFallsBackToTheJar() {
		// mal.pim is in the archive and is read into memory.
		assertTrue((Boolean) call("GameView.openFileByName", "mal.pim"));
		assertTrue(is("GameView.inMemory"));
		// menu.mid is not in the archive; it opens from the jar's root.
		assertTrue((Boolean) call("GameView.openFileByName", "menu.mid"));
		assertEquals(0x4d546864, call("GameView.readInt32"));	// "MThd"
		assertFalse((Boolean) call("GameView.openFileByName", "none.bin"));
	}

	// a string file: a whole table read and kept, or one string of another table
	@Test
	public void stringTables() {
		call("GameView.setFileKey", (short) -24943);
		// Table 2 is loaded whole and kept as stringTable.
		String[] menus = (String[]) call("GameView.loadStringTable", 2, -1);
		assertEquals(25, menus.length);
		assertEquals("Difficile", menus[14]);
		assertEquals("", menus[20]);
		// 0x20018 reads string 24 of table 2; 5 and 10 read from table 0.
		assertEquals("Non", call("GameView.getString", 0x20018));
		assertEquals("Activer le son ?", call("GameView.getString", 5));
		assertEquals("Effacer toute la progression ?", call("GameView.getString", 10));
		assertSame(menus, get("GameView.stringTable"));
	}

	// the scene file: each scene's items, icons, back scene, title, text page flag and packed actions
	@Test
	public void scenes() {
		call("GameView.setFileKey", (short) 133);
		call("GameView.loadScenes", (short) 4123);
		// One back target per scene, scenes 0 to 13.
		assertEquals(14, ((int[]) get("GameView.sceneBackTargets")).length);
		call("GameView.selectScene", 7);
		assertEquals(6, call("GameView.getItemCount"));
		assertEquals("Options", call("GameView.getSceneTitle"));
		assertArrayEquals(new int[] { 0x20000 }, (int[]) call("GameView.getItemActions", 0));
		assertArrayEquals(new int[] { 0x10200 }, (int[]) call("GameView.getItemActions", 3));
		// Options goes back to the main menu, scene 5.
		assertEquals(5, ((int[]) get("GameView.sceneBackTargets"))[7]);
		call("GameView.selectScene", 1);
		// The first difficulty item runs two actions, in this order.
		assertArrayEquals(new int[] { 0xe07, 0x400 }, (int[]) call("GameView.getItemActions", 0));
		call("GameView.selectScene", 5);
		// The main menu has no title; the logo takes its place.
		assertNull(call("GameView.getSceneTitle"));
		assertArrayEquals(new int[] { 0x1ff00 }, (int[]) call("GameView.getItemActions", 5));
		call("GameView.selectScene", 10);
		assertTrue((Boolean) call("GameView.isTextPage"));
		assertArrayEquals(new int[] { 0xd00 }, (int[]) call("GameView.getEnterActions", 10));
		// -1 means the item has no left icon.
		assertEquals(-1, ((byte[][]) get("GameView.itemLeftIcons"))[10][0]);
		assertEquals(1, ((byte[][]) get("GameView.itemRightIcons"))[10][0]);
	}
}
