import static org.junit.Assert.*;

import org.junit.Test;

public class LanguageTest extends Phone {

	// language: German at start-up loads the German string file and its icons, and the menus then read German
	@Test
	public void germanAtStartUp() {
		start();
		waitFor(() -> scene() == 0);
		// Cloned so that the English references survive even if the array is refilled in place.
		Object[] english = ((Object[]) get("GameView.icons")).clone();
		pickLanguage(2);
		assertEquals(-9097, num("GameView.currentFileKey"));
		assertEquals("Ton einschalten?", ((String[]) get("GameApp.strings1"))[5]);
		assertTrue(((String[]) get("GameApp.strings2"))[0].startsWith("HILFE"));
		Object[] icons = (Object[]) get("GameView.icons");
		for (int i = 0; i < icons.length; i++) {
			assertNotNull(icons[i]);
			// Every icon is replaced, and none is left empty.
			assertNotSame(english[i], icons[i]);
		}
		// Row 122 holds the sound prompt.
		waitFor(() -> shows(122, "Ton einschalten?"));
		select(0);
		waitFor(() -> scene() == 5 && shows(120, "Spielen"));
	}
}
