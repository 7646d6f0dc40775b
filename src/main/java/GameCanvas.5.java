import com.nokia.mid.ui.FullCanvas;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class GameCanvas extends FullCanvas implements Runnable {
	int fontSize;
	// screen width in pixels
	int screenWidth = 240;
	int minTextWidth;
	static final int TILE_LIMIT = 2048;
	String[] labels;
	static int bonusPool;
	boolean quitRequested;
	int menuItemCount;
	int menuSelection;
	boolean dirty;
	static short[][] spriteInfo;
	int frameCounter;
	static byte lightLevel;
	static byte charCode;
	static boolean[] effectActive;
	static int[] effectTimer;
	static int[] lightOffsets;
	Image backgroundImage;
	int labelX;
	boolean busy;
	boolean actionHeld;
	int effectTicks;
	boolean messageReady;
	static int[] alphaBuffer;
	// Bitmap fonts
	Font font;
	BitmapFont bitmapFont;
	boolean extraMode;
	static final int KEY_0 = 48;
	boolean animating2;
	static boolean frozen;
	static int aimHeight;
	static int bonusPoints;
	static int mapType;
	static int pulseValue;
	static int pulseStep;
	static int renderMode;
	static int baseLightLevel;
	boolean leftPressed;
	boolean otherKeyPressed;
	static boolean hasPhase;
	static int brightness;
	int lastKey;
	int idleTicks;
	static long lastKeyTime;
	boolean animating;
	boolean keyReleaseQueued;
	static boolean clipEnabled;
	static int consumables;
	boolean actionDone;
	boolean animating4;
	static int playerIndex;
	long lastFireTime;
	static boolean heightMapActive;
	static byte[][] lightMap;
	static byte[][] heightMap;
	static int[][] animTable;
	static byte[][] blockMap;
	static int[][] entities;
	static byte[][] tileTypes;
	static int[][] enemyTable;
	static boolean gameOver;
	MenuScreen gameLoop;
	String[] messages;
	static int currentSlot;
	int otherSlot;
	static boolean blocked;
	boolean flipped;
	static int spawnHeight;
	static int lightRadius;
	boolean exitToMenu;
	boolean confirmPending;
	boolean redrawPending;
	static boolean clearScreen;
	static int viewHeight;
	static int lineStride;
	boolean firstRun;
	static int[] pixels;
	int cursorPos;
	int labelY;
	int scrollOffset;
	int currentY;
	int weaponFrame;
	int firstLine;
	static int pulseBase;
	boolean menuBackgroundReady;
	static int defaultBrightness;
	int messageHighlight;
	int messageTick;
	Thread gameThread;
	static byte[] hotkeys;
	long lastTickMs;
	static final int DEGREES = 360;
	static int safeZoneLimit;
	static boolean animating3;
	int currentHigh;
	boolean hasTarget;
	boolean isFiring;
	static int maxX;
	static int maxY;
	static int comboCount;

	/**
	 * Effects from slot 4 up advance only every 7th call. Slots 4 and 7 drain bonusPool, and slot
	 * 5 drains life, by one per step down to 100; they end when that floor is reached, not by the
	 * timer, because of the continue.
	 */
	private final void tickEffects() {
		boolean main = false;
		effectTicks--;
		if (effectTicks <= 0) {
			effectTicks = 7;
			main = true;
		}
		for (int i = 4; i < effectActive.length; i++) {
			if (!effectActive[i] || effectTimer[i] <= 0) {
				continue;
			}
			if (!main) {
				continue;
			}

			switch (i) {
			case 4:
			case 7:
				if (bonusPool > 100) {
					bonusPool--;
				} else {
					effectActive[i] = false;
					effectTimer[i] = 0;
					AppMain.game.cachedState = -1;
				}
				continue;
			case 5:
				if (entities[12][playerIndex] > 100) {
					entities[12][playerIndex]--;
					consumables--;
				} else {
					effectActive[i] = false;
					effectTimer[i] = 0;
					AppMain.game.cachedState = -1;
				}
				continue;
			// Slot 6 regenerates life toward 100, then falls through so its timer still runs down.
			case 6:
				if (entities[12][playerIndex] < 100) {
					entities[12][playerIndex]++;
					consumables++;
				}
				break;
			}
			// Check timer
			effectTimer[i]--;
			if (effectTimer[i] <= 0) {
				effectActive[i] = false;
				// Update flag
				AppMain.game.cachedState = -1;
			}
		}
	}

	/**
	 * Blends a solid rectangle at the given alpha (0 to 255) when the display has more than two
	 * alpha levels, and otherwise fills it opaquely. The color is expected as 0xRRGGBB so that
	 * adding the shifted alpha sets only the top byte.
	 */
	static final void fillTranslucentRect(Graphics g, int x, int y, int width, int height, int color, int alpha) {
		boolean fallback = true;
		try {
			int argb = color + (alpha << 24);
			// Check number of alpha levels
			int numAlpha = Display.getDisplay(AppMain.midlet).numAlphaLevels();
			if (numAlpha > 2) {
				// The cached pixel buffer is reused only when both its size and its ARGB value
				// match, so repeated overlays of one size and color do not reallocate.
				if (alphaBuffer == null || alphaBuffer.length != width * height
						|| alphaBuffer[0] != argb) {
					alphaBuffer = new int[width * height];
					for (int i = 0; i < alphaBuffer.length; i++)
						alphaBuffer[i] = argb;
				}
				g.drawRGB(alphaBuffer, 0, 0, x, y, width, height, true);
				fallback = false;
			}
		} catch (Exception e) {
			// Drops the buffer so the next call rebuilds it, and falls through to the opaque fill.
			alphaBuffer = null;
		}
		if (fallback) {
			try {
				g.setColor(color);
				g.fillRect(x, y, width, height);
			} catch (Exception e) { }
		}
	}

	static final void fillShadowRect(Graphics g, int x, int y, int width, int height) {
		// Alpha 145 of 255 gives a shade of a bit more than half the current color.
		fillTranslucentRect(g, x, y, width, height, g.getColor(), 145);
	}

	/**
	 * Draws one-pixel rows whose intensity factor (128 = unchanged) rises from maxAlpha at the top
	 * to maxAlpha + baseAlpha at the middle and falls back. With the defaults 96/96 a red of 200
	 * peaks at 200 * 192 >> 7 = 300 and is clamped to 255.
	 */
	static final void fillGradient(Graphics g, int x, int y, int width, int height, int baseAlpha, int maxAlpha) {
		int half = height >> 1;
		int color = g.getColor();
		int red = (color >> 16) & 0xFF;
		int green = (color >> 8) & 0xFF;
		int blue = color & 0xFF;
		int step = 0;
		int dir = 1;
		for (int i = y; i < y + height; i++) {
			int alpha = step * baseAlpha / half + maxAlpha;
			int r = red * alpha >> 7;
			int gr = green * alpha >> 7;
			int b = blue * alpha >> 7;
			if (r > 255) {
				r = 255;
			}
			if (gr > 255) {
				gr = 255;
			}
			if (b > 255) {
				b = 255;
			}
			g.setColor(r, gr, b);
			g.fillRect(x, i, width, 1);
			step += dir;
			if (step >= half) {
				dir = -1;
			}
		}
	}

	static final void fillGradientDefault(Graphics g, int x, int y, int width, int height) {
		fillGradient(g, x, y, width, height, 96, 96);
	}

	private final void prepareMessage(int index) {
		try {
			messageTick = 0;
			String text = null;
			// A leading '_' is stripped and turns off the highlight. Texts shorter than 3
			// characters show nothing and leave the previous messages untouched.
			if (labels[index].charAt(0) != '_') {
				text = labels[index];
			} else {
				text = labels[index].substring(1, labels[index].length());
				messageHighlight = -1;
			}
			if (text.length() < 3) {
				return;
			}
			int textWidth = bitmapFont.measureString(text);
			// The wrap width is a third of the unwrapped width, at least minTextWidth and at most
			// the screen width less 8 px and two spaces. For example, 600 px of text wraps at 200
			// px.
			int maxWidth = textWidth / 3;
			int padding = bitmapFont.measureString("  ");
			int screenLimit = screenWidth - 8 - padding;
			int maxWidth2 = maxWidth < minTextWidth ? minTextWidth : maxWidth;
			maxWidth2 = maxWidth2 > screenLimit ? screenLimit : maxWidth2;
			messages = ResourceLoader.instance.wrapText(text, bitmapFont, maxWidth2, true);
			int maxLineWith = 0;
			for (int i = 0; i < messages.length; i++) {
				textWidth = bitmapFont.measureString(messages[i]);
				if (maxLineWith < textWidth)
					maxLineWith = textWidth;
			}
			// Holds the widest wrapped line so the box can be sized to it.
			currentHigh = maxLineWith;
			messageReady = true;
			cursorPos = firstLine = 0;
			lastTickMs = System.currentTimeMillis();
		} catch (Exception e) {
			messages = null;
		}
	}

	private static final void renderLighting(int color, int level) {
		if (lightLevel >= 1 && !clipEnabled) {
			if (mapType == 1) {
				blendRect(0, 0, lineStride, viewHeight, color, level);
			} else {
				tintRect(0, 0, lineStride, viewHeight, color, level);
			}
			return;
		}
		fillLightBuffer(color, level);
	}

	private static final void fillLightBuffer(int color, int level) {
		int[] output = pixels;
		int rowWidth = lineStride;
		int end = lineStride * viewHeight;
		int minStep = 2;
		// Level is forced to at least 1 to avoid dividing by zero. The dot spacing is 256 / level,
		// clamped to 2..8: level 64 paints every 4th pixel of every 4th row, level 16 clamps to 8,
		// and level 200 rises to 2.
		if (level < 1) {
			level = 1;
		}
		int step = 256 / level;
		int maxStep = 8;
		if (step > maxStep) {
			step = maxStep;
		}
		if (step >= minStep) {
			minStep = step;
		}
		int rowIndex = minStep * rowWidth;

		// fill every minStep-th pixel of every minStep-th row
		for (int rowPtr = 1; rowPtr < end; rowPtr += rowIndex) {
			int rowEnd = rowPtr + rowWidth;
			for (int i = rowPtr; i < rowEnd; i += minStep) {
				output[i] = color;
			}
		}
	}

	final void unpause() {
		gameOver = false;
	}

	final void start() {
		// Switch display back to the canvas
		Display.getDisplay(AppMain.midlet).setCurrent(this);
		gameThread.start();
	}

	/**
	 * World units are 64 per tile (>> 6). Besides the player's own tile, it probes at lightOffsets
	 * pairs scaled by a radius of at least 30 or half of entities[3]. A probe counts only if it
	 * lands on a different tile inside the map and at most one tile away on each axis.
	 */
	private static final void checkTileEvents() {
		if (entities[0][playerIndex] <= 0 || entities[12][playerIndex] <= 0) {
			return; // Not active
		}
		int tp = entities[0][playerIndex];
		int radius = 30;
		if (tp < 0) {
			tp = -tp;
		}
		tp--;
		int sp = entities[3][playerIndex] >> 1;
		if (sp > radius) {
			radius = sp;
		}
		int px = entities[1][playerIndex];
		int pz = entities[2][playerIndex];
		int tx = px >> 6;
		int tz = pz >> 6;
		applyTileEvent(tx, tz); // Center
		int maxRange = 1;

		for (int i = 0; i < lightOffsets.length; i += 2) {
			int ox = radius * lightOffsets[i];
			int oz = radius * lightOffsets[i + 1];
			int cx = px + ox;
			int cz = pz + oz;
			if (cx == px && cz == pz) {
				continue; // No offset
			}
			int ctx = cx >> 6;
			int ctz = cz >> 6;
			if (ctx == tx && ctz == tz) {
				continue; // Same
			}
			if (ctx < 0 || ctx > maxX) {
				continue; // Outside map
			}
			if (ctz < 0 || ctz > maxY) {
				continue; // Outside map
			}
			if (Math.abs(ctx - tx) > maxRange) {
				continue; // Too far
			}
			if (Math.abs(ctz - tz) > maxRange) {
				continue; // Too far
			}
			applyTileEvent(ctx, ctz);
		}
	}

	private static final void applyTileEvent(int tx, int tz) {
		int index = playerIndex;
		if (tileTypes == null) {
			return; // Not ready
		}
		if (tileTypes[tx][tz] == 0) {
			return; // Nothing
		}
		// The tile byte is read unsigned. Only types 8..99 are events, and kind = type - 8 indexes
		// spriteInfo, where bit 32 of column 8 marks a pickup.
		int tt = tileTypes[tx][tz];
		if (tt < 0) {
			tt += 256; // Unsigned
		}
		// Check event
		if (tt < 8 || tt >= 100) {
			return; // Non event
		}
		if ((spriteInfo[tt - 8][8] & 32) == 0) {
			return; // Not a pickup
		}
		int musicPart = -1, newTile = 0;
		int kind = tt - 8;
		switch (kind) {
		case 52:
			blockMap = null;
			break;
		case 53:
			brightness = defaultBrightness;
			break;
		case 54:
			comboCount = 0;
			break;
		case 55:
			// Returning early leaves the tile in place, so a full player does not use it up.
			if (entities[12][index] >= 100) {
				return; // Life is full
			}
			entities[12][index] += 50;
			if (entities[12][index] > 100) {
				entities[12][index] = 100;
			}
			musicPart = 0;
			break;
		case 56:
		case 57:
			if (bonusPool < 200) {
				bonusPool = 200;
			}
			break;
		case 58:
		case 59:
			// Raises life to 200; the timed effect started below for 58/59 (slot 5) then drains it
			// back to 100.
			if (entities[12][index] < 200) {
				entities[12][index] = 200;
			}
			break;
		case 62:
		case 63:
			if (bonusPool < 150) {
				bonusPool = 150;
			}
			break;
		case 64:
		case 65:
			// Check limit
			if (entities[12][index] >= 100) {
				return; // Limit reached
			}
			entities[12][index] += 25;
			if (entities[12][index] > 100) {
				entities[12][index] = 100;
			}
			musicPart = 0;
			break;
		case 66:
		case 67:
		case 68:
		case 71:
			if (bonusPool >= 100) {
				return; // Limit reached
			}
			bonusPool += 50;
			if (bonusPool > 100) {
				bonusPool = 100;
			}
			break;
		case 75:
		case 76:
		case 77: {
			// Kinds 75, 76 and 77 map to slots 2, 1 and 0. Ammo rises by 50, or by 10 for slots 2
			// and 4, capped at 100.
			int wv = 77 - kind;
			AppMain.game.trySpawn(1, true, wv);
			int maxA = 100, maxE = 50;
			if (wv == 2 || wv == 4) {
				maxE = 10;
			}
			// Check limit
			if (enemyTable[wv][0] > 0 && enemyTable[wv][1] >= maxA) {
				return; // Limit reached
			}
			// Unlock
			enemyTable[wv][0] = 1;
			// Add energy
			enemyTable[wv][1] += maxE;
			if (enemyTable[wv][1] > maxA) {
				enemyTable[wv][1] = maxA;
			}
			if (wv > currentSlot) {
				currentSlot = wv;
			}
			musicPart = 2;
			break;
		}
		case 78:
		case 79: {
			// Kinds 78 and 79 map to slots 2 and 1. They add ammo but unlock nothing, so they
			// switch slots only if the slot is already unlocked.
			int wv = 80 - kind;
			int maxA2 = 100, maxE2 = 50;
			if (wv == 2 || wv == 4) {
				maxE2 = 10;
			}
			// Check limit
			if (enemyTable[wv][1] >= maxA2) {
				return; // Limit reached
			}
			// Add energy
			enemyTable[wv][1] += maxE2;
			if (enemyTable[wv][1] > maxA2) {
				enemyTable[wv][1] = maxA2;
			}
			if (wv > currentSlot && enemyTable[wv][0] > 0) {
				currentSlot = wv;
			}
			musicPart = 2;
			break;
		}
		}
		// Check hotkeys
		if (hotkeys != null) {
			for (int i = 0; i < hotkeys.length; i++) {
				if (kind == hotkeys[i]) {
					// Hotkey entries come in pairs; entry i belongs to group i >> 1.
					AppMain.game.trySpawn(11, true, i >> 1);
					break;
				}
			}
		}
		// Duration of timed effects
		int eff = 0x27;
		if (kind >= 51 && kind <= 54) {
			// Set Effect
			try {
				effectActive[kind - 51] = true;
			} catch (Exception e) {
			}
			// Set Timer
			try {
				effectTimer[kind - 51] = eff;
			} catch (Exception e) {
			}
			AppMain.game.cachedState = -1;
			AppMain.game.effectTicks = 0x11;
		}
		// Check effect
		if (kind >= 56 && kind <= 65 && kind != 64) {
			// Set Effect
			try {
				// Kinds 56..63 map two per slot to 4..7 (56/57 to 4, 62/63 to 7), and 65 maps to
				// 8. A slot beyond the arrays is ignored by the catch.
				effectActive[4 + ((kind - 56) >> 1)] = true;
			} catch (Exception e) {
			}
			// Set Timer
			try {
				effectTimer[4 + ((kind - 56) >> 1)] = eff;
			} catch (Exception e) {
			}
			AppMain.game.cachedState = -1;
			AppMain.game.effectTicks = 17;
		}
		if (musicPart < 0) {
			musicPart = 1;
		}

		if (musicPart >= 0) {
			requestMusicLevel(musicPart);
		}
		// Consumes the pickup: the tile is cleared and the remaining count drops.
		tileTypes[tx][tz] = (byte) newTile;
		consumables--;
		AppMain.game.swapSlots();
	}

	/**
	 * pulseValue bounces between 16 and 32 in steps of 4, and light 4 of sprite 80 falls from its
	 * base to 70% of it. With a base of 100 at 32: 100 - 3 * 16 * 100 / 160 = 70. It never goes
	 * below 1.
	 */
	private final void animatePulse() {
		int minVal = 0x10;
		int inc = 0x10, s = 4;
		int max = minVal + inc;
		pulseValue += pulseStep;
		if (pulseValue < minVal) {
			pulseValue = minVal;
			pulseStep = Math.abs(s);
		}
		if (pulseValue > max) {
			pulseValue = max;
			pulseStep = -Math.abs(s);
		}
		// Check original base
		if (pulseBase <= 0) {
			pulseBase = spriteInfo[80][4];
		}
		// Calculate light: pulseValue comes from 16 to 32
		spriteInfo[80][4] = (short) (pulseBase - 3 * (pulseValue - 16) * pulseBase / (10 * inc));
		if (spriteInfo[80][4] < 1) {
			spriteInfo[80][4] = 1;
		}
		if ((spriteInfo[80][8] & 2) != 0) {
			// Apply to side light too
			spriteInfo[80][5] = spriteInfo[80][4];
		}
	}

	/**
	 * Clears held keys so nothing stays pressed while hidden, and opens the in-game menu unless
	 * the game is over.
	 */
	public void hideNotify() {
		lastKey = 0;
		animating = true;
		keyReleaseQueued = false;
		try {
			gameLoop.keyCode = 0;
			gameLoop.inputBlocked = true;
			gameLoop.pendingReset = false;
		} catch (Exception e) {
		}
		if (!gameOver && !dirty) {
			dirty = true;
			restoreLightLevel();
		}
		super.hideNotify();
	}

	static final byte toSignedByte(int val) {
		// Convert from Unsigned to Signed
		if (val > 127) {
			val -= 256;
		}
		return (byte) val;
	}

	private static final int computeSpacing(int i) {
		// For example, i = 4 with brightness 8 gives 9 + 2 = 11. Without a phase the spacing is a
		// fixed 32.
		int x = 9 + ((i * brightness) >> 4);
		if (!hasPhase) {
			x = 32;
		}
		return x;
	}

	protected final void keyPressed(int keyCode) {
		if (gameOver) {
			// Forward to the menu screen
			gameLoop.onKeyPressed(keyCode);
			return;
		}
		// Maps the navigation keys onto the digit codes the game reads: up 2, down 8, left 4,
		// right 6, select and left soft key 5. The right soft key maps to fontSize, which acts as
		// the menu key.
		if (keyCode == -1) {keyCode = 0x32; }
		if (keyCode == -2) {keyCode = 0x38; }
		if (keyCode == -3) {keyCode = 0x34; }
		if (keyCode == -4) {keyCode = 0x36; }
		if (keyCode == -6 || keyCode == -5) {keyCode = 0x35; }
		if (keyCode == -7) {keyCode = fontSize; }
		if ((keyCode == 0x35 && false) || keyCode == 0x2a || keyCode == fontSize || keyCode == KEY_0 || dirty) {
			leftPressed = true;
			otherKeyPressed = false;
		} else {
			otherKeyPressed = true;
			leftPressed = false;
		}
		lastKeyTime = System.currentTimeMillis();
		animating = false;
		this.lastKey = keyCode;
	}

	protected final void keyReleased(int keyCode) {
		if (gameOver) {
			// Forward to the menu screen
			gameLoop.onKeyReleased(keyCode);
			return;
		}
		idleTicks = 0;
		// A key already handled is cleared at once. Otherwise the release is queued so that a
		// quick tap still gets one update.
		if (animating) {
			lastKey = 0;
		} else {
			keyReleaseQueued = true;
		}
	}

	private final void resetKeyState() {
		lastKey = 0;
		animating = true;
		keyReleaseQueued = false;
	}

	private final void handleMenuInput() {
		animating2 = false;
		switch (lastKey) {
		case 50: // Up
			menuSelection--;
			// Up and down skip item 3 when charCode < 1 and item 2 when blocked, and wrap around
			// at both ends.
			if (menuSelection == 3 && charCode < 1) {
				menuSelection--;
			}
			if (menuSelection == 2 && blocked) {
				menuSelection--;
			}
			if (menuSelection < 0) {
				menuSelection = menuItemCount - 1;
			}
			break;
		case 52: // Left
		case 53: // Fire
		case 54: // Right
			firstRun = true;

			switch (menuSelection) {
			case 0:
				dirty = false;
				break;
			case 1:
				// Switch Music Flag
				ResourceLoader.musicEnabled = !ResourceLoader.musicEnabled;
				if (!ResourceLoader.musicEnabled) {
					resetAudio();
				}
				saveSession();
				break;
			case 2:
				ResourceLoader.initialized = !ResourceLoader.initialized;
				saveSession();
				break;
			case 3:
				// Cycles 0..charCode, right going up and left going down.
				lightLevel++;
				if (lastKey == 52) {
					lightLevel -= 2;
				}
				if (lightLevel > charCode) {
					lightLevel = 0;
				}
				if (lightLevel < 0) {
					lightLevel = charCode;
				}
				saveSession();
				updateFlags();
				updateTerrainTypes();
				break;
			case 4:
				// Cycles 1..3, with right going down and left going up.
				renderMode--;
				if (lastKey == 52) {
					renderMode += 2;
				}
				if (renderMode > 3) {
					renderMode = 1;
				}
				if (renderMode < 1) {
					renderMode = 3;
				}
				// Save
				baseLightLevel = renderMode;
				saveSession();
				break;
			case 5: // Resume
				waitFrame();
				ResourceLoader.stageIndex = 0;
				saveSession();
				resumeGame(true, false);
				dirty = false;
				break;
			case 6:
				waitFrame();
				restartLevel();
				exitToMenu = false;
				confirmPending = false;
				dirty = false;
				animating2 = true;
				restartLevel2();// Restart
				break;
			case 7:
				restartLevel();
				exitToMenu = true;
				quitRequested = false;
				// Returns without setting redrawPending.
				return;
			}
			redrawPending = true;
			break;
		case 56: // Down
			menuSelection++;
			if (menuSelection == 2 && blocked) {
				menuSelection++;
			}
			if (menuSelection == 3 && charCode < 1) {
				menuSelection++;
			}
			if (menuSelection >= menuItemCount) {
				menuSelection = 0;
			}
			break;
		}
		// Redraw
		clearScreen = true;
	}

	private final void handleGameInput() {
		animating = true;

		boolean oldDirty = this.dirty;
		// While busy, only fire or the menu key act, and only when actionHeld is set.
		if (busy) {
			if (actionHeld) {
				if (lastKey == 53 || lastKey == fontSize) {
					if (hasTarget) {
						if (confirmPending) {
							resumeGame(false, true);
						} else {
							// Restart map
							restartLevel2();
							MenuScreen.pendingLoad = extraMode;
						}
					} else {
						resumeGame(false, false);
					}
				}
			}
			return;
		}
		if (messages != null) {
			if (lastKey == 53) {
				updateLoading();
			}
			return; // Go back to main flow
		}
		if (lastKey == 0x2a) {
			animating3 = !animating3;
		}
		if (lastKey == 53 && animating3) {
			animating3 = false;
			return;
		}
		if (lastKey == fontSize) {
			if (animating3) {
				animating3 = false;
				return;
			}
			dirty = !dirty;
			if (dirty) {
				restoreLightLevel();
			}
		}

		if (oldDirty && !dirty) {
			// Menu closed, draw screen
			clearScreen = true;
		}

		if (dirty) {
			handleMenuInput();
			return;
		}
		redrawPending = true;

		boolean nPos = false, nNeg = false, nInc = false, nDec = false, nFire = false;
		switch (lastKey) {
		case 50: // 2
			nInc = true;
			break;
		case 52: // 4
			nPos = true;
			break;
		case 53: // 5 (Key fire)
			nFire = true;
			break;
		case 54: // 6
			nNeg = true;
			break;
		case 56: // 8
			nDec = true;
			break;
		}

		if (entities[0][playerIndex] <= 0 || entities[12][playerIndex] <= 0) {
			return; // Inactive
		}
		long ms = System.currentTimeMillis();
		int offsetR = entities[14][playerIndex];
		int offsetM = entities[13][playerIndex] >> 1;
		// Speed up while a key is held
		if (ms - lastKeyTime > 230 && idleTicks >= 3) {
			offsetR *= 3;
			offsetM *= 3;
		} else if (ms - lastKeyTime > 150 && idleTicks >= 1) {
			offsetR *= 2;
			offsetM *= 2;
		}

		if (nPos) {
			rotateEntity(playerIndex, offsetR);
		}
		if (nNeg) {
			rotateEntity(playerIndex, -offsetR);
		}

		int offsetA = 2;
		if (!frozen) {
			if (lastKey == 0x31) {
				rotateEntity(playerIndex, offsetA);
			}
			if (lastKey == 0x33) {
				rotateEntity(playerIndex, -offsetA);
			}
		} else {
			if (lastKey == 0x33) {
				bonusPoints += 2;
			}
			if (lastKey == 0x31) {
				bonusPoints -= 2;
			}
		}
		if (nInc) {
			moveSpriteForward(playerIndex, offsetM);
		}
		if (nDec) {
			moveSpriteForward(playerIndex, -offsetM);
		}

		offsetA = entities[13][playerIndex];
		if (lastKey == 55) {
			isFacingTarget(playerIndex, -offsetA);
		}
		if (lastKey == 57) {
			isFacingTarget(playerIndex, offsetA);
		}

		if (nFire) {
			if (currentSlot != otherSlot) {
				currentSlot = otherSlot;
				currentY = 0;
				weaponFrame = 0;
			}
			// Falls back to lower slots until one is unlocked with ammo. Slot 0 needs neither and
			// spends none.
			while (currentSlot > 0) {
				if (enemyTable[currentSlot][1] > 0 && enemyTable[currentSlot][0] > 0) {
					break;
				} else {
					currentSlot--;
				}
			}

			ms = System.currentTimeMillis();
			// Resyncs if the clock went backwards, so the cooldown cannot block firing for good.
			if (lastFireTime > ms) {
				lastFireTime = ms; // Sync
			}
			// The cooldown in ms is 300 for slots 0 and 2, 70 for slot 1 and 220 for the rest.
			offsetR = 220;
			if (currentSlot == 0) {
				offsetR = 300;
			}
			if (currentSlot == 1) {
				offsetR = 70;
			}
			if (currentSlot == 2) {
				offsetR = 300;
			}
			if (ms - lastFireTime >= offsetR && (!animating4 || offsetR <= 0)) {
				if (fireWeapon(playerIndex, -1)) {
					if (currentSlot > 0) {
						enemyTable[currentSlot][1]--;
					}
					// Check recoil
					if (currentSlot == 2 || currentSlot == 4) {
						moveSpriteForward(playerIndex, -4);
					}
					flipped = !flipped;
					isFiring = !isFiring;
					lastFireTime = ms;
					actionDone = true;
				}
			}
		}

		if (lastKey == 0x30) {
			// Swap
			do {
				currentSlot++;
				if (currentSlot >= enemyTable.length) {
					currentSlot = 0;
				}
				if (MenuScreen.pendingRestart) {
					enemyTable[currentSlot][0] = 100;
					enemyTable[currentSlot][1] = 100;
				}
			} while (currentSlot != 0
					&& (enemyTable[currentSlot][0] <= 0 || enemyTable[currentSlot][1] <= 0));
			// Reset vars
			actionDone = false;
			animating4 = false;
			lastFireTime = System.currentTimeMillis();
			swapSlots();
		}
	}

	private final void updateInput() {
		handleGameInput();
		if (keyReleaseQueued) {
			lastKey = 0;
			keyReleaseQueued = false;
			idleTicks = 0;
		} else {
			idleTicks++;
		}
	}

	private static final void updateTerrainTypes() {
		// Covers only the first 30 entities and skips types 0 and 32 and up.
		for (int i = 0; i < 30; i++) {
			if (entities[0][i] == 0) {
				continue;
			}
			if (entities[0][i] >= 32) {
				continue;
			}

			// Set classification
			byte classification = 0;
			if (heightMapActive && heightMap != null) {
				classification = heightMap[entities[1][i] >> 6][entities[2][i] >> 6];
			}
			if (entities[8][i] == classification) {
				continue; // Same as before
			}
			entities[8][i] = classification;

		}
	}

	/**
	 * Row layout: [1],[2] and [3],[4] are tile coordinates (a negative x means unused); [5] is the
	 * height, [6] the speed, [8]/[9] the limits, [10] the signed resume speed and [11] a pause
	 * counter. The loop stops at the first null row.
	 */
	private static final void updateAnimations(boolean wasVisible) {
		int i = -1;
		while (++i < animTable.length) {
			if (animTable[i] == null) {
				return;
			}
			if (animTable[i][10] == 0) {
				animTable[i][10] = 4;
			}
			// If speed is 0, check if we can recover
			if (animTable[i][6] == 0) {
				animTable[i][11]++;
				// After 17 paused ticks it resumes with the speed last stored in [10], whose sign
				// is reversed at each limit.
				if (animTable[i][11] > 16) {
					animTable[i][6] = animTable[i][10];
					animTable[i][11] = 0;
				}
			}

			animTable[i][5] += animTable[i][6];
			// Limit
			if (animTable[i][5] < animTable[i][8]) {
				animTable[i][5] = animTable[i][8];
				animTable[i][6] = 0; // Stop
				animTable[i][11] = 0;
				// Change direction
				animTable[i][10] = Math.abs(animTable[i][10]);
			}
			// Limit
			if (animTable[i][5] > animTable[i][9]) {
				animTable[i][5] = animTable[i][9];
				animTable[i][6] = 0; // Stop
				animTable[i][11] = 0;
				// Change direction
				animTable[i][10] = -Math.abs(animTable[i][10]);
			}

			// Shift all temporary elevations
			int hX, hZ, vX, vZ;
			hX = animTable[i][1];
			hZ = animTable[i][2];
			vX = animTable[i][3];
			vZ = animTable[i][4];
			if (hX >= 0) {
				// The height is stored as a byte, so values outside -128..127 wrap.
				heightMap[hX][hZ] = (byte) animTable[i][5];
				setVisibilityFlag(hX, hZ, true);
			}
			if (vX >= 0) {
				heightMap[vX][vZ] = (byte) animTable[i][5];
				setVisibilityFlag(vX, vZ, true);
			}
		}
	}
}
