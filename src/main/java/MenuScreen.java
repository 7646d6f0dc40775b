import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The main menu, shown while GameCanvas.inMainMenu is set: the intro, the entries, the level
 * choice, the options, help, about and the ending. Its texts are rows of the "st" table:
 * 0 entries, 4 option names, 5 difficulties, 6 help, 7 about, 8 intro, 9 ending, 10 titles.
 */
public class MenuScreen {
	static int screenWidth;
	static Font font;
	static int textColor;
	/** The main bitmap font. */
	static BitmapFont mainFont;
	static GameCanvas game;
	static boolean introPending;
	/** The last level was just won: the ending shows once. */
	static boolean endingPending;
	/** Every weapon slot cycled to gets full ammo; nothing in the menu sets it. */
	static boolean refillAmmoOnSwap;
	/** Play started from the level choice: a won level does not store progress. */
	static boolean playingChosenLevel;

	static final int MAIN = 0, LEVELS = 1, OPTIONS = 2, HELP = 6, ABOUT = 7, INTRO = 8, ENDING = 9;
	static final int NEW_GAME = 0, CONTINUE = 1, SELECT_LEVEL = 2, SETTINGS = 3, SHOW_HELP = 4, SHOW_ABOUT = 5, EXIT = 6;

	/** The key pressed last, acted on by runMenu on the game thread. */
	int keyCode;
	/** Set when the canvas was hidden; the next key release clears it. */
	boolean inputBlocked;
	/** A key press is waiting for runMenu. */
	boolean keyPending;
	int page = MAIN;
	int selection;
	int[] entries = new int[7];
	int entryCount;

	static void initFonts() {
		mainFont = new BitmapFont();
		font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
		textColor = 0xFFFFFF;
	}

	/** Sizes the text clip and the 3D view, which is as wide as the screen and square. */
	static void applyScreenSize(GameCanvas canvas) {
		screenWidth = canvas.screenWidth;
		GameCanvas.lineStride = canvas.screenWidth;
		GameCanvas.viewHeight = canvas.screenWidth;
	}

	/** The loading screen behind the progress bar, which paintBar draws at the bottom. */
	static void drawTitle(Graphics g) {
		g.setClip(0, 0, game.screenWidth, game.screenHeight);
		g.setColor(0);
		g.fillRect(0, 0, game.screenWidth, game.screenHeight);
		drawHeader(g, text(10, 0));
	}

	/** A centred box holding one line of text. */
	static void drawPanel(Graphics g, String text, boolean unused) {
		int w = mainFont.measureString(text) + 16;
		int h = mainFont.getLineHeight() + 12;
		int x = game.screenWidth - w >> 1;
		int y = game.screenHeight - h >> 1;
		g.setClip(0, 0, game.screenWidth, game.screenHeight);
		g.setColor(0);
		GameCanvas.fillShadowRect(g, x, y, w, h);
		g.setColor(0x9c9e94);
		g.drawRect(x, y, w - 1, h - 1);
		mainFont.drawString(g, text, game.screenWidth >> 1, y + 6, BitmapFont.ANCHOR_HCENTER);
	}

	/** The title picture, or the title text when it is missing, at the top of the screen. */
	private static int drawHeader(Graphics g, String title) {
		int y = 16;
		if (game.zvzImage != null) {
			g.drawImage(game.zvzImage, game.screenWidth >> 1, y, Graphics.TOP | Graphics.HCENTER);
			y += game.zvzImage.getHeight();
		}
		mainFont.drawString(g, title, game.screenWidth >> 1, y + 8, BitmapFont.ANCHOR_HCENTER);
		return y + 8 + 2 * mainFont.getLineHeight();
	}

	static String text(int row, int cell) {
		try {
			return game.textTable[row][cell];
		} catch (Exception e) {
			return "";
		}
	}

	/** Runs the menu until play starts (inMainMenu cleared), exit is chosen or the thread ends. */
	void runMenu() {
		page = introPending ? INTRO : endingPending ? ENDING : MAIN;
		introPending = false;
		endingPending = false;
		selection = 0;
		while (GameCanvas.inMainMenu && game.keepRunning && !game.shutdownRequested) {
			if (keyPending) {
				keyPending = false;
				act(keyCode);
			}
			game.repaint();
			game.serviceRepaints();
			try {
				Thread.sleep(50L);
			} catch (Exception e) {
			}
		}
	}

	void onKeyPressed(int key) {
		if (inputBlocked) {
			return;
		}
		keyCode = key;
		keyPending = true;
	}

	void onKeyReleased(int key) {
		inputBlocked = false;
	}

	private void act(int key) {
		boolean up = key == -1 || key == '2', down = key == -2 || key == '8';
		boolean left = key == -3 || key == '4', right = key == -4 || key == '6';
		boolean select = key == -5 || key == -6 || key == '5';
		boolean back = key == -7 || key == '#';
		if (page == INTRO || page == ENDING || page == HELP || page == ABOUT) {
			if (select || back) {
				page = MAIN;
				selection = 0;
			}
			return;
		}
		int count = page == MAIN ? listEntries() : page == LEVELS ? ResourceLoader.unlockedLevels : 5;
		if (up) {
			selection = (selection + count - 1) % count;
		} else if (down) {
			selection = (selection + 1) % count;
		} else if (back) {
			page = MAIN;
			selection = 0;
		} else if (page == OPTIONS && (left || right || select)) {
			changeOption(selection, left ? -1 : 1);
		} else if (select && page == LEVELS) {
			ResourceLoader.currentLevelNumber = selection + 1;
			ResourceLoader.continueAvailable = 0;
			play(true);
		} else if (select) {
			choose(entries[selection]);
		}
	}

	/** Fills entries with the main menu's choices and returns their count. */
	int listEntries() {
		entryCount = 0;
		for (int id = NEW_GAME; id <= EXIT; id++) {
			if ((id == CONTINUE && ResourceLoader.continueAvailable == 0)
					|| (id == SELECT_LEVEL && ResourceLoader.unlockedLevels < 2)) {
				continue;
			}
			entries[entryCount++] = id;
		}
		if (selection >= entryCount) {
			selection = 0;
		}
		return entryCount;
	}

	private void choose(int id) {
		if (id == NEW_GAME) {
			ResourceLoader.currentLevelNumber = 1;
			ResourceLoader.continueAvailable = 0;
			ResourceLoader.bonus = 0;
			play(false);
		} else if (id == CONTINUE) {
			play(false);
		} else if (id == SELECT_LEVEL) {
			page = LEVELS;
			selection = ResourceLoader.currentLevelNumber - 1;
		} else if (id == SETTINGS) {
			page = OPTIONS;
			selection = 0;
		} else if (id == SHOW_HELP) {
			page = HELP;
		} else if (id == SHOW_ABOUT) {
			page = ABOUT;
		} else if (id == EXIT) {
			// run() saves the settings and ends the program.
			game.keepRunning = false;
		}
	}

	private void play(boolean chosenLevel) {
		playingChosenLevel = chosenLevel;
		page = MAIN;
		game.playRunning = false;
		game.unpause();
	}

	/** Steps option i (sound, vibration, detail, screen mode, difficulty) and saves it. */
	void changeOption(int i, int step) {
		if (i == 0) {
			ResourceLoader.soundEnabled = !ResourceLoader.soundEnabled;
			if (!ResourceLoader.soundEnabled) {
				GameCanvas.stopCuePlayer();
			}
		} else if (i == 1) {
			ResourceLoader.vibrationEnabled = !ResourceLoader.vibrationEnabled;
		} else if (i == 2) {
			GameCanvas.detailLevel = (byte) ((GameCanvas.detailLevel + step + GameCanvas.maxDetailLevel + 1) % (GameCanvas.maxDetailLevel + 1));
			GameCanvas.updateFlags();
		} else if (i == 3) {
			GameCanvas.renderMode = (GameCanvas.renderMode + step + 2) % 3 + 1;
			GameCanvas.savedRenderMode = GameCanvas.renderMode;
		} else {
			GameCanvas.difficulty = (byte) ((GameCanvas.difficulty + step + 3) % 3);
		}
		ResourceLoader.needsStore = true;
		game.saveSession();
	}

	/** The value shown beside option i, from the pause popup's labels and the difficulty names. */
	static String optionValue(int i) {
		if (i == 0) {
			return text(2, ResourceLoader.soundEnabled ? 1 : 9);
		} else if (i == 1) {
			return text(2, ResourceLoader.vibrationEnabled ? 2 : 8);
		} else if (i == 2) {
			return text(2, GameCanvas.detailLevel == 0 ? 3 : 11 + GameCanvas.detailLevel);
		} else if (i == 3) {
			return text(2, GameCanvas.renderMode == 3 ? 4 : 12 - GameCanvas.renderMode);
		}
		return text(4, 4) + ": " + text(5, GameCanvas.difficulty);
	}

	void paintMenu(Graphics g) {
		int w = game.screenWidth, h = game.screenHeight;
		int line = mainFont.getLineHeight();
		g.setClip(0, 0, w, h);
		g.setColor(0);
		if (game.playRunning) {
			GameCanvas.fillShadowRect(g, 0, 0, w, h);
		} else {
			g.fillRect(0, 0, w, h);
		}
		g.setColor(textColor);
		int y = drawHeader(g, text(10, page == LEVELS || page == OPTIONS ? page : 0));
		if (page >= HELP) {
			// A page of text, one cell a paragraph, wrapped to the screen.
			for (int cell = 0; cell < game.textTable[page].length; cell++) {
				String[] lines = ResourceLoader.instance.wrapText(game.textTable[page][cell], mainFont, w - 16, true);
				for (int l = 0; l < lines.length; l++, y += line) {
					mainFont.drawString(g, lines[l], w >> 1, y, BitmapFont.ANCHOR_HCENTER);
				}
				y += line >> 1;
			}
			mainFont.drawString(g, text(11, 0), 4, h - line - 4, BitmapFont.ANCHOR_LEFT);
			return;
		}
		int count = page == MAIN ? listEntries() : page == LEVELS ? ResourceLoader.unlockedLevels : 5;
		for (int i = 0; i < count; i++, y += line + 6) {
			String label = page == MAIN ? text(0, entries[i]) : page == LEVELS ? text(1, 4) + " " + (i + 1) : optionValue(i);
			mainFont.drawString(g, label, w >> 1, y, BitmapFont.ANCHOR_HCENTER);
			if (i == selection) {
				int x = (w - mainFont.measureString(label) >> 1) - 6;
				if (game.arrowImage != null) {
					g.drawImage(game.arrowImage, x, y + (line >> 1), Graphics.RIGHT | Graphics.VCENTER);
				} else {
					g.fillRect(x - 4, y + 1, 4, line - 2);
				}
				if (page == OPTIONS) {
					drawArrow(g, 2, x - 10, y + (line >> 1));
					drawArrow(g, 3, w - x + 10, y + (line >> 1));
				}
			}
		}
		drawArrow(g, 0, w >> 1, y + 4);
		drawArrow(g, 1, w >> 1, y + 16);
		mainFont.drawString(g, text(11, 0), 4, h - line - 4, BitmapFont.ANCHOR_LEFT);
		if (page != MAIN) {
			mainFont.drawString(g, text(11, 1), w - 4, h - line - 4, BitmapFont.ANCHOR_RIGHT);
		}
	}

	/** Arrow image i (up, down, left, right) centred on x, y, when it was loaded. */
	private static void drawArrow(Graphics g, int i, int x, int y) {
		Image arrow = game.arrowImages[i];
		if (arrow != null) {
			g.drawImage(arrow, x, y, Graphics.HCENTER | Graphics.VCENTER);
		}
	}
}
