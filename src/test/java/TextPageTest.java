import static org.junit.Assert.*;

import org.junit.Test;

public class TextPageTest extends Phone {

	// help and about: the text is wrapped; down turns the page while the arrow shows more, up turns back, back leaves
	@Test
	public void helpPagesAndAbout() {
		start();
		toMainMenu(0, false);
		select(2);
		waitFor(() -> scene() == 10 && pixel(120, 316) == 0xffffff);
		press(DOWN);
		waitFor(() -> num("GameView.pageIndex") == 1 && pixel(120, 308) == 0xc0c0c0);
		String help = ((String[]) get("GameApp.strings2"))[0];
		int end = ((int[]) get("GameView.pageStarts"))[1];
		assertTrue(end > 100 && end < help.length());
		// The second page must begin after whitespace or at a newline, so wrapping never splits a
		// word.
		assertTrue(Character.isWhitespace(help.charAt(end - 1)) || help.charAt(end) == '\n');
		waitFor(() -> pixel(120, 316) != 0xffffff);
		// With the arrow gone on the last page, down must not turn further.
		press(DOWN);
		assertEquals(1, num("GameView.pageIndex"));
		press(UP);
		waitFor(() -> num("GameView.pageIndex") == 0);
		press(RIGHT_SOFT);
		waitFor(() -> scene() == 5);
		select(3);
		waitFor(() -> scene() == 11 && shows(5, "ABOUT"));
		assertNotEquals(0xffffff, pixel(120, 316));
		press(DOWN);
		assertEquals(0, num("GameView.pageIndex"));
		press(RIGHT_SOFT);
		waitFor(() -> scene() == 5);
	}
}
