import static org.junit.Assert.*;

import org.junit.Test;

public class LanguageOptionTest extends Phone {

	// language from Options: strings and icons change, and the list goes back to Options without the start-up flow
	@Test
	public void italianFromOptions() {
		start();
		toMainMenu(0, true);
		// The players are kept to check that the sounds are not loaded again.
		Object players = get("GameView.midiPlayers");
		Object icon = ((Object[]) get("GameView.icons"))[0];
		select(1);
		waitFor(() -> scene() == 7);
		select(4);
		waitFor(() -> scene() == 8);
		select(3);
		waitFor(() -> scene() == 7 && shows(84, "Opzioni"));
		assertEquals(3400, num("GameView.currentFileKey"));
		assertEquals("Attivare il suono?", ((String[]) get("GameApp.strings1"))[5]);
		// The icons are replaced with the new language's icons.
		assertNotSame(icon, ((Object[]) get("GameView.icons"))[0]);
		// State stays 1: picking a language from Options runs no loading animation and no sound
		// prompt.
		assertEquals(1, num("GameApp.state"));
		assertSame(players, get("GameView.midiPlayers"));
	}
}
