import org.junit.Test;

public class StartTest extends Phone {

	// start: the language menu is drawn, its five names in the font, one under the other
	@Test
	public void languageMenuIsDrawnInTheFont() {
		start();
		waitFor(() -> scene() == 0);
		String[] names = { "English", "Français", "Deutsch", "Italiano", "Español" };
		for (int i = 0; i < names.length; i++) {
			// Five 19-pixel rows centred in 320 pixels: 225/2 gives y 112, then 131, 150, 169,
			// 188.
			int y = (320 - 5 * 19) / 2 + 19 * i, item = i;
			waitFor(() -> shows(y, names[item]));
		}
	}
}
