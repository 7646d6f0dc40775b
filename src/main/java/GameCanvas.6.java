import com.nokia.mid.ui.FullCanvas;

import java.util.Random;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class GameCanvas extends FullCanvas implements Runnable {
	static int[] reciprocalTable;
	static String[][] labels2;
	boolean blinkOn;
	long lastBlinkTime;
	boolean dirty;
	static short[][] spriteInfo;
	static byte mode;
	static byte subMode;
	static int[] lightOffsets;
	boolean loaded;
	long lastTick;
	int delay;
	boolean paused2;
	boolean busy;
	boolean introDone;
	boolean actionHeld;
	Font font;
	BitmapFont bitmapFont;
	boolean animating2;
	static boolean frozen;
	int progressStep;
	Image bufferImage;
	static int detailLevel;
	static int hintTimer;
	int scrollX;
	int loadIndex;
	int scrollY;
	static int maxSpeed;
	static int shakeOffset;
	static int shakeAngle;
	static int stripOffset;
	static int stripCursor;
	static int halfFovAngle;
	static int lastHitColumn;
	static final int TILE_SHIFT = 6;
	static int teamId;
	static int playerIndex;
	static boolean clipEnabled;
	static byte[][] heightMap;
	static int[][] entities;
	static byte[][] facingMap;
	static byte[][] cellFlags;
	static byte[][] tileTypes;
	static boolean gameOver;
	Menu gameLoop;
	String[] messages;
	static short[][] itemDefs;
	private Random random;
	long lastFrameTime;
	static boolean raysDirty;
	boolean repaintPending;
	boolean framePending;
	boolean repainting;
	static int stripCount;
	static int rayCount;
	int cursorPos;
	static int[] cosTable;
	static int columnPhase;
	static int columnPhaseCount;
	int firstLine;
	boolean suspended;
	boolean actionPending;
	boolean forceDraw;
	static byte[] buffer;
	static int angleStep;
	static byte[][] paletteData;
	static int worldMaxX;
	static int worldMaxY;

	/**
	 * Moves entity slot index by distance units along angle in degrees, where a cell is 64 units.
	 * A type of zero or below never moves, and types 32 and up take the single-probe path in
	 * moveSpriteStep. Returns false when any wall clamp changed the target.
	 */
	private static final boolean moveSprite(int index, int distance, int angle) {
		if (entities[0][index] <= 0) {
			return false;
		}
		if (entities[0][index] >= 32) {
			return moveSpriteStep(index, distance, angle);
		}
		clearNewOccupancy(index);
		clearPendingOccupancy(index);
		int heading = angle;
		boolean unblocked = true;
		if (heading < 0) {
			heading += 360;
		}
		if (heading >= 360) {
			heading -= 360;
		}
		// The collision radius is at least 30 units, or half of entities[3] when that is larger.
		int radius = 30;
		int halfSize = entities[3][index] >> 1;
		if (halfSize > radius) {
			radius = halfSize;
		}
		int probeX = radius;
		int probeY = radius;
		int step = 2;
		if (distance < 1) {
			step = -step;
		}
		int startX = entities[1][index];
		int startY = entities[2][index];
		int level = entities[8][index];
		// cosTable holds eight entries per degree, so a degree angle is shifted left by 3 to index
		// it. Products are shifted right by 15 to undo the table's fixed-point scale.
		int newY = startY - (distance * cosTable[heading << 3] >> 15);
		int sideAngle = heading + 90;
		if (sideAngle >= 360) {
			sideAngle -= 360;
		}
		int newX = startX + (distance * cosTable[sideAngle << 3] >> 15);
		int deltaX = newX - startX;
		int deltaY = newY - startY;
		if (deltaX < 0) {
			probeX = -probeX;
		}
		if (deltaY < 0) {
			probeY = -probeY;
		}
		int prevX = startX;
		int prevY = startY;
		int lastX = startX;
		int lastY = startY;
		int blockedX = -1;
		int blockedY = -1;
		int hitX = 0;
		int hitY = 0;
		int travelled = 0;
		// Probing advances 2 units at a time. When distance is odd, offset never equals distance,
		// so the loop ends on travelled instead.
		int offset = step;
		// Walk the path in small steps, stopping on the axis that hits a wall
		while (travelled < Math.abs(distance)) {
			newX = startX + (offset * cosTable[sideAngle << 3] >> 15);
			newY = startY - (offset * cosTable[heading << 3] >> 15);
			// Once an axis is blocked it stays pinned to the start coordinate, so the sprite can
			// still slide along the other axis.
			if (blockedX >= 0) {
				newX = blockedX;
			}
			if (blockedY >= 0) {
				newY = blockedY;
			}
			if (clipEnabled && heightMap != null) {
				level = heightMap[newX >> 6][newY >> 6];
			}
			// Probes reach radius units ahead on each axis of travel. A move along one axis also
			// probes the trailing side. A diagonal move checks the corner cell only when neither
			// axis was hit.
			if (!canOccupy(index, newX + probeX >> 6, newY >> 6, level)) {
				blockedX = startX;
				if (deltaX == 0) {
					blockedY = startY;
				}
				hitX = 1;
			}
			if (deltaX == 0 && !canOccupy(index, newX - probeX >> 6, newY >> 6, level)) {
				blockedX = startX;
				blockedY = startY;
			}
			if (!canOccupy(index, newX >> 6, newY + probeY >> 6, level)) {
				blockedY = startY;
				if (deltaY == 0) {
					blockedX = startX;
				}
				hitY = 1;
			}
			if (deltaY == 0 && !canOccupy(index, newX >> 6, newY - probeY >> 6, level)) {
				blockedY = startY;
				blockedX = startX;
			}
			if (deltaX != 0 && deltaY != 0 && hitX == 0 && hitY == 0 && !canOccupy(index, newX + probeX >> 6, newY + probeY >> 6, level)) {
				blockedX = startX;
				blockedY = startY;
			}
			if (blockedX < 0) {
				int freeX = newX;
			}
			if (blockedY < 0) {
				int freeY = newY;
			}
			travelled += Math.abs(step);
			if (offset == distance) {
				break;
			}
			offset += step;
		}
		if (blockedX >= 0) {
			newX = blockedX;
			unblocked = false;
		}
		if (blockedY >= 0) {
			newY = blockedY;
			unblocked = false;
		}
		int cellX = newX >> 6;
		int cellY = newY >> 6;
		// Keep the sprite's radius away from blocked neighbour cells
		for (int n = 0; n < lightOffsets.length; n += 2) {
			int dx = radius * lightOffsets[n];
			int dy = radius * lightOffsets[n + 1];
			int checkX = newX + dx;
			int checkY = newY + dy;
			if ((checkX != newX || checkY != newY) && !canOccupy(index, checkX >> 6, checkY >> 6, level)) {
				if (dx < 0) {
					// Example: newX 200 lies in cell 3 (192..255). With radius 30, a blocked side
					// keeps the sprite within 222..225.
					int limit = (cellX << 6) + radius;
					if (newX < limit) {
						newX = limit;
						unblocked = false;
					}
				}
				if (dy < 0) {
					int limit = (cellY << 6) + radius;
					if (newY < limit) {
						newY = limit;
						unblocked = false;
					}
				}
				if (dx > 0) {
					int limit = (cellX << 6) + 64 - 1 - radius;
					if (newX > limit) {
						newX = limit;
						unblocked = false;
					}
				}
				if (dy > 0) {
					int limit = (cellY << 6) + 64 - 1 - radius;
					if (newY > limit) {
						newY = limit;
						unblocked = false;
					}
				}
			}
		}
		int settled = 1;
		entities[1][index] = newX;
		entities[2][index] = newY;
		clampEntityPos(index);
		// Remember the direction the first entity left each cell in
		if (index == 0 && facingMap != null) {
			int fromCellX = startX >> 6;
			int fromCellY = startY >> 6;
			int toCellX = newX >> 6;
			int toCellY = newY >> 6;
			if (toCellX != fromCellX || toCellY != fromCellY) {
				int direction = heading;
				if (distance < 0) {
					direction += 180;
				}
				if (toCellX > fromCellX && toCellY == fromCellY) {
					direction = 0;
				}
				if (toCellX < fromCellX && toCellY == fromCellY) {
					direction = 180;
				}
				if (toCellX == fromCellX && toCellY > fromCellY) {
					direction = 270;
				}
				if (toCellX == fromCellX && toCellY < fromCellY) {
					direction = 90;
				}
				if (toCellX > fromCellX && toCellY > fromCellY) {
					direction = -45;
				}
				if (toCellX < fromCellX && toCellY > fromCellY) {
					direction = 225;
				}
				if (toCellX < fromCellX && toCellY < fromCellY) {
					direction = 135;
				}
				if (toCellX > fromCellX && toCellY < fromCellY) {
					direction = 45;
				}
				while (direction < 0) {
					direction += 360;
				}
				while (direction >= 360) {
					direction -= 360;
				}
				int encoded;
				if (direction >= 0) {
					encoded = direction >> 2;
				} else {
					encoded = -(-direction >> 2);
				}
				facingMap[fromCellX][fromCellY] = (byte) (encoded + 1);
			}
		}
		updateBounds(index);
		return unblocked;
	}

	private static final boolean moveSpriteForward(int index, int distance) {
		return moveSprite(index, distance, entities[9][index]);
	}

	/**
	 * Moves one step at a time, writing the entity position as it goes, and stops at the first
	 * cell canOccupy refuses, passing that cell to updateCell. The full distance is always added
	 * to entities[4]. Once that total reaches 320 for frame base 63, entities[12] drops to 0, and
	 * updateUnits then removes the entity.
	 */
	private static final boolean moveSpriteStep(int index, int distance, int angle) {
		clearNewOccupancy(index);
		clearPendingOccupancy(index);
		int heading = angle;
		boolean unblocked = true;
		if (heading < 0) {
			heading += 360;
		}
		if (heading >= 360) {
			heading -= 360;
		}
		int radius = 30;
		if (entities[0][index] >= 32) {
			radius >>= 1;
		}
		int halfSize = entities[3][index] >> 1;
		if (halfSize > radius) {
			int size = halfSize;
		}
		int step = 2;
		if (distance < 1) {
			step = -step;
		}
		int startX = entities[1][index];
		int startY = entities[2][index];
		int level = entities[8][index];
		int newY = startY - (distance * cosTable[heading << 3] >> 15);
		int sideAngle = heading + 90;
		if (sideAngle >= 360) {
			sideAngle -= 360;
		}
		int newX = startX + (distance * cosTable[sideAngle << 3] >> 15);
		int originX = startX;
		int originY = startY;
		int travelled = 0;
		int moved = 1;
		int offset = step;
		while (travelled < Math.abs(distance)) {
			newX = startX + (offset * cosTable[sideAngle << 3] >> 15);
			newY = startY - (offset * cosTable[heading << 3] >> 15);
			if (newX != entities[1][index] || newY != entities[2][index]) {
				entities[1][index] = newX;
				entities[2][index] = newY;
				int posX = newX;
				int posY = newY;
				int cellX = posX >> 6;
				int cellY = posY >> 6;
				if (!canOccupy(index, cellX, cellY, level)) {
					updateCell(index, cellX, cellY);
					int stopped = 0;
					break;
				}
				travelled += Math.abs(step);
				if (offset == distance) {
					break;
				}
			}
			offset += step;
		}
		int endCellX = newX >> 6;
		int endCellY = newY >> 6;
		entities[4][index] += distance;
		if (entities[6][index] == 63 && entities[4][index] >= 320) {
			entities[12][index] = 0;
		}
		// The final position is written only for an entity whose type is still above zero.
		if (entities[0][index] <= 0) {
			return false;
		}
		entities[1][index] = newX;
		entities[2][index] = newY;
		entities[8][index] += entities[22][index];
		updateBounds(index);
		return unblocked;
	}

	/**
	 * Undoes the previous displacement before applying a new one, so the player returns to its
	 * true spot. Example: hintTimer 32 and maxSpeed 64 give a 32-unit offset, which shrinks on
	 * each call until hintTimer reaches 0.
	 */
	private final void shakeScreen() {
		moveSprite(playerIndex, -shakeOffset, shakeAngle);
		hintTimer--;
		if (hintTimer <= 0) {
			shakeOffset = 0;
			maxSpeed = 0;
			return;
		}
		// nextInt() % 360 can be negative; abs keeps the angle in 0..359.
		shakeAngle = Math.abs(random.nextInt() % 360);
		shakeOffset = hintTimer * maxSpeed >> 6;
		moveSprite(playerIndex, shakeOffset, shakeAngle);
	}

	private final void toggleBlink() {
		long currentTimeMillis = System.currentTimeMillis();
		// Flips the blink state at most once every 133 ms, whatever the frame rate.
		if (currentTimeMillis >= this.lastBlinkTime + 133L) {
			this.lastBlinkTime = currentTimeMillis;
			this.blinkOn = !this.blinkOn;
		}
	}

	/**
	 * Updates the 30 entity slots once per call. teamId acts as a tick stamp: entities of type 32
	 * and up move only when entities[21] differs from it. It is incremented at the end.
	 */
	private final void updateUnits() {
		int playerCellX = entities[1][playerIndex] >> 6;
		int playerCellY = entities[2][playerIndex] >> 6;
		int nearRange = 5;
		int defaultRange = nearRange;
		int activeRange = 100;
		for (int unit = 0; unit < 30; unit++) {
			if (entities[0][unit] > 0 && unit != playerIndex) {
				if (entities[0][unit] >= 32) {
					if (entities[21][unit] != teamId) {
						if (entities[12][unit] <= 0) {
							clearNewOccupancy(unit);
							clearPendingOccupancy(unit);
							entities[0][unit] = 0;
							continue;
						}
						moveSpriteForward(unit, entities[13][unit]);
					}
					entities[21][unit] = teamId;
				} else {
					// The type here is 1..31, so this index is 0..30 into itemDefs.
					int type = entities[0][unit] - 1;
					// Closing frames start at itemDefs[type][21] and run for itemDefs[type][22]
					// frames. The frame advances every second tick via entities[15].
					if (entities[5][unit] >= itemDefs[type][21] && itemDefs[type][22] > 0) {
						// Play the closing animation, then leave a remnant or remove the unit
						entities[15][unit]++;
						if (entities[15][unit] >= 2) {
							entities[15][unit] = 0;
							if (entities[5][unit] == itemDefs[type][21] && entities[12][unit] > 0) {
								entities[5][unit] = 0;
							} else {
								entities[5][unit]++;
							}
							int frame = entities[5][unit] + entities[6][unit];
							if (entities[5][unit] >= itemDefs[type][21] + itemDefs[type][22] || spriteInfo[frame] == null || spriteInfo[frame][2] == 0) {
								if (entities[5][unit] > itemDefs[type][21] + itemDefs[type][22] - 1) {
									entities[5][unit] = itemDefs[type][21] + itemDefs[type][22] - 1;
								}
								int lastFrame = entities[5][unit] + entities[6][unit];
								clearNewOccupancy(unit);
								clearPendingOccupancy(unit);
								int oldType = Math.abs(entities[0][unit]);
								// A final frame with a non-empty sprite leaves a remnant: the type
								// is negated and the position snapped to the cell centre (+32 of
								// 64). Otherwise the slot is freed.
								if (spriteInfo[lastFrame] != null && spriteInfo[lastFrame][2] != 0 && spriteInfo[lastFrame][3] != 0 && paletteData[lastFrame] != null) {
									entities[0][unit] = -entities[0][unit];
									entities[1][unit] = (entities[1][unit] >> 6 << 6) + 32;
									entities[2][unit] = (entities[2][unit] >> 6 << 6) + 32;
									if (tileTypes != null) {
										markOccupiedTiles(unit, tileTypes);
									} else {
										markOccupiedTiles(unit, cellFlags);
									}
									spawnNearUnit(unit);
								} else {
									entities[0][unit] = 0;
								}
								if (oldType == 9 && entities[0][unit] == 0) {
									refreshEntity(unit);
								}
							}
						}
					} else {
						int posX = entities[1][unit];
						int posY = entities[2][unit];
						int animFrame = entities[5][unit];
						int cellX = posX >> 6;
						int cellY = posY >> 6;
						// Distance is measured in cells as the larger of the X and Y gaps.
						int dist = cellX - playerCellX;
						if (dist < 0) {
							dist = -dist;
						}
						int distY = cellY - playerCellY;
						if (distY < 0) {
							distY = -distY;
						}
						if (dist < distY) {
							dist = distY;
						}
						// In this branch the type is 1..31, so only the 0x20 flag of entities[26]
						// decides. A positive entities[18] allows the update beyond activeRange.
						if ((dist <= activeRange || entities[18][unit] > 0)
								&& (entities[0][unit] <= 0 || entities[0][unit] >= 32 || (entities[26][unit] & 0x20) != 0)) {
							int pendingTurn = -1;
							int range = nearRange;
							if (entities[28][unit] > 0) {
								range = 8;
							}
							if (dist <= range || entities[18][unit] > 0 || entities[29][unit] > 0) {
								updateUnit(unit, range);
							}
							if (!frozen) {
								// Follow the direction left behind in this cell
								if (facingMap != null && facingMap[cellX][cellY] > 0 && pendingTurn < 0 && entities[17][unit] <= 0
										&& (entities[26][unit] & 2) != 0) {
									int direction = facingMap[cellX][cellY] - 1 << 2;
									switch (direction) {
										case 0:
											direction = 0;
											break;
										case 44:
											direction = 45;
											break;
										case 88:
											direction = 90;
											break;
										case 132:
											direction = 135;
											break;
										case 180:
											direction = 180;
											break;
										case 224:
											direction = 225;
											break;
										case 268:
											direction = 270;
											break;
										case 312:
											direction = 315;
											break;
										default:
											break;
									}
									entities[9][unit] = direction;
									entities[1][unit] = posX;
									entities[2][unit] = posY;
									entities[17][unit] = 20;
									moveSpriteForward(unit, entities[13][unit]);
								}
								boolean moved = true;
								if (entities[17][unit] <= 0 && (entities[26][unit] & 4) != 0) {
									moved = moveSpriteForward(unit, entities[13][unit]);
								} else if (entities[22][unit] > 0) {
									moved = moveSpriteForward(unit, entities[13][unit]);
									entities[22][unit]--;
								}
								// Counts ticks without movement in entities[19]. After more than
								// 10, a unit with flag 4 turns: by a random angle when
								// randomPercent() is below 10, otherwise by 180.
								if (entities[1][unit] == posX && entities[2][unit] == posY || !moved) {
									entities[19][unit]++;
									if (entities[19][unit] > 10 && entities[17][unit] <= 0 && (entities[26][unit] & 4) != 0) {
										if (randomPercent() < 10) {
											rotateEntity(unit, random.nextInt() % 180);
										} else {
											rotateEntity(unit, 180);
										}
										entities[17][unit] = 30;
										moveSpriteForward(unit, entities[13][unit]);
									}
								} else {
									// Walking toggles entities[16] between 0 and 1 every second
									// moving tick.
									entities[15][unit]++;
									if (entities[15][unit] >= 2) {
										entities[15][unit] = 0;
										entities[16][unit]++;
										if (entities[16][unit] > 1) {
											entities[16][unit] = 0;
										}
									}
									entities[19][unit] = 0;
								}
								entities[18][unit] = 0;
								entities[17][unit] = 0;
								// A unit left standing on one of the two frames starting at
								// itemDefs[type][9] is put back on the frame at itemDefs[type][7].
								if (entities[1][unit] == posX && entities[2][unit] == posY
										&& (entities[5][unit] == itemDefs[type][9] || entities[5][unit] == itemDefs[type][9] + 1)) {
									entities[5][unit] = itemDefs[type][7];
									entities[16][unit] = 0;
									entities[15][unit] = 0;
								}
							}
						}
					}
				}
			}
		}
		teamId++;
	}

	private final void updateLoading() {
		if (this.loaded) {
			return;
		}
		try {
			// Scrolls the message list by the number of whole lines in progressStep. Once past the
			// end, the last scroll is undone and loading completes. A zero line height or a
			// missing list throws, which drops the list.
			int lines = this.progressStep / this.bitmapFont.getLineHeight();
			this.firstLine += lines;
			if (this.firstLine >= this.messages.length) {
				this.firstLine -= lines;
				this.cursorPos = 1073741823;
				this.loaded = true;
				this.lastTick = System.currentTimeMillis();
				this.lastFrameTime = this.lastTick;
				this.forceDraw = true;
				this.loadIndex = 0;
			}
		} catch (Exception e) {
			this.messages = null;
		}
	}

	/**
	 * Layers are drawn in a fixed order. A title or panel request is drawn alone and returns, and
	 * an exception in any layer silently skips the rest.
	 */
	public final void paint(Graphics graphics) {
		try {
			if (this.suspended) {
				return;
			}
			if (this.actionPending || this.repaintPending) {
				try {
					if (this.actionPending) {
						Menu.drawTitle(graphics);
					}
					if (this.repaintPending) {
						Menu.drawPanel(graphics, labels2[1][5], false);
					}
				} catch (Exception e) {
				}
				this.actionPending = false;
				this.repaintPending = false;
				return;
			}
			// When the menu is not animating, it replaces the game view entirely.
			if (gameOver && !this.animating2) {
				try {
					this.gameLoop.paintMenu(graphics);
					return;
				} catch (Exception e) {
					return;
				}
			}
			if (this.paused2) {
				return;
			}
			if (this.repainting) {
				paintMainView(graphics);
				return;
			}
			if (this.framePending) {
				paintFrame(graphics);
			}
			if (this.messages != null) {
				drawTextList(graphics);
			}
			if (this.dirty) {
				drawPopup(graphics);
			}
			if (this.busy) {
				paintIntroPanel(graphics);
			}
			if (this.introDone) {
				consumeRedraw(graphics);
			}
			if (this.actionHeld) {
				paintFooter(graphics);
			}
		} catch (Exception e) {
		}
		// The menu is drawn over the game view while it animates
		if (gameOver && this.animating2) {
			try {
				this.gameLoop.paintMenu(graphics);
			} catch (Exception e) {
			}
		}
	}

	/**
	 * Casts one ray per screen column, starting at the leftmost edge. Angles are in eighths of a
	 * degree: 2880 is a full turn and 720 a right angle. Example: rayCount 96 and angleStep 8
	 * start 384 units, or 48 degrees, left of the heading. With detailLevel above 2, only every
	 * second column is cast.
	 */
	private final void castRays() {
		stripOffset = (stripCount - 1) * rayCount;
		stripCursor = 0;
		int hitX = 0;
		int hitY = 0;
		int sideHitX = 0;
		int sideHitY = 0;
		int rayAngle = (entities[9][playerIndex] << 3) + (rayCount >> 1) * angleStep;
		int relativeAngle = (rayCount >> 1) * angleStep;
		halfFovAngle = relativeAngle;
		lastHitColumn = -1;
		if (rayAngle < 0) {
			rayAngle += 2880;
		}
		if (rayAngle >= 2880) {
			rayAngle -= 2880;
		}
		int originX = entities[1][playerIndex];
		int originY = entities[2][playerIndex];
		int phase = columnPhase;
		int columnStep = 1;
		if (detailLevel > 2) {
			columnStep = 2;
		}
		for (int column = 0; column < rayCount; column += columnStep) {
			int cos = cosTable[rayAngle];
			int reciprocal = reciprocalTable[rayAngle];
			int negCos = -cos;
			int perpAngle = rayAngle + 720;
			if (perpAngle >= 2880) {
				perpAngle -= 2880;
			}
			int perpCos = cosTable[perpAngle];
			int perpReciprocal = reciprocalTable[perpAngle];
			int perpCosCopy = perpCos;
			int viewAngle = relativeAngle + 720;
			if (viewAngle >= 2880) {
				viewAngle -= 2880;
			}
			int viewCos = cosTable[viewAngle];
			int viewReciprocal = reciprocalTable[viewAngle];
			// Distance to the first horizontal cell boundary
			long rowDistance;
			if (negCos != 0) {
				int boundaryY;
				if (negCos < 0) {
					// Subtracting 1 when the ray runs toward smaller Y puts the boundary in the
					// neighbouring cell rather than the current one.
					boundaryY = (originY >> 6 << 6) - 1;
				} else {
					boundaryY = (originY >> 6 << 6) + 64;
				}
				int startXCopy = originX;
				if (negCos < 0) {
					int stepY = -64;
				} else {
					int stepY = 64;
				}
				hitY = boundaryY;
				if (perpCosCopy > 0) {
					// The product of two table entries is shifted right by 31 to remove their
					// combined fixed-point scale.
					hitX = originX + (int) ((long) (-hitY + originY) * perpCos * reciprocal >> 31);
				} else {
					hitX = originX - (int) ((long) (hitY - originY) * perpCos * reciprocal >> 31);
				}
				rowDistance = (long) (originY - hitY) * reciprocal;
				if (rowDistance < 0L) {
					rowDistance = -rowDistance;
				}
			} else {
				// 1999999999 stands for no hit. It is also used when the first boundary lies
				// outside the world, so traceRay falls back to the other axis.
				rowDistance = 1999999999L;
			}
			// Distance to the first vertical cell boundary
			int negCos2 = -cos;
			int perpCos2 = perpCos;
			long columnDistance;
			if (perpCos2 != 0) {
				int boundaryX;
				if (perpCos2 < 0) {
					boundaryX = (originX >> 6 << 6) - 1;
				} else {
					boundaryX = (originX >> 6 << 6) + 64;
				}
				int startYCopy = originY;
				if (perpCos2 < 0) {
					int stepX = -64;
				} else {
					int stepX = 64;
				}
				sideHitX = boundaryX;
				if (negCos2 > 0) {
					sideHitY = originY + (int) ((long) (-sideHitX + originX) * cos * perpReciprocal >> 31);
				} else {
					sideHitY = originY - (int) ((long) (sideHitX - originX) * cos * perpReciprocal >> 31);
				}
				columnDistance = (long) (originX - sideHitX) * perpReciprocal;
				if (columnDistance < 0L) {
					columnDistance = -columnDistance;
				}
			} else {
				columnDistance = 1999999999L;
			}
			if (hitX < 0 || hitX > worldMaxX || hitY < 0 || hitY > worldMaxY) {
				rowDistance = 1999999999L;
			}
			if (sideHitX < 0 || sideHitX > worldMaxX || sideHitY < 0 || sideHitY > worldMaxY) {
				columnDistance = 1999999999L;
			}
			traceRay(columnDistance, rowDistance, cos, perpCos, reciprocal, perpReciprocal, viewCos, viewReciprocal, rayAngle, relativeAngle, column, hitX, hitY, phase, sideHitX, sideHitY);
			phase += columnStep;
			// phase cycles through 0..columnPhaseCount-1 across columns, starting from columnPhase
			// on each cast.
			if (phase >= columnPhaseCount) {
				phase = 0;
			}
			rayAngle -= angleStep * columnStep;
			if (rayAngle < 0) {
				rayAngle += 2880;
			}
			relativeAngle -= angleStep * columnStep;
			if (relativeAngle < 0) {
				relativeAngle += 2880;
			}
		}
		raysDirty = false;
	}
}
