import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// the program's flow: loads the resources, runs the menus and the play screen, and returns when the player exits
public final class GameApp {

	public static Graphics gfx;

	public static String[] strings1;	// table 0: language names, prompts and the loading text
	public static String[] strings2;	// table 1: the help and about texts
	public static String[] strings3;	// table 3: none in the string files

	public static Image arrowImage;		// drawn below a text page when more text follows
	public static Image arrowDown;		// drawn above it when a page can be turned back

	public static int titleBaseY = 30;	// where the title logo comes to rest
	public static int difficulty = 0;

	public static int state = 1;		// 4: a language was picked at start-up, 1: in the menus, 0: a game was started
	public static int soundFlag = 1;	// the sound slot the game plays
	public static int currentMode = 0;	// 1 while the play screen runs
	public static int resumeMode = 0;	// the mode to return to when the pause menu continues
	public static int scene = 0;		// the menu scene shown outside a game, -1 once the player exits

	public static final void init(Graphics g) {

		gfx = g;

		GameView.loadHeader();

		GameView.initGlyphs(1);
		GameView.loadFont(0, GameView.crc16("font.png"), (short)0, GameView.crc16("font.adv"), (byte)4, GameView.crc16("font.map"), 0, 3);

		GameView.initIcons();

		arrowImage = GameView.loadImageByName("arrow.png", "arrow.ppl");
		arrowDown = GameView.loadImageByName("arrowdown.png", "arrowdown.ppl");

		// Frames 0 to 2 fill the first three entries of spriteFrames.
		for (int i = 0; i < 3; i++) GameView.spriteFrames[i] = GameView.loadImageByName("frame" + i + ".png", "frame" + i + ".ppl");

		GameView.loadSaveData();
		// Byte 1 is stored inverted: zero means vibration on, and turning vibration off in Options
		// saves 1.
		GameView.vibrateEnabled = GameView.getSaveByte(1) == 0;
		GameView.volumeLevel = GameView.getSaveByte(12);
		difficulty = GameView.getSaveByte(10);

		// English strings and icons until a language is picked
		GameView.applyAction(-1, 0, 12, 0);

		while (scene != -1) {

			scene = menuFrame(scene);

			if (state == 4) {
				// a language was picked: show the loading animation while the sounds load, then ask for sound
				GameView.drawBackground(true);
				GameView.logEnabled = true;
				GameLoop.start();

				// Two slots: 0 holds the menu music and 1 the game music, which play() selects
				// through soundFlag.
				GameView.initSoundSlots(2);
				GameView.loadSound(0, "menu", GameView.SOUND_TYPE_MIDI, 0);
				GameView.loadSound(1, "game", GameView.SOUND_TYPE_MIDI, 0);
				GameView.setAllVolumes(GameView.volumeLevel);

				// the animation ends with the loads: its thread draws its last frame before the menu draws
				Thread loading = GameLoop.thread;
				GameView.logEnabled = false;
				try { loading.join(); } catch (InterruptedException e) { }

				// Back to 1 so the loading and the sound prompt run only once; a language picked
				// later in Options keeps state 1.
				state = 1;
				// Scene 4 is the sound prompt.
				scene = 4;
			}

			while (GameView.nextState == 2 || GameView.nextState == 3) play();

			// Quit from the pause menu: back to the main menu, scene 5, and its music.
			if (GameView.nextState == 1) {
				GameView.nextState = 0;
				currentMode = 0;
				scene = 5;
				setSoundMode(-1);
			}
		}

	}

	// one frame of the menus: the main menu shows the title, the other lists are centered, the text pages start at the top
	private static int menuFrame(int scene) {

		GameView.setFrameDelay(40);

		// Only the main menu, scene 5, draws the title logo.
		GameView.titleMode = scene == 5;
		// Scenes 10 and 11 are text pages, which start at the top; the main menu has the logo
		// above its list.
		GameView.centerMenu = scene != 5 && scene != 10 && scene != 11;

		scene = GameView.processMenuInput(scene);

		GameView.frameWait();

		return scene;
	}

	// the play screen: the scrolling field, the game timer and the game music, until the pause menu leaves it
	private static void play() {

		// Cleared so the loop below runs until a menu action sets a new value.
		GameView.nextState = 0;

		currentMode = 1;
		soundFlag = 1;
		setSoundMode(soundFlag);
		GameView.setTimer(0);
		GameView.paused = false;

		while (GameView.nextState == 0) {

			GameView.setFrameDelay(40);
			GameView.updateKeys();

			GameView.drawBackground(false);

			// paused may already be set from outside, by hideNotify or pauseApp, so either way
			// opens the pause menu.
			if (GameView.pickIconIndex(-1, 4) == 4 || GameView.paused) {

				GameView.paused = true;
				GameView.pauseTimer(true);
				// Kept so Continue can restore the mode that was running.
				resumeMode = currentMode;
				GameView.requestStopAll();

				// Scene 6 is the pause menu.
				int pauseScene = 6;
				while (GameView.nextState == 0) pauseScene = menuFrame(pauseScene);

				// continue: action 9 has restored the sound, the mode and the timer
				if (GameView.nextState == 5) GameView.nextState = 0;

			} else {

				GameView.instance.render();
				GameView.frameWait();
			}
		}
	}

	// back from pauseApp: the menus play their music again once the sound prompt is past; a game waits in its pause menu
	public static final void resume() {

		// The language menu (0) and the sound prompt (4) come before any music is playing.
		if (currentMode == 0 && scene != 0 && scene != 4) setSoundMode(-1);
	}

	// loop the music of a sound slot; -1 is the menu music
	public static final void setSoundMode(int mode) {

		if (mode == -1) mode = 0;

		// requestPlay refuses a request under 300 ms after the last one, so this call can do
		// nothing.
		GameView.requestPlay(mode, GameView.LOOP_INFINITE);
	}
}
