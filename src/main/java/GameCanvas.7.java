import com.nokia.mid.ui.FullCanvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class GameCanvas extends FullCanvas implements Runnable
{

	static short[][] spriteDefs;
	int canvasMode;
	static byte levelType;
	boolean loaded;
	long lastTick;
	Font font;
	static int centerDistance;
	/**
	 * Each wall-slice row as filled by traceRay: [0] depth (distance >> 12), [1] ceilingMap, [2]
	 * heightMap, [4] texture column 0..63, [5] and [6] unsigned cell bytes, [7] and [8] clip
	 * offsets.
	 */
	static int[][] wallSlices;
	static int lastDrawIndex;
	static int containerSize;
	static int renderMode;
	static int spriteCount;
	int loadIndex;
	static short[] shadeTable;
	static short[] iconData;
	static int clipBottom;
	static int columnEnd;
	static int playerIndex;
	static boolean clipEnabled;
	static byte[][] cellBase;
	static byte[][] blockMap;
	static byte[][] bottomTiles;
	static byte[][] cellTypes;
	static byte[][] heightMap;
	static byte[][] lightMap;
	static int[][] entities;
	static byte[][] ceilingMap;
	static byte[][] cellFlags;
	static byte[][] tileTypes;
	String[] messages;
	static short[][] entityTypes;
	static short[][] containerContents;
	boolean repaintPending;
	static int defaultCell;
	static int defaultPalette;
	static int aimHeight;
	static int viewHeight;
	static int lineStride;
	static int[] cosTable;
	static byte difficulty;
	int menuState;
	int firstLine;
	static int focusIndex2;
	static final int EIGHTH_TURN = 360;
	/**
	 * Each sprite-hit row: [0] distance >> 16, [1] and [2] crossing point, [3] 0 for a horizontal
	 * and 1 for a vertical crossing, [4] texture column, [5] cell byte.
	 */
	static int[][] spriteHits;
	static int maxSpriteHits;
	static boolean reducedColors;
	static int[][] spritePalettes;
	static byte[][] spritePixels;
	boolean suspended;
	static int mapMaxCol;
	static int mapWidth;
	static int mapMaxRow;
	static int mapHeight;

	// Steps one ray through the grid, alternating between horizontal and vertical cell crossings,
	// collecting wall slices and sprite hits, then draws the column.
	private static final void traceRay(long distB, long distA,
			int rotX, int rotZ,
			int sin, int cos,
			int projectedHalfHeight, int viewOffsetX, int vx, int vy,
			int col,
			int horizX, int horizY,
			int wallOffset,
			int vertX, int vertY) {
		// 1999999999L marks a ray that has left the map; tracing ends once both crossings carry
		// it. Both flags are true when the two distances tie.
		boolean horiz = distA <= distB && distA < 1999999999L;
		boolean vert = distB <= distA && distB < 1999999999L;
		int p3 = entities[1][playerIndex];
		int p4 = entities[2][playerIndex];
		int[][] sliceBuffer = wallSlices;
		int[][] hitBuffer = spriteHits;
		int sP = 0;
		int iHit = 0;
		int zX = 0;
		int vDist = 0;
		int hitDepth = 0;
		int slices = 0;
		int slice = 0;
		int blockSize = 64;

		// Steps along the grid are whole 64-unit cells, since cells are addressed with >> 6; a
		// zero rotation component leaves that step at 0.
		int vSign = -rotX;
		int hSign = rotZ;
		if (vSign != 0) {
			if (vSign < 0) {
				vSign = -blockSize;
			} else {
				vSign = blockSize;
			}
		}
		if (hSign != 0) {
			if (hSign < 0) {
				hSign = -blockSize;
			} else {
				hSign = blockSize;
			}
		}
		int hitCount = 0;
		boolean lastVertical = false;
		int currentSlice[] = sliceBuffer[slices];
		int currentHit[] = hitBuffer[hitCount];
		// In render mode 2 only even columns record slices; col >> 1 << 1 == col is the even test.
		boolean hasSlices = clipEnabled && (renderMode <= 1 || col >> 1 << 1 == col);
		byte cellCeiling[][] = blockMap;
		byte cellFloor[][] = bottomTiles;
		byte cellFlag[][] = cellFlags;
		byte cellType[][] = tileTypes;
		int cellHit = lineStride * viewHeight + col;
		int c4 = -lineStride + col;

		for (; horiz || vert; horiz = distA <= distB && distA < 1999999999L, vert = distB <= distA && distB < 1999999999L) {
			if (horiz) {
				// On a tie right after a vertical step, this crossing's cell is only stepped past,
				// not sampled again.
				if (!vert || !lastVertical) {
					int cCol = horizX >> 6;
					int cRow = horizY >> 6;
					if (hasSlices) {
						currentSlice[0] = (int) (distA >> 12);
						currentSlice[1] = ceilingMap[cCol][cRow];
						currentSlice[2] = heightMap[cCol][cRow];
						currentSlice[4] = horizX - (cCol << 6);
						if (vSign > 0) {
							// Mirrors the texture column by crossing direction, e.g. offset 10
							// becomes 53.
							currentSlice[4] = 64 - currentSlice[4] - 1;
						}
						currentSlice[5] = cellTypes != null ? (int) cellTypes[cCol][cRow] : defaultPalette;
						// Cell bytes are signed; adding 256 reads them as 0..255, so -1 becomes
						// 255.
						if (currentSlice[5] < 0) {
							currentSlice[5] += 256;
						}
						currentSlice[6] = cellBase != null ? (int) cellBase[cCol][cRow] : defaultCell;
						if (currentSlice[6] < 0) {
							currentSlice[6] += 256;
						}
						currentSlice[7] = cellHit;
						currentSlice[8] = c4;
						slices++;
						slice = slices;
						currentSlice = sliceBuffer[slices];
					}
					// Hits stop being written at maxSpriteHits; currentHit is advanced only while
					// a free row remains.
					if (cellFlag[cCol][cRow] != 0 && hitCount < maxSpriteHits) {
						currentHit[0] = (int) (distA >> 16);
						currentHit[1] = horizX;
						currentHit[2] = horizY;
						currentHit[3] = 0;
						currentHit[4] = horizX - (cCol << 6);
						if (vSign > 0) {
							currentHit[4] = blockSize - currentHit[4] - 1;
						}
						currentHit[5] = cellFlag[cCol][cRow];
						hitCount++;
						if (hitCount < maxSpriteHits) {
							currentHit = hitBuffer[hitCount];
						}
					}
					if (cellType != null && cellType[cCol][cRow] != 0 && hitCount < maxSpriteHits) {
						currentHit[0] = (int) (distA >> 16);
						currentHit[1] = horizX;
						currentHit[2] = horizY;
						currentHit[3] = 0;
						currentHit[4] = horizX - (cCol << 6);
						if (vSign > 0) {
							currentHit[4] = blockSize - currentHit[4] - 1;
						}
						currentHit[5] = cellType[cCol][cRow];
						hitCount++;
						if (hitCount < maxSpriteHits) {
							currentHit = hitBuffer[hitCount];
						}
					}
					if (cellCeiling[cCol][cRow] != 0) {
						if (lightMap != null) {
							lightMap[cCol][cRow] = cellFloor[cCol][cRow];
						}
						// computeHit returns, in order: hit flag, zX, distance, slice count, hit
						// depth and sP. A non-zero hit flag ends the ray.
						int vArray[] = computeHit(
								false,
								horizX, horizY,
								vertX, vertY,
								cCol, cRow,
								hSign, vSign,
								distA,
								currentSlice, slices, hitDepth,
								sin, cos,
								rotX, rotZ);
						iHit = vArray[0];
						zX = vArray[1];
						vDist = vArray[2];
						slices = vArray[3];
						hitDepth = vArray[4];
						sP = vArray[5];
						if (iHit != 0) {
							break;
						}
					}
				}
				if (hSign > 0) {
					horizX = p3 + (int) ((long) (-horizY - vSign + p4) * rotZ * sin >> 31);
				} else {
					horizX = p3 - (int) ((long) (horizY + vSign - p4) * rotZ * sin >> 31);
				}
				horizY += vSign;
				distA = (long) (p4 - horizY) * sin;
				if (distA < 0L) {
					distA = -distA;
				}
				// Crossing the map edge parks this axis at the sentinel so the loop can finish.
				if (horizX < 0 || horizX > mapWidth || horizY < 0 || horizY > mapHeight) {
					distA = 1999999999L;
				}
				lastVertical = false;
			}
			if (vert) {
				int cCol = vertX >> 6;
				int cRow = vertY >> 6;
				if (hasSlices) {
					currentSlice[0] = (int) (distB >> 12);
					currentSlice[1] = ceilingMap[cCol][cRow];
					currentSlice[2] = heightMap[cCol][cRow];
					currentSlice[4] = vertY - (cRow << 6);
					if (hSign < 0) {
						currentSlice[4] = 64 - currentSlice[4] - 1;
					}
					currentSlice[5] = cellTypes != null ? (int) cellTypes[cCol][cRow] : defaultPalette;
					if (currentSlice[5] < 0) {
						currentSlice[5] += 256;
					}
					currentSlice[6] = cellBase != null ? (int) cellBase[cCol][cRow] : defaultCell;
					if (currentSlice[6] < 0) {
						currentSlice[6] += 256;
					}
					currentSlice[7] = cellHit;
					currentSlice[8] = c4;
					slices++;
					slice = slices;
					currentSlice = sliceBuffer[slices];
				}
				if (cellFlag[cCol][cRow] != 0 && hitCount < maxSpriteHits) {
					currentHit[0] = (int) (distB >> 16);
					currentHit[1] = vertX;
					currentHit[2] = vertY;
					currentHit[3] = 1;
					currentHit[4] = vertY - (cRow << 6);
					if (hSign < 0) {
						currentHit[4] = blockSize - currentHit[4] - 1;
					}
					currentHit[5] = cellFlag[cCol][cRow];
					hitCount++;
					if (hitCount < maxSpriteHits) {
						currentHit = hitBuffer[hitCount];
					}
				}
				if (cellType != null && cellType[cCol][cRow] != 0 && hitCount < maxSpriteHits) {
					currentHit[0] = (int) (distB >> 16);
					currentHit[1] = vertX;
					currentHit[2] = vertY;
					currentHit[3] = 1;
					currentHit[4] = vertY - (cRow << 6);
					if (hSign < 0) {
						currentHit[4] = blockSize - currentHit[4] - 1;
					}
					currentHit[5] = cellType[cCol][cRow];
					hitCount++;
					if (hitCount < maxSpriteHits) {
						currentHit = hitBuffer[hitCount];
					}
				}
				if (cellFloor[cCol][cRow] != 0) {
					if (lightMap != null) {
						lightMap[cCol][cRow] = cellFloor[cCol][cRow];
					}
					int hArray[] = computeHit(
							true,
							horizX, horizY,
							vertX, vertY,
							cCol, cRow,
							hSign, vSign,
							distB,
							currentSlice, slices, hitDepth,
							sin, cos,
							rotX, rotZ);
					iHit = hArray[0];
					zX = hArray[1];
					vDist = hArray[2];
					slices = hArray[3];
					hitDepth = hArray[4];
					sP = hArray[5];
					if (iHit != 0) {
						break;
					}
				}
				if (vSign > 0) {
					vertY = p4 + (int) ((long) (-vertX - hSign + p3) * rotX * cos >> 31);
				} else {
					vertY = p4 - (int) ((long) (vertX + hSign - p3) * rotX * cos >> 31);
				}
				vertX += hSign;
				distB = (long) (p3 - vertX) * cos;
				if (distB < 0L) {
					distB = -distB;
				}
				if (vertX < 0 || vertX > mapWidth || vertY < 0 || vertY > mapHeight) {
					distB = 1999999999L;
				}
				lastVertical = true;
			}
		}
		if (iHit == 0) {
			// With no wall hit, the slot after the last slice gets maximal depth as an end marker.
			currentSlice[0] = Integer.MAX_VALUE;
		}
		int texture = 0;
		short shade = 0;
		if (iHit > 0) {
			texture = slices;
			// Rounds slices * projectedHalfHeight / 2^18; 131072 is half of 2^18. With slices = 4
			// and projectedHalfHeight = 65536 this gives 1. Values beyond the table clamp to its
			// last entry; negative ones keep texture = slices and shade 0.
			int zDist = (int) ((long) slices * projectedHalfHeight + 131072L >> 18);
			if (col == focusIndex2) {
				aimHeight = zDist;
			}
			if (zDist >= shadeTable.length) {
				zDist = shadeTable.length - 1;
			}
			if (zDist >= 0 && zDist < shadeTable.length) {
				texture = shadeTable[zDist];
				shade = iconData[zDist];
			}
		}
		if (renderMode == 2 && col >> 1 << 1 == col || renderMode != 2) {
			clipBottom = viewHeight * lineStride + col + 1;
			columnEnd = col - lineStride + 1;
		}
		if (col == focusIndex2) {
			centerDistance = vDist;
		}
		if (clipEnabled) {
			renderTileLayerAlt(col, sP, vDist, texture, shade, iHit, zX, wallOffset, rotZ, rotX, viewOffsetX, projectedHalfHeight);
		} else {
			renderTileLayer(col, texture, shade, iHit, zX, wallOffset, rotZ, rotX, viewOffsetX);
		}
		if (renderMode == 2 && col >> 1 << 1 == col || renderMode != 2) {
			if (clipBottom > viewHeight * lineStride + 1) {
				clipBottom = viewHeight * lineStride + col + 1;
			}
			if (columnEnd < col - lineStride + 1) {
				columnEnd = col - lineStride + 1;
			}
		}
		// Odd columns in mode 2 record no slices, so they draw sprites against the count saved by
		// the preceding even column.
		if (clipEnabled) {
			if (hasSlices) {
				lastDrawIndex = slice;
			} else {
				slice = lastDrawIndex;
			}
		}
		if (hitCount > 0) {
			drawEntities(col, hitDepth, hitCount, vx, vy, rotX, rotZ, projectedHalfHeight,
					viewOffsetX, slice, hasSlices);
		}
	}

	// Returns {angle (0..2879), distance} from entity a to entity b, or {-1, -1} when both share a position.
	private static final int[] angleBetween(int a, int b) {
		// The circle has 2880 steps, so 720 is a quarter turn; the bisection below caps theta
		// there.
		int fullAngle = 720;
		int[] targetAngle = cosTable;
		int[] ratio = {
			-1, -1
		};
		int dx = entities[1][a];
		int dz = entities[2][a];
		int dist = entities[1][b];
		int dn = entities[2][b];
		int m = (dist - dx) * (dist - dx) + (dn - dz) * (dn - dz);
		if (m < 0) {
			m = -m;
		}
		// integer square root by bisection
		int i = 0;
		// Bisection from 32768 down to 1 yields floor(sqrt(m)) up to 65535, e.g. m = 100 gives 10.
		for (int k = 0x10000; (k >>= 1) > 0;) {
			if ((i + k) * (i + k) <= m) {
				i += k;
			}
		}

		// Both entities are on the same spot; callers must check for -1.
		if (i == 0) {
			return ratio;
		}
		ratio[1] = i;
		int theta = 0;
		int k;
		if (Math.abs(dist - dx) < Math.abs(dn - dz)) {
			k = dist - dx;
			if (k < 0) {
				k = -k;
			}
			// Ratio of one axis to the distance in 1/32768 units, searched against cosTable.
			k = (k << 15) / i;
			for (int l = 1024; (l >>= 1) > 0;) {
				int a1 = theta + l;
				if (a1 > fullAngle) {
					a1 = fullAngle;
				}
				if (targetAngle[a1 + fullAngle] >= k) {
					theta += l;
				}
				if (theta > fullAngle) {
					theta = fullAngle;
				}
			}

		} else {
			k = dn - dz;
			if (k < 0) {
				k = -k;
			}
			k = (k << 15) / i;
			for (int l = 1024; (l >>= 1) > 0;) {
				int a2 = theta + l;
				if (a2 > fullAngle) {
					a2 = fullAngle;
				}
				if (targetAngle[a2] <= k) {
					theta += l;
				}
				if (theta > fullAngle) {
					theta = fullAngle;
				}
			}

		}
		// Folds the quarter-turn result into its quadrant, then wraps it into 0..2879.
		if (dn - dz >= 0 && dist - dx >= 0) {
			theta = 2880 - theta;
		} else if (dn - dz >= 0 && dist - dx <= 0) {
			theta = 1440 + theta;
		} else if (dn - dz <= 0 && dist - dx <= 0) {
			theta = 1440 - theta;
		}
		for (; theta < 0; theta += 2880) {
		}
		for (; theta >= 2880; theta -= 2880) {
		}
		ratio[0] = theta;
		return ratio;
	}

	final void waitFrame() {
		repaintPending = true;
		repaint();
		// Blocks until the pending paint has run; the short sleep yields to other threads, and an
		// interrupt is ignored.
		serviceRepaints();
		try {
			Thread.sleep(7L);
		} catch (Exception ex) {
		}

	}

	// Converts the sprites of one image group into palette-indexed pixels, sharing palettes
	// within the group and reducing colours when a palette runs full.
	private static final void buildSpritePalettes(Image image, int group) {
		boolean retried = false;
		boolean quantized = false;
		nextSprite: for (int index = 0; index < spriteCount; index++) {
			try {
				if (spriteDefs[index] != null && spriteDefs[index][2] != 0 && spriteDefs[index][3] != 0) {
					if (image != null && spriteDefs[index][9] == group) {
						int sameIndex = -1;
						// An earlier def with the same fields 0..3 and 9 and the same 0x81 flip
						// bits shares its pixels and palette.
						for (int j = 0; j < index; j++) {
							if (spriteDefs[j] != null && spriteDefs[j][0] == spriteDefs[index][0]
									&& spriteDefs[j][1] == spriteDefs[index][1]
									&& spriteDefs[j][9] == spriteDefs[index][9]
									&& spritePixels[j] != null && spritePalettes[j] != null
									&& spriteDefs[j][2] == spriteDefs[index][2]
									&& spriteDefs[j][3] == spriteDefs[index][3]
									&& (spriteDefs[j][8] & 0x81) == (spriteDefs[index][8] & 0x81)) {
								sameIndex = j;
								break;
							}
						}
						if (sameIndex > 0) {
							spritePixels[index] = spritePixels[sameIndex];
							spritePalettes[index] = spritePalettes[sameIndex];
						} else {
							int transform = 0;
							if ((spriteDefs[index][8] & 1) != 0) {
								transform = 2;
							}
							// Bit 0x80 overrides bit 1 when both are set.
							if ((spriteDefs[index][8] & 0x80) != 0) {
								transform = 1;
							}
							int[] pixels = extractPixels(image, spriteDefs[index][0], spriteDefs[index][1],
									spriteDefs[index][2], spriteDefs[index][3], transform);
							int sharedIndex = -1;
							for (int j = 0; j < index; j++) {
								if (spriteDefs[j] != null && spriteDefs[j][9] == spriteDefs[index][9]
										&& spritePalettes[j] != null) {
									sharedIndex = j;
									break;
								}
							}
							// The first pass shares the palette of the first earlier sprite in the
							// group. After a full palette it retries with a private 128-entry
							// palette.
							if (sharedIndex >= 0 && !retried) {
								spritePalettes[index] = spritePalettes[sharedIndex];
							} else {
								int owner = index;
								spritePalettes[index] = new int[128];
							}
							spritePixels[index] = new byte[pixels.length];
							byte[] indexed = spritePixels[index];
							int[] palette = spritePalettes[index];
							if (quantized || reducedColors) {
								for (int j = 0; j < pixels.length; j++) {
									// Clearing the low 3 bits per channel merges close colours,
									// e.g. 0x123456 becomes 0x103050.
									pixels[j] &= ~0x70707;
								}
							}
							int firstSlot = 1;
							for (int p = 0; p < pixels.length; p++) {
								boolean notFound = true;
								int color = pixels[p];
								// Slot 0 is only matched exactly; a zero entry in any other slot
								// counts as free.
								for (int slot = 0; slot < palette.length; slot++) {
									if (color == palette[slot]) {
										indexed[p] = (byte) slot;
										notFound = false;
										break;
									}
									if (slot > 0 && palette[slot] == 0) {
										palette[slot] = color;
										indexed[p] = (byte) slot;
										notFound = false;
										break;
									}
								}
								if (notFound && pixels[p] != 0) {
									// palette full: first retry with a private palette, then with reduced colours
									if (!retried) {
										retried = true;
										index--;
										// The continue skips the flag reset and loadStep below, so
										// the flags carry into the repeat pass and loadStep fires
										// once per sprite.
										continue nextSprite;
									}
									if (!quantized && !reducedColors) {
										quantized = true;
										index--;
										continue nextSprite;
									}
									int nearest = 0;
									// diff is the largest single-channel difference, so it never
									// exceeds 255.
									int nearestDiff = 765;
									int red = color >> 16 & 0xff;
									int green = color >> 8 & 0xff;
									int blue = color & 0xff;
									for (int slot = 1; slot < palette.length; slot++) {
										int slotRed = palette[slot] >> 16 & 0xff;
										int slotGreen = palette[slot] >> 8 & 0xff;
										int slotBlue = palette[slot] & 0xff;
										int diff = Math.abs(red - slotRed);
										int diffGreen = Math.abs(green - slotGreen);
										if (diff < diffGreen) {
											diff = diffGreen;
										}
										int diffBlue = Math.abs(blue - slotBlue);
										if (diff < diffBlue) {
											diff = diffBlue;
										}
										if (diff < nearestDiff) {
											nearest = slot;
											nearestDiff = diff;
										}
									}
									boolean useNearest = true;
									if (nearestDiff > 10) {
										// merge the two closest palette entries to free a slot
										int[] pair = closestColorPair(palette);
										// Merges only when the closest pair is nearer than this
										// colour's best match and both are distinct non-zero
										// slots.
										if (pair[0] < nearestDiff && pair[1] > 0 && pair[2] > 0 && pair[1] != pair[2]) {
											byte keep = (byte) pair[1];
											byte drop = (byte) pair[2];
											// Pixels already indexed are remapped to the kept
											// slot. Later raw pixels are recoloured so they match
											// it exactly.
											for (int q = 0; q < p && q < indexed.length; q++) {
												if (indexed[q] == drop) {
													indexed[q] = keep;
												}
											}
											for (int q = p; q < indexed.length; q++) {
												if (pixels[q] == palette[drop]) {
													pixels[q] = palette[keep];
												}
											}
											palette[drop] = color;
											indexed[p] = drop;
											useNearest = false;
										}
									}
									if (useNearest) {
										// Recolouring the rest lets them match the nearest slot
										// exactly without another search.
										for (int q = p; q < indexed.length; q++) {
											if (pixels[q] == color) {
												pixels[q] = palette[nearest];
											}
										}
										int replaced = palette[nearest];
										indexed[p] = (byte) nearest;
									}
								}
							}
							Object released = null;
						}
					}
				} else {
					spritePixels[index] = null;
					spritePalettes[index] = null;
				}
			} catch (Exception ex) {
				spritePixels[index] = null;
				spritePalettes[index] = null;
			}
			if (spriteDefs[index] != null && spriteDefs[index][9] == group) {
				Game.instance.loadStep();
			}
			retried = false;
			quantized = false;
		}
	}

	// Applies a hit to whatever occupies a cell; a non-negative source is the hitting entity,
	// a negative one is the damage itself.
	private static final void hitCell(int source, int cellX, int cellY) {
		// A non-negative source is an entity index; hits from entities whose field 0 is at most 32
		// do nothing.
		if (source >= 0) {
			if (entities[0][source] <= 32) {
				return;
			}
			try {
				entities[23][entities[23][source]] = 1;
			} catch (Exception ex) {
			}
		}
		// Unsigned occupant: 1..30 is an entity index plus one, checked before the 8..99 sprite
		// range, so sprite handling only sees 31..99. From 100 up it is a container.
		int occupant = cellFlags[cellX][cellY];
		if (occupant < 0) {
			occupant += 256;
		}
		boolean damaged = false;
		int found = -1;
		if (occupant > 0) {
			int target = occupant - 1;
			if (target >= 0 && target < 30) {
				int victim = target;
				if (source >= 0) {
					try {
						entities[23][entities[23][source]] = 0;
						if (target != playerIndex && (entities[26][target] & 0x10) != 0) {
							int[] angle = angleBetween(target, source);
							if (angle[0] >= 0) {
								// >> 3 scales 0..2879 to 0..359, e.g. 1440 becomes 180.
								entities[9][target] = angle[0] >> 3;
								refreshDirection(target);
								entities[22][target] = 7;
								// Adds 2 to 9, since abs(nextInt() % 8) is 0..7.
								entities[29][target] += 2 + Math.abs(Game.instance.random.nextInt() % 8);
							}
						}
					} catch (Exception ex) {
					}
					// The projectile's field 12 is its damage; it is zeroed after the hit, while
					// for the target the same field is what reaches 0 on death.
					damageEntity(target, entities[12][source]);
				} else {
					damageEntity(target, Math.abs(source));
				}
				damaged = true;
				if (entities[12][target] <= 0) {
					killEntity(target);
				} else {
					try {
						int type = entities[0][target];
						if (type < 0) {
							type = -type;
						}
						// Types are stored 1-based and may be negated; the row index is abs(type)
						// - 1.
						type--;
						if (entityTypes[type][21] > 0 && entityTypes[type][22] > 0
								&& entities[5][target] != entityTypes[type][17] + 1 && target != 0) {
							entities[5][target] = entityTypes[type][21];
							entities[15][target] = 0;
						}
					} catch (Exception ex) {
					}
				}
			} else if (occupant >= 8 && occupant < 100) {
				int replacement = spriteDefs[occupant - 8][7];
				if (replacement < 0) {
					replacement += 256;
				}
				cellFlags[cellX][cellY] = 0;
				// Replacement 0 just empties the cell. 16 and up places a sprite, in tileTypes
				// when flag 0x40 is set. Below 16 it spawns effect replacement + 1 at the cell
				// centre.
				if (replacement != 0) {
					if (replacement >= 16) {
						if ((spriteDefs[replacement][8] & 0x40) == 0) {
							cellFlags[cellX][cellY] = (byte) (replacement + 8);
						} else if (tileTypes != null) {
							tileTypes[cellX][cellY] = (byte) (replacement + 8);
						}
						if (occupant - 8 == 48 || occupant - 8 == 49) {
							byte height = 0;
							if (clipEnabled && heightMap != null) {
								height = heightMap[cellX][cellY];
							}
							spawnEffect(9, cellX * 64 + 32, cellY * 64 + 32, 0, height);
						}
					} else {
						byte height = 0;
						if (clipEnabled && heightMap != null) {
							height = heightMap[cellX][cellY];
						}
						spawnEffect(replacement + 1, cellX * 64 + 32, cellY * 64 + 32, 0, height);
					}
				}
			} else if (occupant >= 100) {
				boolean empty = true;
				// Slot 0 is not counted when deciding whether a container is empty.
				for (int slot = 1; slot < containerSize; slot++) {
					if (containerContents[occupant - 100][slot] != 0) {
						empty = false;
					}
				}
				if (empty) {
					cellFlags[cellX][cellY] = 0;
					byte height = 0;
					if (clipEnabled && heightMap != null) {
						height = heightMap[cellX][cellY];
					}
					spawnEffect(10, cellX * 64 + 32, cellY * 64 + 32, 0, height);
					// roll is 0..2, and 2 becomes -23, so the drop is sprite 78, 79 or 55.
					int roll = Math.abs(Game.instance.random.nextInt() % 3);
					if (roll > 1) {
						roll = -23;
					}
					roll += 78;
					int drop = roll;
					// The drop chance falls by 10 per difficulty level, e.g. 50 - 20 = 30 at
					// difficulty 2.
					if (Game.instance.randomPercent() < 50 - difficulty * 10) {
						if ((spriteDefs[drop][8] & 0x40) == 0) {
							cellFlags[cellX][cellY] = (byte) (drop + 8);
						} else if (tileTypes != null) {
							tileTypes[cellX][cellY] = (byte) (drop + 8);
						}
					}
				}
			}
		}
		// The projectile is always consumed; damaged tells whether anything took the hit.
		if (source >= 0) {
			entities[12][source] = 0;
			removeProjectile(source, damaged);
		}
	}

	/**
	 * Covers a (2 * radius + 1)-cell square clipped to the map. The centre cell is marked but not
	 * damaged. damage must be non-zero, since -0 is 0 and hitCell would read it as entity 0.
	 */
	private final void hitArea(int entity, int damage, int radius, boolean mark) {
		int centerX = entities[1][entity] >> 6;
		int centerY = entities[2][entity] >> 6;
		int range = radius;
		for (int y = centerY - range; y <= centerY + range; y++) {
			for (int x = centerX - range; x <= centerX + range; x++) {
				if (x >= 0 && x <= mapMaxCol && y >= 0 && y <= mapMaxRow) {
					if (mark) {
						markCell(x, y);
					}
					if (x != centerX || y != centerY) {
						hitCell(-Math.abs(damage), x, y);
					}
				}
			}
		}
	}

	private final void explode(int entity) {
		int radius = 1;
		int damage = 12;
		// For field 9 of 100 or more, cells within radius 1 take 24 + 12 + 12 = 48 over the three
		// passes.
		if (entities[9][entity] >= 100) {
			hitArea(entity, damage * 2, 3, false);
			hitArea(entity, damage, 2, true);
		}
		hitArea(entity, damage, radius, false);
	}

	private final void resetTransition() {
		// Only resets after 777 ms since lastTick and once loadIndex reaches 3; failures while
		// resetting are ignored.
		if (loaded && (System.currentTimeMillis() > lastTick + 777L && loadIndex >= 3)) {
			firstLine = 0;
			messages = null;
			loaded = false;
			try {
				resetLastFrame((Graphics) null);
				resetCachedState(null);
			} catch (Exception ex) {
			}
		}
	}

}
