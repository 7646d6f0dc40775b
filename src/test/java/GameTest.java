import static org.junit.Assert.*;

import javax.microedition.lcdui.Display;
import javax.microedition.rms.RecordStore;
import org.junit.FixMethodOrder;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Starts the program in MicroEmulator's headless host, as its phone would, and drives it with keys. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class GameTest {
	static GameCanvas game;

	@BeforeClass
	public static void start() throws Exception {
		org.microemu.app.Headless.main(new String[] { "--device", "org/microemu/device/large/device.xml", "--rms", "memory",
				"--appclassloader", "system", "AppMain" });
		// The menu starts on its intro page, after the texts and the settings are loaded.
		PlayTest.waitFor(20000, () -> AppMain.game != null && AppMain.game.mainMenu != null && AppMain.game.mainMenu.page == MenuScreen.INTRO
				&& Display.getDisplay(AppMain.midlet).getCurrent() != null);
		game = AppMain.game;
	}

	/**
	 * Taps a key: a quick press and release, which the game still acts on once, then waits until
	 * the menu or the game thread has taken it.
	 */
	static void key(int code) throws InterruptedException {
		game.keyPressed(code);
		// In play, it is let go once the game thread has begun to act on it, so a busy machine
		// does not drop the tap.
		PlayTest.waitFor(2000, () -> GameCanvas.inMainMenu || game.keyHandled);
		Thread.sleep(20);
		game.keyReleased(code);
		PlayTest.waitFor(2000, () -> GameCanvas.inMainMenu ? !game.mainMenu.keyPending : game.lastKey == 0);
		Thread.sleep(20);
	}

	/**
	 * Waits until the game thread sleeps between frames: a frame reads the player's position more
	 * than once while it casts the rays, so a move from this thread lands between frames.
	 */
	static void betweenFrames() throws InterruptedException {
		PlayTest.waitFor(500, () -> game.gameThread.getState() == Thread.State.TIMED_WAITING);
	}

	@Test
	public void a_startsToTheMainMenu() throws Exception {
		assertSame(game, Display.getDisplay(AppMain.midlet).getCurrent());
		assertTrue(game.gameThread.isAlive());
		assertTrue(GameCanvas.inMainMenu);
		assertNotNull(GameCanvas.textTable);
		MenuScreen menu = game.mainMenu;
		key('5');
		assertEquals(MenuScreen.MAIN, menu.page);
		int first = menu.selection;
		key(-2);
		assertEquals(first + 1, menu.selection);
		key(-1);
		key(-1);
		assertEquals("up from the top wraps to exit", MenuScreen.EXIT, menu.entries[menu.selection]);
	}

	/** The settings record as it is stored now. */
	static byte[] record() throws Exception {
		RecordStore rs = RecordStore.openRecordStore(GameCanvas.settingsStoreName, false);
		byte[] data = rs.getRecord(1);
		rs.closeRecordStore();
		return data;
	}

	@Test
	public void b_optionsAreStoredWhenChanged() throws Exception {
		MenuScreen menu = game.mainMenu;
		for (int i = 0; i < 8 && menu.entries[menu.selection] != MenuScreen.SETTINGS; i++) {
			key(-2);
		}
		key(-5);
		assertEquals(MenuScreen.OPTIONS, menu.page);
		boolean sound = ResourceLoader.soundEnabled;
		key(-5);
		assertEquals(!sound, ResourceLoader.soundEnabled);
		assertEquals(sound ? 0 : 1, record()[1]);
		key(-2);
		key(-2);
		key(-2);
		int mode = GameCanvas.renderMode;
		key(-4);
		assertEquals(mode % 3 + 1, GameCanvas.renderMode);
		assertEquals(GameCanvas.renderMode, record()[3]);
		key(-2);
		key(-3);
		key(-3);
		assertEquals("difficulty wraps below easy", 2, GameCanvas.difficulty);
		assertEquals(2, record()[11]);
		key(-7);
		assertEquals(MenuScreen.MAIN, menu.page);
	}

	@Test
	public void c_loadedSettingsAreClamped() throws Exception {
		byte[] saved = record();
		byte[] data = (byte[]) saved.clone();
		data[3] = 9;
		data[5] = -4;
		ResourceLoader.settingsRecord = data;
		ResourceLoader.loadSettings();
		assertEquals(3, GameCanvas.renderMode);
		assertEquals(0, GameCanvas.detailLevel);
		ResourceLoader.settingsRecord = saved;
		ResourceLoader.loadSettings();
	}

	@Test
	public void c2_textsWithTrailingOrOnlyLineBreaks() throws Exception {
		String[][] rows = ResourceLoader.instance.parseTextTable("table.txt");
		assertArrayEquals("a table whose last line ends in a break", new String[][] { { "a", "b" }, { "c" } }, rows);
		BitmapFont font = game.bitmapFont;
		assertArrayEquals("an empty paragraph", new String[] { "" }, ResourceLoader.instance.wrapText("", font, 100, true));
		assertArrayEquals("a line break alone", new String[] { "", "" }, ResourceLoader.instance.wrapText("\n", font, 100, true));
	}

	@Test
	public void z_exitSavesAndEnds() throws Exception {
		MenuScreen menu = game.mainMenu;
		GameCanvas.detailLevel = 1;
		for (int i = 0; i < 8 && menu.entries[menu.selection] != MenuScreen.EXIT; i++) {
			key(-2);
		}
		key(-5);
		game.gameThread.join(5000);
		assertFalse(game.gameThread.isAlive());
		assertEquals(1, record()[5]);
	}

	/** Waits until the level that the caller cleared levelExits for is loaded and play runs. */
	static void waitForPlay() throws InterruptedException {
		assertTrue("play starts", PlayTest.waitFor(10000, () -> GameCanvas.levelExits != null && game.playRunning && !GameCanvas.inMainMenu));
		assertTrue(game.viewActive);
	}

	/** Leaves the level through the pause popup's "main menu" item. */
	static void toMenu() throws InterruptedException {
		for (int i = 0; i < 20 && game.messages != null; i++) {
			key('5');
		}
		key('#');
		assertTrue(game.pausePopupOpen);
		for (int i = 0; i < 8 && game.menuSelection != 6; i++) {
			key(-2);
		}
		// The menu starts over at its first entry once it runs again.
		game.mainMenu.selection = -1;
		key(-5);
		assertTrue(PlayTest.waitFor(5000, () -> GameCanvas.inMainMenu && game.mainMenu.selection == 0));
	}

	/** Checks the player, a wall and the exit against the level file. */
	static void assertLevel(int n) throws Exception {
		byte[] m = ResourceLoader.instance.readResource("m" + n, -1);
		int w = m[0], h = m[1], p = 2 + 8 * w * h + 3;
		assertEquals(w - 1, GameCanvas.maxX);
		assertEquals(m[p + 2], GameCanvas.entities[1][0] >> 6);
		assertEquals(m[p + 3], GameCanvas.entities[2][0] >> 6);
		assertEquals(m[2], GameCanvas.wallsX[0][0]);
		p += 1 + 4 * m[p];
		assertEquals(m[p + 1], GameCanvas.levelExits[0][0]);
		assertEquals(m[p + 2], GameCanvas.levelExits[0][1]);
	}

	@Test
	public void d_eachLevelLoads() throws Exception {
		MenuScreen menu = game.mainMenu;
		menu.selection = 0;
		GameCanvas.levelExits = null;
		key(-5);
		waitForPlay();
		assertEquals(1, ResourceLoader.currentLevelNumber);
		assertEquals(2, GameCanvas.levelFileCount);
		assertLevel(1);
		toMenu();
		assertTrue("continue is offered", PlayTest.waitFor(1000, () -> menu.entries[1] == MenuScreen.CONTINUE));
		ResourceLoader.unlockedLevels = 2;
		for (int i = 0; i < 8 && menu.entries[menu.selection] != MenuScreen.SELECT_LEVEL; i++) {
			key(-2);
		}
		key(-5);
		key(-2);
		GameCanvas.levelExits = null;
		key(-5);
		waitForPlay();
		assertEquals(2, ResourceLoader.currentLevelNumber);
		assertTrue(MenuScreen.playingChosenLevel);
		assertLevel(2);
		toMenu();
	}

	@Test
	public void e_pausePopupItems() throws Exception {
		MenuScreen menu = game.mainMenu;
		menu.selection = 1;
		assertEquals(MenuScreen.CONTINUE, menu.entries[1]);
		GameCanvas.levelExits = null;
		key(-5);
		waitForPlay();
		int startX = GameCanvas.entities[1][0];
		game.hideNotify();
		assertTrue("hiding the game opens the popup", game.pausePopupOpen);
		boolean sound = ResourceLoader.soundEnabled, vibration = ResourceLoader.vibrationEnabled;
		for (int i = 0; i < 8 && game.menuSelection != 1; i++) {
			key(-2);
		}
		key(-5);
		assertEquals(!sound, ResourceLoader.soundEnabled);
		key(-2);
		key(-5);
		assertEquals(!vibration, ResourceLoader.vibrationEnabled);
		key(-2);
		key(-2);
		key(-2);
		GameCanvas.levelExits = null;
		betweenFrames();
		GameCanvas.entities[1][0] += 64;
		key(-5);
		waitForPlay();
		assertFalse(game.pausePopupOpen);
		assertEquals("the player is back at the start", startX, GameCanvas.entities[1][0]);
		assertEquals("restart level forgets continue", 0, ResourceLoader.continueAvailable);
		toMenu();
		assertEquals(1, ResourceLoader.continueAvailable);
	}
}
