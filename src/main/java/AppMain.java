import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/** The MIDlet: creates the resource loader, the canvas and its menu, and starts the game thread. */
public class AppMain extends MIDlet {
	static AppMain midlet;
	/** The running canvas. */
	static GameCanvas game;
	private boolean destroyed;

	public AppMain() {
		midlet = this;
	}

	protected void startApp() {
		if (game != null) {
			// Resumed after pauseApp: the thread already runs, and hideNotify opened the pause popup.
			Display.getDisplay(this).setCurrent(game);
			return;
		}
		ResourceLoader.createInstance();
		game = new GameCanvas();
		game.mainMenu = new MenuScreen();
		GameCanvas.inMainMenu = true;
		game.start();
	}

	protected void pauseApp() {
	}

	protected void destroyApp(boolean unconditional) {
		if (destroyed) {
			return;
		}
		destroyed = true;
		if (game != null && game.keepRunning) {
			// Killed by the phone while running: save, and let the game thread end.
			ResourceLoader.needsStore = true;
			ResourceLoader.saveSettings();
			game.keepRunning = false;
		}
	}

	/** Called by the game thread after run() has saved the settings. */
	static void exitApp() {
		midlet.destroyApp(true);
		midlet.notifyDestroyed();
	}
}
