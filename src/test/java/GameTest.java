import static org.junit.Assert.*;

import javax.microedition.lcdui.Display;
import org.junit.BeforeClass;
import org.junit.Test;

/** Starts the program in MicroEmulator's headless host, as its phone would, and drives it with keys. */
public class GameTest {
	static GameCanvas game;

	@BeforeClass
	public static void start() throws Exception {
		org.microemu.app.Headless.main(new String[] { "--device", "org/microemu/device/large/device.xml", "--rms", "memory",
				"--appclassloader", "system", "AppMain" });
		for (int i = 0; i < 200 && (AppMain.game == null || Display.getDisplay(AppMain.midlet).getCurrent() == null); i++) {
			Thread.sleep(50);
		}
		game = AppMain.game;
	}

	/** Presses and releases a key, then gives the game thread time to act on it. */
	static void key(int code) throws InterruptedException {
		game.keyPressed(code);
		Thread.sleep(120);
		game.keyReleased(code);
		Thread.sleep(120);
	}

	@Test
	public void startsToTheMainMenu() throws Exception {
		assertSame(game, Display.getDisplay(AppMain.midlet).getCurrent());
		assertTrue(game.gameThread.isAlive());
		assertTrue(GameCanvas.gameOver);
		assertNotNull(GameCanvas.err2);
		MenuScreen menu = game.gameLoop;
		key('5');
		assertEquals(MenuScreen.MAIN, menu.page);
		int first = menu.selection;
		key(-2);
		assertEquals(first + 1, menu.selection);
		key(-1);
		key(-1);
		assertEquals("up from the top wraps to exit", MenuScreen.EXIT, menu.entries[menu.selection]);
	}
}
