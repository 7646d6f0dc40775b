import com.nokia.mid.ui.FullCanvas;

import java.util.Random;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Full-screen game canvas. run() is its game thread: it loads resources, drives the frame loop and
 * saves settings before exit.
 */
public class GameCanvas extends FullCanvas implements Runnable {
	int screenHeight;
	int screenWidth = 240;
	int centerX2;
	static final int TILE_LIMIT = 2048;
	static String[][] labels2;
	String[] labels;
	Image arrowImage;
	Image[] arrowImages;
	static int bonus;
	long bestTime;
	static short[][] ciTable;
	boolean quitRequested;
	boolean dirty;
	static final int maxLevel = 3;
	static boolean[] effectActive;
	Image backgroundImage;
	boolean paused2;
	boolean busy;
	boolean introDone;
	boolean actionHeld;
	static int[][] blockers;
	int frameToggle;
	Font font;
	BitmapFont bitmapFont;
	/**
	 * Remaining strength of the screen flash. 0 means no flash, and updateTimers restores
	 * renderMode once it drops below 32.
	 */
	static int pendingRestore;
	static int fillColor;
	boolean extraMode;
	boolean animating2;
	static boolean debugInfo; // toggle for debug stats drawn in game
	static int stage;
	static boolean switching;
	static int frameCount;
	Image backImage;
	static int renderMode;
	static int baseLightLevel;
	boolean leftPressed;
	boolean otherKeyPressed;
	static final int maxSlots = 4;
	int lastKey;
	static int cachedState;
	int displayedState;
	int lives;
	int frameIndex;
	static int maxUnlockedLevel;
	int frameLimit;
	int barHeight;
	static short[] shadeTable;
	static int consumables;
	boolean actionDone;
	boolean animating4;
	static int weaponBob;
	static int playerIndex;
	static byte[][] blockMap;
	static byte[][] cellTypes;
	static int[][] entities;
	static int[][] slotStats;
	static boolean gameOver;
	MenuScreen gameLoop;
	String[] messages;
	private Random random;
	static int currentSlot;
	static boolean initialized;
	static boolean blocked;
	private static Image[] images;
	long score;
	boolean flipped;
	static int levelMode;
	int lastDrawnState;
	int lastDrawnAmmo;
	int lastDrawnFrame;
	long lastTime;
	boolean firstRun;
	boolean pendingRedraw;
	boolean repainting;
	static boolean clearScreen;
	static int viewHeight;
	static int lineStride;
	boolean sessionActive;
	static int[] pixels;
	static int counter;
	int offsetX;
	int lowThreshold;
	int currentLow;
	int caretX;
	int offsetY;
	int currentY;
	int currentHigh;
	boolean updatePending;
	boolean actionPending;
	static boolean saveEnabled;
	long lastPressTime;
	boolean highlighted;
	static final int MAX_RECT = 2880;
	static final int DEGREES = 360;
	static boolean[] loaded2;
	long deadline;
	static boolean animating3;
	int barWidth;
	int progressPixels;
	int lastProgress;
	boolean hasTarget;
	int barX2;
	int hudX;
	static int comboCount;
	Image zvzImage;

	// screen flash driven by changes of the player's health
	private static final void updateTimers() {
		// Red marks lost health or death; green marks gained health.
		int val1 = 0xEF5050;
		int val2 = 0x20EF80;
		int health = entities[12][playerIndex];
		if (health <= 0 || entities[0][playerIndex] <= 0) {
			// baseLightLevel is captured only when no flash is running, so a stacked flash still
			// restores the level from before the first one.
			if (pendingRestore <= 0) {
				baseLightLevel = renderMode;
			}
			long stamp = System.currentTimeMillis();
			// Death raises the flash by 16 per call from at least 32, so calls give 48, then 64,
			// and so on up to the cap of 180.
			if (pendingRestore < 32) {
				pendingRestore = 32;
			}
			pendingRestore += 16;
			int limit = 180;
			if (pendingRestore > limit) {
				pendingRestore = limit;
			} else {
				// Until the cap is reached, deadline is pushed to now, which holds tryAdvanceWave
				// off for another 277 ms.
				if (AppMain.gameCanvas.deadline < stamp) {
					AppMain.gameCanvas.deadline = stamp;
				}
			}
			fillColor = val1;
		} else {
			// A health change starts a new flash unless a white one is still running.
			if (pendingRestore <= 0 || fillColor != 0xffffff) {
				if (health != consumables) {
					// Four units per point of health, clamped to 96..160: losing 10 gives 40,
					// raised to 96; losing 50 gives 200, cut to 160.
					int shift = Math.abs(consumables - health) << 2;
					int minShift = 96;
					int maxShift = 160;
					if (shift < minShift) {
						shift = minShift;
					}
					if (shift > maxShift) {
						shift = maxShift;
					}
					if (pendingRestore <= 0) {
						baseLightLevel = renderMode;
					}
					pendingRestore = shift;
					// switching is set only when the saved level is below 3 and the current one is
					// 3 or more.
					switching = baseLightLevel < 3 && renderMode >= 3
							? true : false;
					if (health < consumables) {
						fillColor = val1;
					} else {
						fillColor = val2;
					}
				}
			}
			if (pendingRestore > 0) {
				// Decays by 16 per call, or net 8 while the flash colour equals comboCount. A
				// flash of 96 goes 80, 64, 48, 32, then 16, where it ends on the fifth call.
				pendingRestore -= 16;
				if (comboCount != 0 && comboCount == fillColor) {
					pendingRestore += 8;
				}
				if (pendingRestore < 32) {
					renderMode = baseLightLevel;
					pendingRestore = 0;
				}
			}
			// Remembered so the next call compares against this call's health.
			consumables = health;
		}
	}

	/**
	 * Starts a flash in the comboCount colour and damages the player. Does nothing when comboCount
	 * is 0 or soundLevel is 0 or less.
	 */
	private final void triggerFlash() {
		if (comboCount == 0 || ResourceLoader.soundLevel <= 0) {
			return;
		}
		// A running flash is replaced only once it has faded below 64 and has the same colour.
		if (pendingRestore <= 0
				|| (pendingRestore < 64 && comboCount == fillColor)) {
			if (pendingRestore <= 0) {
				baseLightLevel = renderMode;
			}
			pendingRestore = 128;
			fillColor = comboCount;
			applyDamage(playerIndex, 0x01);
			// Syncing consumables keeps updateTimers from seeing this damage as a health change
			// and overriding the flash colour.
			consumables = entities[12][playerIndex];
		}

	}

	private final void resumeGame(boolean exitGame, boolean runIntro) {
		resetGame();
	}

	public final void paintFrame(Graphics g) {

		if (dirty) {
			pendingRedraw = false;
		}

		g.setClip(0, 0, screenWidth, screenHeight);
		// After a full clear the cached markers are reset, so the toolbar and status bar redraw
		// instead of being skipped.
		if (clearScreen || gameOver) {
			g.setColor(0);
			g.fillRect(0, 0, screenWidth, screenHeight);
			clearScreen = false;
			if (!gameOver) {
				resetCachedState(g);
				resetLastFrame(g);
			}
			lastDrawnState = -1;
		}

		if (!gameOver) {
			paintToolbar(g);
			paintStatusBar(g);
		}
		try {
			// pixels is drawn lineStride wide and viewHeight tall at y = hudX. A failure here is
			// swallowed so the rest of the frame still paints.
			g.drawRGB(pixels, 0, lineStride, 0, hudX, lineStride, viewHeight,
					false);
		} catch (Exception e) {
		}

		if (!gameOver && !animating3) {
			paintSelection(g);
		}
		g.setColor(0);
		if (debugInfo) {
			try {
				g.setFont(font);
				g.setClip(0, 0, screenWidth, screenHeight);
				g.setColor(0xffffff);

				g.drawString("" + entities[9][playerIndex], 2, hudX + 2,
						Graphics.TOP | Graphics.LEFT);
				g.drawString("" + score, 2, hudX + viewHeight
						- font.getHeight() - 2, Graphics.TOP | Graphics.LEFT);
				g.drawString("" + bestTime, 2, hudX + viewHeight
						- 2 * font.getHeight() - 4, Graphics.TOP
						| Graphics.LEFT);
			} catch (Exception e) {
			}
		}
		return;
	}

	/**
	 * Checks at most once per 277 ms whether the level is over; if so, it picks the next level,
	 * sets the music and saves.
	 */
	private final void tryAdvanceWave() {
		long now = System.currentTimeMillis();

		if (now - deadline < 277L || dirty || busy || paused2 || saveEnabled) {
			return;
		}
		deadline = now;
		int led = 0;
		int red = 0;
		int[][] table = entities;

		// Counts entities in slots 0..29 with a type from 1 to 8 and health above 0. Slot 0 is
		// counted apart from the rest.
		for (int i = 0; i < 30; i++) {
			if (table[0][i] <= 0 || table[0][i] >= 9 || table[12][i] <= 0) {
				continue;
			}
			if (i == 0) {
				led++;
			} else {
				red++;
			}
		}
		int nextLevel = ResourceLoader.soundLevel + 1;
		if (blockers != null && led > 0) {
			// Shifting by 6 gives tile coordinates of 64 units each; a position of 200 is tile 3.
			int cx = entities[1][playerIndex] >> 6;
			int cy = entities[2][playerIndex] >> 6;
			for (int i = 0; i < blockers.length; i++) {
				int dx = cx - blockers[i][0];
				dx = Math.abs(dx);
				int dy = cy - blockers[i][1];
				dy = Math.abs(dy);

				// Chebyshev distance, so standing on a blocker's tile or any of its eight
				// neighbours counts as reaching it.
				int d = dx < dy ? dy : dx;
				if (d <= 1) {
					// A positive third value picks the next level; otherwise it is soundLevel + 1.
					if (blockers[i][2] > 0) {
						nextLevel = blockers[i][2];
					}
					hasTarget = true;
					break;
				}
			}
			if (!hasTarget) {
				return;
			}
		}
		// hasTarget is never cleared in this method, so once set it skips these checks on later
		// calls.
		if (!hasTarget) {
			// Without a reached blocker the level waits while slot 0 and others are both alive, or
			// while slot 0 is alive and lives remain.
			if (led > 0 && red > 0) {
				return;
			}
			if (led > 0 && lives > 0) {
				return;
			}
			hasTarget = led > 0;
		}

		dirty = false;
		busy = true;
		if (hasTarget) {
			requestMusicLevel(3);
			if (!initialized) {
				ResourceLoader.soundLevel = nextLevel;
			}
			if (ResourceLoader.soundLevel > ResourceLoader.difficulty) {
				ResourceLoader.difficulty = ResourceLoader.soundLevel;
			}

			// Past maxUnlockedLevel, difficulty is held at the cap and play restarts from level 1,
			// stage 0, in extraMode.
			if (ResourceLoader.difficulty > maxUnlockedLevel) {
				ResourceLoader.difficulty = maxUnlockedLevel;
				ResourceLoader.soundLevel = ResourceLoader.difficulty;
				ResourceLoader.stageIndex = 0;
				ResourceLoader.soundLevel = 1;
				ResourceLoader.bonus = 0;
				extraMode = true;
				firstRun = false;
			} else {
				extraMode = false;
				firstRun = true;
			}
		} else {
			requestMusicLevel(4);
			firstRun = true;
		}
		// Storing is requested only for a reached target outside a submenu.
		if (hasTarget && !MenuScreen.inSubMenu) {
			ResourceLoader.needsStore = true;
		}
		sessionActive = true;

		saveSession();

		return;
	}

	/**
	 * Redrawn only when displayedState differs from cachedState. Sprite 17 is tiled across the
	 * top, then active effect icons 29 + i are placed left to right, 2 px apart, centred in its
	 * height.
	 */
	private final void paintToolbar(Graphics g) {
		if (displayedState == cachedState) {
			return;
		}
		try {
			int w;
			int x = screenWidth - ciTable[17][2] >> 1;

			for (int i = 0; i < screenWidth; i += w) {
				w = ciTable[17][2];
				drawSprite(g, 17, i, 0, Graphics.TOP | Graphics.LEFT);
			}

			int y = 2;
			for (int i = 0; i < effectActive.length; i++) {
				if (effectActive[i]) {
					drawSprite(g, 29 + i, y,
							0 + (ciTable[17][3] - ciTable[29 + i][3] >> 1),
							Graphics.TOP | Graphics.LEFT);
					y += ciTable[29 + i][2] + 2;
				}
			}
			return;
		} catch (Exception e) {
		}

	}

	/**
	 * Skips when health, slot and the slot's ammo all match the last drawn values.
	 */
	private final void paintStatusBar(Graphics g) {
		try {
			if (entities[12][playerIndex] == lastDrawnState
					&& currentSlot == lastDrawnFrame && slotStats[currentSlot][1] == lastDrawnAmmo) {
				return;
			}
			int hp = entities[12][playerIndex];
			if (hp < 0) {
				hp = 0;
			}

			g.setColor(0);
			if (hudX + viewHeight < screenHeight - ciTable[24][3]) {
				g.fillRect(0, hudX + viewHeight, screenWidth, screenHeight
						- ciTable[24][3] - (hudX + viewHeight));
			}
			BitmapFont f = MenuScreen.TextRenderer;
			int val = hp;
			String str = "";
			int x = 0;
			int w = 0;
			int i = 18;
			int y = screenHeight - ciTable[i][3];

			for (x = 0; x < screenWidth; x += w) {
				w = ciTable[i][2];
				drawSprite(g, i, x, y, Graphics.TOP | Graphics.LEFT);
			}

			if (val < 0) {
				val = 0;
			}

			// Padded to three digits: 7 becomes "007" and 42 becomes "042"; 1000 and up stay
			// unpadded.
			str = "" + val;
			if (val < 100) {
				str = "0" + str;
			}
			if (val < 10) {
				str = "0" + str;
			}
			int strY = y
					+ (ciTable[i][3] - (f.getLineHeight() - f.ascent) >> 1);
			drawSprite(g, 21, screenWidth - ciTable[21][2] >> 1, y,
					Graphics.TOP | Graphics.LEFT);

			int strWidth = f.measureString(str) - f.letterSpacing;
			int strX = screenWidth - strWidth >> 1;

			f.drawString(g, str, strX, strY, Graphics.TOP | Graphics.LEFT);

			x = 0;
			int h = 0;
			i = 20;
			drawSprite(g, 20, x, y, Graphics.TOP | Graphics.LEFT);
			x += ciTable[i][2];

			i = 27;
			drawSprite(g, 27, x, y, Graphics.TOP | Graphics.LEFT);
			x += ciTable[i][2];
			val = bonus;
			if (val < 0) {
				val = 0;
			}
			str = "" + val;
			if (val < 100) {
				str = "0" + str;
			}
			if (val < 10) {
				str = "0" + str;
			}
			f.drawString(g, str, x, strY, Graphics.TOP | Graphics.LEFT);

			val = slotStats[currentSlot][1];

			// the first slot has no limit
			if (currentSlot == 0) {
				val = 999;
			}

			str = "" + (val);
			if (val < 100) {
				str = ("0") + str;
			}
			if (val < 10) {
				str = ("0") + str;
			}
			strWidth = f.measureString(str) - f.letterSpacing;
			// The ammo text is right-aligned so it ends just before icon 23, which sits left of
			// sprite 19.
			strX = (screenWidth - ciTable[19][2]) - h - ciTable[23][2] - h
					- strWidth;
			i = 21;
			y = screenHeight - ciTable[i][3];
			i = 23;
			int pad = 1;
			drawSprite(g, i, strX + strWidth + h, y + pad
					+ (ciTable[21][3] - pad - ciTable[i][3] >> 1), Graphics.TOP
					| Graphics.LEFT);
			strY = y
					+ (ciTable[21][3] - (f.getLineHeight() - f.ascent) >> 1);

			if (ciTable[i][2] > 0) {
				f.drawString(g, str, strX, strY, Graphics.TOP | Graphics.LEFT);
			}

			drawSprite(g, 19, screenWidth - ciTable[19][2],
					screenHeight - ciTable[19][3], Graphics.TOP | Graphics.LEFT);

			return;
		} catch (Exception e) {
		}
	}

	/**
	 * Draws the crosshair and the held weapon, and runs the recoil that actionDone starts.
	 */
	private final void paintSelection(Graphics g) {
		if (entities == null || entities[12][playerIndex] <= 0) {
			return;
		}
		int i = 1;
		int j = 1;

		g.setClip(0, hudX, screenWidth, viewHeight);
		g.setColor(0xffffff);

		// crosshair
		int x = lineStride >> 1;
		// The crosshair sits 1/32 of the view height below the middle, so viewHeight 160 puts it
		// 85 px below hudX. Its four 5 px arms start 2 px from the centre.
		int y = (viewHeight >> 1) + (viewHeight >> 5) + hudX;
		g.fillRect(x + j + 1, y, 5, 1);
		g.fillRect(x - j - 5, y, 5, 1);
		g.fillRect(x, y + j + 1, 1, 5);
		g.fillRect(x, y - j - 5, 1, 5);

		// Each slot owns four sprite ids: base and overlay, then a firing frame at +2 with its own
		// overlay.
		int id = 0 + 4 * currentSlot;
		boolean flag = false;
		animating4 = false;
		if (actionDone) {
			try {
				if (flipped && currentSlot <= 0) {
					// Recoil starts at one fourteenth of the sprite height and falls by a quarter
					// of that per frame, at least 1. A 70 px sprite gives 5, stepping by 1.
					currentHigh = ciTable[id][3] / 14;
					currentLow = currentHigh >> 2;
					if (currentLow < 1) {
						currentLow = 1;
					}
				} else {
					currentY = ciTable[id][3] / 14;
					lowThreshold = currentY >> 2;
					if (lowThreshold < 1) {
						lowThreshold = 1;
					}
				}

			} catch (Exception e) {
				// Without a usable sprite entry the recoil is dropped.
				currentY = 0;
				currentHigh = 0;
				lowThreshold = 1;
				currentLow = 1;
			}
			actionDone = false;
			animating4 = true;
			flag = true;
		}
		j = 0;
		i = 0;

		int id2 = id;
		if (flag) {
			// The firing frame is used only if its entry, width and image all exist; otherwise the
			// base sprite stays.
			int fireId = id + 2;
			if (ciTable[fireId] != null && ciTable[fireId][2] > 0
					&& images[ciTable[fireId][6]] != null) {
				id2 = fireId;
				if (currentSlot == 0) {
					if (flipped) {
						j = -2;
					} else {
						i = -2;
					}
				}
			}
		}
		x = centerX2 >> 1;
		x = centerX2 - (ciTable[id2][2] >> 1);
		// y doubles as the muzzle flash sprite id: 12, or for slots above 0 alternately 13 and 14
		// on successive shots.
		y = 12;
		if (currentSlot > 0 && flag) {
			y += 1 + frameToggle;
			frameToggle++;
			if (frameToggle > 1) {
				frameToggle = 0;
			}
		}
		int xf = -(ciTable[id2][2] >> 1);

		if (flag && (!flipped || currentSlot > 0)) {
			drawSprite(g, y, centerX2 + caretX + x + xf, hudX + viewHeight
					+ currentY - ciTable[id2][3] + weaponBob, Graphics.HCENTER
					| Graphics.VCENTER);
		}
		drawSprite(g, id2 + j, centerX2 + caretX + x, hudX + viewHeight
				+ currentY + weaponBob, Graphics.BOTTOM | Graphics.HCENTER);
		drawSprite(g, id2 + 1 + j, centerX2 + caretX + x, hudX + viewHeight
				+ currentY + weaponBob, Graphics.BOTTOM | Graphics.HCENTER);

		// When flipped, slot 0 draws a second, mirrored weapon on the other side, bobbing opposite
		// to weaponBob.
		if (currentSlot == 0) {
			if (flag && flipped) {
				drawSprite(g, y, centerX2 - offsetY - x - xf, hudX
						+ viewHeight + currentHigh - ciTable[id2][3]
						+ (6 - weaponBob), Graphics.HCENTER | Graphics.VCENTER, true);
			}
			drawSprite(g, id2 + i, centerX2 - offsetY - x, hudX
					+ viewHeight + currentHigh + (6 - weaponBob),
					Graphics.BOTTOM | Graphics.HCENTER, true);
		}
		// Recoil shrinks by its step each frame and never stays below 0.
		if (currentY > 0 || lowThreshold < 0) {
			currentY -= lowThreshold;
		}
		if (currentY >= ciTable[id2][3]) {
			resetSlots();
		}
		if (currentY < 0) {
			currentY = 0;
		}
		if (currentHigh > 0 || lowThreshold < 0) {
			currentHigh -= currentLow;
		}
		if (currentHigh >= ciTable[id2][3]) {
			resetSlots();
		}
		if (currentHigh < 0) {
			currentHigh = 0;
		}
	}

	/**
	 * Advances the loading bar one frame and repaints only after at least 4 px of growth or on the
	 * last frame, keeping serviceRepaints calls few. A frameLimit of 0 throws inside the try, so
	 * nothing advances.
	 */
	private final void updateProgress() {
		try {
			// Frame 10 of 50 on a 200 px bar gives 40 px.
			progressPixels = frameIndex * barWidth / frameLimit;
			if (progressPixels >= lastProgress + 4
					|| frameIndex >= frameLimit - 1) {
				repainting = true;
				repaint();
				serviceRepaints();
				repainting = false;

				try {
					Thread.sleep(1L);
				} catch (Exception e1) {
				}
				lastProgress = progressPixels;
			}
			if (frameIndex < frameLimit) {
				frameIndex++;
			}
		} catch (Exception e) {
		}
	}

	final void paintBar(Graphics g, boolean flag) {
		int w = 0;
		int h = barHeight;

		int y = screenHeight - this.barHeight - barX2;
		if (backImage != null) {
			w = backImage.getWidth() >> 1;
			int imageHeight = backImage.getHeight();
			// The bar is raised so the end image keeps a 1 px margin above the bottom edge.
			if (y > screenHeight - imageHeight - 1) {
				y = screenHeight - imageHeight - 1;
			}
			int x = 4;
			int y3 = y;
			y3 -= imageHeight - h >> 1;
			// The left half of backImage caps the bar's left end and its right half the right end.
			// Each overlaps the bar by 4 px and is centred on its height.
			g.setClip(barX2 - w + x, y3, w, imageHeight);
			g.drawImage(backImage, barX2 - w + x, y3, Graphics.TOP
					| Graphics.LEFT);
			g.setClip(barX2 + barWidth - x, y3, w, imageHeight);
			g.drawImage(backImage, (barX2 + barWidth) - x - w, y3,
					Graphics.TOP | Graphics.LEFT);
		}

		g.setClip(0, 0, screenWidth, screenHeight);
		g.setColor(0x448500);
		g.fillRect(barX2, y, barWidth, h);
		g.setColor(0x1b3400);
		fillGradientDefault(g, barX2, y + 1, barWidth, h - 2);

		g.setColor(0x448500);
		fillGradientDefault(g, barX2, y, progressPixels, h);

		int end = progressPixels + barX2 - (h + 1);
		int space = progressPixels;
		int offset = 0;

		g.setColor(0xd9000);

	}

	final void paintMainView(Graphics g) {
		paintBar(g, false);
	}

	/**
	 * Cuts one sprite from a shared sheet by clipping to its rectangle within the current clip.
	 * The caller's clip is restored afterwards, and failures are swallowed.
	 */
	private final void drawSprite(Graphics g, int id, int _x, int _y, int alignment, boolean flipX) {

		// ciTable[id]: [0], [1] position in the image, [2] width, [3] height,
		// [4], [5] drawing offset, [6] image index; flipped sprites use the
		// image at index + 8

		int x = _x;
		int y = _y;
		int clipX = g.getClipX();
		int clipY = g.getClipY();
		int clipW = g.getClipWidth();
		int clipH = g.getClipHeight();
		int clipEndX = clipX + clipW;
		int clipEndY = clipY + clipH;
		try {

			if (ciTable[id] != null && ciTable[id][2] > 0
					&& ciTable[id][3] > 0) {
				int offX = ciTable[id][4];
				if (flipX) {
					offX = -offX;
				}
				x += offX;
				y += ciTable[id][5];
				// BOTTOM and RIGHT shift by the full size, the centres by half: a 20 px wide
				// sprite with HCENTER at 100 starts at 90.
				if ((alignment & Graphics.BOTTOM) > 0) {
					y -= ciTable[id][3];
				}
				if ((alignment & Graphics.RIGHT) > 0) {
					x -= ciTable[id][2];
				}
				if ((alignment & Graphics.VCENTER) > 0) {
					y -= ciTable[id][3] >> 1;
				}
				if ((alignment & Graphics.HCENTER) > 0) {
					x -= ciTable[id][2] >> 1;
				}
				if (x < clipEndX && y < clipEndY) {

					int w = ciTable[id][2], h = ciTable[id][3];
					int nx = x, ny = y;

					if (nx < clipX) {
						w -= clipX - nx;
						nx = clipX;
					}
					if (ny < clipY) {
						h -= clipY - ny;
						ny = clipY;
					}
					if (w > clipEndX - nx) {
						w = clipEndX - nx;
					}
					if (h > clipEndY - ny) {
						h = clipEndY - ny;
					}
					g.setClip(nx, ny, w, h);

					int imageIdx = ciTable[id][6];
					int off = ciTable[id][0];
					if (flipX) {
						// On the mirrored sheet at index + 8 the source rectangle is measured from
						// the other edge: in a 100 px sheet, x 10 with width 20 becomes 70.
						off = images[imageIdx].getWidth() - off - ciTable[id][2];
						imageIdx += 8;
					}

					g.drawImage(images[imageIdx], x - off, y - ciTable[id][1],
							Graphics.TOP | Graphics.LEFT);
					g.setClip(0, 0, screenWidth, screenHeight);
				}
			}

		} catch (Exception e) {
		}
		g.setClip(clipX, clipY, clipW, clipH);
	}

	private final void drawSprite(Graphics g, int id, int _x, int _y, int alignment) {
		drawSprite(g, id, _x, _y, alignment, false);

	}

	private final void resetLastFrame(Graphics g) {
		try {
			lastDrawnAmmo = -1;
		} catch (Exception e) {
		}
	}

	private final void resetCachedState(Graphics g) {
		displayedState = -1;
	}

	/**
	 * nextInt % 100 lies in -99..99, so abs gives 0..99; -257 gives -57, then 57.
	 */
	final int randomPercent() {

		int i = random.nextInt();
		i = i % 100;
		i = Math.abs(i);

		return i;
	}

	/**
	 * High byte first: 300 gives 1 and 44.
	 */
	static final byte[] intToBytes(int i2) {
		byte[] tmp = new byte[2];
		int tmp1 = i2 / 256;
		int tmp2 = i2 - 256 * tmp1;
		tmp[0] = toSignedByte(tmp1);
		tmp[1] = toSignedByte(tmp2);
		return tmp;
	}

	static final int bytesToInt(byte b10, byte b100) {
		return 256 * toUnsigned(b10) + toUnsigned(b100);
	}

	/**
	 * Negative values are first shifted into 0..65535 as two's complement: -2 becomes 65534, split
	 * as 255 and 254.
	 */
	static final byte[] shortToBytes(int i2) {

		int tmp5 = i2;

		if (tmp5 < 0) {
			tmp5 = 65536 + tmp5;
		}

		byte[] tmp = new byte[2];
		int tmp1 = tmp5 / 256;
		int tmp2 = tmp5 - 256 * tmp1;
		tmp[0] = toSignedByte(tmp1);
		tmp[1] = toSignedByte(tmp2);

		return tmp;
	}

	/**
	 * Sums above 32767 are read as negative, so 65534 comes back as -2.
	 */
	static final int bytesToShort(byte b10, byte b100) {
		int i = (toUnsigned(b10) * 256) + toUnsigned(b100);
		if (i > 32767) {
			i -= 65536;
		}
		return i;
	}

	public final void run() {

		font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);

		MenuScreen.initFonts();
		MenuScreen.applyScreenSize(this);
		MenuScreen.game = this;
		MenuScreen.TextRenderer.letterSpacing = 0;
		// The second bitmap font is used only when both of its resource files are present.
		if (ResourceLoader.instance.getResourceSize("cf2") > 0
				&& ResourceLoader.instance.getResourceSize("fnt2") > 0) {
			highlighted = true;
			bitmapFont = BitmapFont.createFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL, "2", "2");
		} else
			bitmapFont = MenuScreen.TextRenderer;
		try {
			labels2 = ResourceLoader.instance.parseKeyValues("st");
			labels = ResourceLoader.instance.wrapText(
					ResourceLoader.instance.readTextResource("tlk", '='),
					bitmapFont, screenWidth, false);
			if (loaded2 == null)
				loaded2 = new boolean[labels.length];
			loadTlkmTable();
			blocked = false;
		} catch (Exception e) {
		}
		if (arrowImage == null) {
			try {
				arrowImage = Image.createImage("/ar.png");
			} catch (Exception e) {
			}
		}

		// arrowImages must be allocated before run. Only each single load is guarded, not the
		// loop.
		for (int i = 0; i < arrowImages.length; i++) {
			try {
				arrowImages[i] = Image.createImage("/ar" + i + ".png");
			} catch (Exception e) {
			}
		}

		ResourceLoader.loadSettings();
		animating2 = false;
		updatePending = false;
		try {
			backImage = ResourceLoader.loadImage("/il2.png");
		} catch (Exception e) {
		}
		try {
			zvzImage = ResourceLoader.loadImage("/zvz.png");
		} catch (Exception e) {
		}
		MenuScreen.introRunning = true;
		if (gameOver) {
			sessionActive = false;
			restartLevel2();
			sessionActive = true;
			gameLoop.runIntro();
		}
		boolean savedGameOver = gameOver;
		// The outer loop runs only while quitRequested is set. The inner one leaves when it is
		// cleared, when gameOver changes, or on paused2, and paused2 also ends the thread.
		do {
			if (!quitRequested)
				break;
			resetGame();
			do {
				if (quitRequested) {
					if (gameOver) {
						waitFrame();
						savedGameOver = gameOver;
						gameLoop.runIntro();
					} else {
						if (gameOver != savedGameOver) {
							savedGameOver = gameOver;
							break;
						}
						try {
							Thread.sleep(7L);
						} catch (Exception e) {
						}
						// Input is handled only when a key is recorded and a press flag is set;
						// leftPressed is then cleared.
						if (lastKey != 0 && (leftPressed || otherKeyPressed)) {
							updateInput();
							leftPressed = false;
						}
						if (!gameOver) {
							tryAdvanceWave();
							animating2 = !(dirty || messages != null || paused2
									|| busy || introDone || actionHeld);
							if (introDone) {
								animating2 = false;
								// After introDone, actionHeld is set once 777 ms have passed since
								// lastPressTime.
								if (!actionHeld
										&& System.currentTimeMillis() > lastPressTime + 777L)
									actionHeld = true;
							}
							if (paused2)
								break;
							runFrame();
							endFrame();
						}
					}
				} else {
					break;
				}
			} while (true);
			if (paused2)
				break;
		} while (true);
		actionPending = false;
		waitFrame();
		try {
			Thread.sleep(7L);
		} catch (Exception e) {
		}

		ResourceLoader.needsStore = true;
		ResourceLoader.saveSettings();
		releaseAudio();
		AppMain.exitApp();
	}

	final void prepareSave() {

		restoreLightLevel();
		sessionActive = false;

		// Bytes 8 and 9 of cacheData take the stage and sound level. The byte cast keeps only the
		// low 8 bits, so 300 would be stored as 44.
		byte[] b = ResourceLoader.cacheData;
		ResourceLoader.stageIndex = 1;
		b[8] = (byte) ResourceLoader.stageIndex;
		b[9] = (byte) ResourceLoader.soundLevel;
		ResourceLoader.cacheData = b;

		b = null;
		ResourceLoader.saveSettings();
	}

	final void saveSession() {

		restoreLightLevel();
		sessionActive = false;

		ResourceLoader.saveSettings();
	}

}
