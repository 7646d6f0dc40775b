import com.nokia.mid.ui.FullCanvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class GameCanvas extends FullCanvas implements Runnable {
	int screenWidth = 240;
	/** Fixed-point reciprocals of the cosTable entries. */
	static int[] sinTable;
	static boolean cacheEnabled = true;
	/** Per-distance column offset rows used by the renderer. */
	static short[][] patternTable;
	boolean isPause;
	static int[] colorCache;
	/** Piece table parsed from "cc3", one column per piece. */
	static short[][] adjacentTiles;
	/** Rows parsed from "cu3". */
	static short[][] spriteInfo;
	/** Cell values at or above this mark a solid cell. */
	static int solidLimit;
	static boolean hasPhase;
	Font font3d;
	static int[][] projectedSizes;
	static int cameraHeight;
	static int baseRow;
	static int scaleShift;
	Image backImage;
	static boolean sharedFrame;
	static int brightness;
	static int itemCount;
	static int levelCount;
	int autoScrollDirection;
	static int groupHeight;
	int frameIndex;
	int frameLimit;
	int barHeight;
	int score2;
	static short[] shadeTable;
	static short[] iconData;
	static int tableSize;
	static byte[][] topTiles;
	static byte[][] blockMap;
	static byte[][] cellBase;
	static byte[][] bottomTiles;
	static int[][] edgeGroupsA;
	static byte[][] heightMap;
	static int[][] animTable;
	static byte[][] cellFlags;
	static byte[][] tileTypes;
	/** Rows parsed from "mua". */
	static short[][] itemDefs;
	/** Rows parsed from "cw3". */
	static short[][] columnTable;
	private static Image[] images;
	static int defaultCell;
	static int defaultPalette;
	long lastTime;
	long endTime;
	static int viewHeight;
	/** Last viewport height used to build the lookup tables. */
	static int lastViewHeight;
	static int lineStride;
	static int[] pixels;
	/** Sine-derived table expanded to all four quadrants. */
	static int[] cosTable;
	static boolean sinLoaded;
	static boolean dupCheck = false;
	/** Marks which pieces are referenced by the current map. */
	static boolean[] visibleFlags;
	int actionIndex;
	int actionFrame;
	boolean actionPending;
	/** Masked pixel data of each piece. */
	static int[][] palettes;
	/** Per-scanline depth map. */
	static int[] depthTable;
	int[][] cellValues;
	static int lightRadius;
	static byte[][] paletteData;
	int barWidth;
	int progressBlips;
	int barOffset;
	static int maxX;
	int barX2;
	static int maxY;

	private final static int MAX_FAR_CLIP = 32767;
	private final static int TILE_SIZE = 450;
	private final static int DISTANCE = 480;
	private final static int view3dSize = 64;
	/** Number of entries in the packed "sin" resource plus one. */
	private final static int maxslice = 721;

	/**
	 * Cut a region out of an image and return its pixels with a transparency
	 * mask. The region is drawn once over black and once over white; pixels
	 * that stay near black on the first and near white on the second are
	 * transparent, all others are made opaque.
	 *
	 * @param src source image
	 * @param srcX left of the region
	 * @param srcY top of the region
	 * @param dstW region width
	 * @param dstH region height
	 * @param n 2 mirrors the pixels horizontally, 1 flips them vertically,
	 *	anything else keeps them as they are
	 */
	static final int[] rotateSpriteMask(Image src, int srcX, int srcY,
			int dstW, int dstH, int n) {
		int w = dstW, h = dstH;
		Image blackCopy = Image.createImage(w, h);
		Image whiteCopy = Image.createImage(w, h);
		Graphics g = blackCopy.getGraphics();
		g.setColor(0);
		g.fillRect(0, 0, w, h);
		g.drawImage(src, -srcX, -srcY, Graphics.TOP | Graphics.LEFT);
		Graphics g3 = whiteCopy.getGraphics();
		g3.setColor(0xFFFFFF);
		g3.fillRect(0, 0, w, h);
		g3.drawImage(src, -srcX, -srcY, Graphics.TOP | Graphics.LEFT);

		int[] data = new int[w * h];
		blackCopy.getRGB(data, 0, w, 0, 0, w, h);
		int[] data2 = new int[w * h];
		whiteCopy.getRGB(data2, 0, w, 0, 0, w, h);

		for (int i = 0; i < data.length; i++) {
			// The alpha byte is dropped so that only RGB is compared.
			int b = data[i] & 16777215;
			int near = data2[i] & 16777215;
			boolean dark = b <= 0x202020;
			boolean light = near >= 0xDFDFDF;
			if (dark && light) {

				data[i] = 0;
			} else {

				data[i] |= 0xFF000000;
			}
		}

		int[] rgb = data;
		if (n == 2) {

			rgb = new int[rgb.length];
			for (int r = 0; r < h; r++) {
				// Column c goes to column w - 1 - c: column 0 lands at the right edge.
				for (int c = 0, dx3 = w - 1; c < w; c++, dx3--) {
					rgb[r * w + dx3] = data[r * w + c];
				}
			}
		} else if (n == 1) {

			rgb = new int[rgb.length];
			for (int r = 0, dx1 = h - 1; r < h; r++, dx1--) {
				for (int c = 0; c < w; c++) {
					rgb[dx1 * w + c] = data[r * w + c];
				}
			}
		}

		return rgb;
	}

	/**
	 * Build the 3D rendering lookup tables for the current viewport. Does
	 * nothing when the (even-rounded) viewport height has not changed.
	 */
	private static final void initLookupTables() {
		// Both sizes are rounded down to even, so 241 becomes 240.
		lineStride = (lineStride >> 1) << 1;
		viewHeight = (viewHeight >> 1) << 1;
		if (viewHeight == lastViewHeight)
			return;
		// Since - binds tighter than >>, this is (screenHeight - viewHeight) >> 1, which centres
		// the view vertically: 320 and 240 give 40.
		MainView.instance.viewTop = MainView.instance.screenHeight - viewHeight >> 1;
		lastViewHeight = viewHeight;

		int nr = viewHeight >> 1;

		lightRadius = 3;

		// Rounded DISTANCE / lineStride, at least 1.
		lightRadius = (DISTANCE + lineStride / 2 - 2) / lineStride;
		if (lightRadius < 1)
			lightRadius = 1;

		brightness = lightRadius * 3;

		// 450 / 3 = 150, so scaledRange below is 64 * 150 = 9600.
		int range = TILE_SIZE / lightRadius;

		groupHeight = range;

		int scaledRange = (view3dSize * range);
		int farRange = (view3dSize * projectedSizes.length);

		shadeTable = new short[farRange];
		iconData = new short[farRange];
		tableSize = shadeTable.length;
		int fov = viewHeight;
		if (fov < lineStride)
			fov = lineStride;
		// viewHeight 240 gives 482 after the + 2, and that also becomes the cutoff.
		int maxfog = fov * 2;
		if (maxfog < 256)
			maxfog = 256;
		maxfog += 2;
		int cutoff = MAX_FAR_CLIP;
		if (cutoff > maxfog)
			cutoff = maxfog;
		// Rounded scaledRange / y, clamped, for every distance y.
		for (int y = 1; y < shadeTable.length; y++) {
			// For y = 100 and scaledRange 9600: (9600 + 50) / 100 = 96.
			int m = (scaledRange + (y >> 1)) / y;
			if (m > cutoff)
				m = cutoff;
			shadeTable[y] = (short) m;
			// Same division with scaledRange scaled up by 2^scaleShift. It is clamped to 32767 so
			// the short cast keeps its value.
			m = ((scaledRange << scaleShift) + (y >> 1))
					/ y;
			if (m > MAX_FAR_CLIP)
				m = MAX_FAR_CLIP;
			iconData[y] = (short) m;
		}
		// Distance 0 would divide by zero, so it gets the largest value instead.
		shadeTable[0] = MAX_FAR_CLIP;

		// Row y holds x * 32 / y * 32 for each column x.
		patternTable = new short[maxfog + 1][];
		for (int y = 0; y < patternTable.length; y++) {
			// Row y has y + 3 entries. Row 0 stays all zero because of the y != 0 test. For x = 5
			// and y = 10: 5 * 32 / 10 = 16, times 32 gives 512.
			patternTable[y] = new short[y + 3];
			for (int x = 0; x < patternTable[y].length; x++) {
				if (y != 0 && x < patternTable[y].length)
					patternTable[y][x] = (short) (x * 32 / y * 32);
			}
		}

		depthTable = new int[fov + 32];

		// Fill the depth map outwards from the middle scanline, from the
		// farthest distance to the nearest.
		int hiIdx = nr, loIdx = nr;

		// Rows that the loop below never reaches keep this far marker.
		for (int y = 0; y < viewHeight; y++)
			depthTable[y] = 0x3FFFFFFF;

		for (int y = shadeTable.length - 1; y >= 0; y--) {
			int edge = nr + (iconData[y] >> scaleShift);

			while (hiIdx <= edge) {

				// hiIdx can pass the end of the table and loIdx can drop below 0; those writes are
				// skipped, but both indexes keep moving.
				if (hiIdx < depthTable.length)
					depthTable[hiIdx] = y;
				if (loIdx >= 0)
					depthTable[loIdx] = y;
				// h2 sets the next edge, so a larger cameraHeight * shadeTable[y] moves the loop
				// on to the next distance sooner. Rows nearest the middle get the farthest
				// distances, because y counts down.
				int h2 = (cameraHeight * shadeTable[y])
						>> scaleShift;
				edge = hiIdx - h2;
				hiIdx++;
				loIdx--;
			}
		}

		colorCache = new int[view3dSize];
		for (int s = 0; s < colorCache.length; s++)
			colorCache[s] = (s * 32) >> 6;

		// Release the old pixel buffer before allocating the new one.
		try {
			pixels = null;
			// If the sleep is interrupted, the allocation is skipped and pixels stays null.
			Thread.sleep(33);
			pixels = new int[lineStride * viewHeight];
		} catch (Exception e) {
		}

	}

	/**
	 * Parse the "cc3" resource into adjacentTiles[10][levelCount + 2]: each
	 * 10-byte record is one piece. Fields 0..3 and 8 are read unsigned;
	 * fields 0..3 are then scaled by 32 / 48.
	 */
	private static final void loadCc3Table() {
		if (adjacentTiles != null)
			return;
		byte[] b = ResourceLoader.instance.readResource("cc3", -1);

		// Trailing bytes that do not fill a whole 10-byte record are ignored.
		levelCount = b.length / 10;
		// The two extra columns beyond levelCount stay zero.
		adjacentTiles = new short[10][levelCount + 2];
		int pos = 0;
		for (int col = 0; col < levelCount; col++) {
			for (int row = 0; row < 10; row++) {
				adjacentTiles[row][col] = b[pos];
				pos++;
			}
			for (int k = 0; k < 4; k++) {
				if (adjacentTiles[k][col] < 0)
					adjacentTiles[k][col] += 256;

				// Dividing before multiplying drops the remainder: 96 and 100 both become 64.
				adjacentTiles[k][col] = (short) ((adjacentTiles[k][col] / 48) * 32);

			}

			if (adjacentTiles[8][col] < 0)
				adjacentTiles[8][col] += 256;

		}
	}

	/**
	 * Parse the "cu3" resource into spriteInfo[nItems][10]. Fields 0..5 and
	 * 8 are read unsigned.
	 */
	private static final void loadCu3Table() {
		if (spriteInfo != null)
			return;
		byte[] b = ResourceLoader.instance.readResource("cu3", -1);
		int nItems = b.length / 10;
		spriteInfo = new short[nItems][10];
		itemCount = spriteInfo.length;
		int pos = 0;

		boolean loweredPiece = false;
		for (int p = 0; p < nItems; p++) {
			for (int i = 0; i < 10; i++) {
				spriteInfo[p][i] = b[pos];
				if (b[pos] != 0)
					loweredPiece = true;
				pos++;
			}
			// Convert signed to unsigned indices.
			for (int i = 0; i < 6; i++) {
				if (spriteInfo[p][i] < 0)
					spriteInfo[p][i] += 256;
			}

			if (spriteInfo[p][8] < 0)
				spriteInfo[p][8] += 256;

		}

	}

	/**
	 * Parse "cw3" into columnTable[256][cameraHeight + 2]. The resource holds
	 * records of baseRow + 2 bytes; each record becomes one row, with its
	 * first cameraHeight entries stored in reverse order and the rest copied
	 * after them.
	 */
	private static final void loadCw3Table() {
		if (columnTable != null)
			return;
		byte[] b = ResourceLoader.instance.readResource("cw3", -1);
		int nLev = baseRow + 2;
		int rows = b.length / nLev;
		short[][] raw = new short[nLev][rows + 2];
		int pos = 0;
		for (int k = 0; k < rows; k++) {
			for (int r = 0; r < nLev; r++) {
				raw[r][k] = b[pos];
				pos++;
			}
		}
		columnTable = new short[256][cameraHeight + 2];
		// At most 256 rows are filled, whatever the resource size.
		for (int r = 0; r < columnTable.length && r < rows; r++) { // rows beyond 'rows' stay zero
			for (int k = cameraHeight; k < nLev; k++)
				columnTable[r][k] = raw[k][r];
			for (int k = 0; k < cameraHeight; k++)
				columnTable[r][cameraHeight - 1 - k] = raw[k][r];
			if (columnTable[r][cameraHeight + 1] < 0)
				columnTable[r][cameraHeight + 1] += 256;
			for (int k = 0; k < cameraHeight; k++) {
				if (columnTable[r][k] < 0)
					columnTable[r][k] += 256;
			}
		}
	}

	/**
	 * Load the overlay images /o0.png../o7.png. Images 2 and 6 are copied onto
	 * a black background; images 1 and 4 also get a mirrored copy at index + 8.
	 */
	private static final void loadOverlayImages() {
		// This runs on every call, even when the images are already loaded.
		loadCiTable();
		if (images != null)
			return;

		// There are 16 slots so the mirrored copies at k + 8 fit.
		images = new Image[16];

		for (int k = 0; k < 8; k++) {
			try {
				Image image = ResourceLoader.loadImage("/o" + k + ".png");

				if ((k == 2) || (k == 6)) {
					images[k] = Image.createImage(image.getWidth(), image
							.getHeight());
					Graphics g = images[k].getGraphics();
					g.setColor(0);
					g.fillRect(0, 0, image.getWidth(), image.getHeight());

					g.drawImage(image, 0, 0, Graphics.TOP | Graphics.LEFT);
					image = null;
				} else {
					images[k] = image;
					if ((k == 1) || (k == 4)) {


						images[k + 8] = makeMaskedImage(image, 0, 0, image.getWidth(), image
								.getHeight(), 2); 
						
					}

				}
			} catch (Exception e) {
			}

		}
	}

	/**
	 * Reset the progress bar layout and the loading counters.
	 */
	private final void resetLayout() {
		int initialOffset = 10;
		barHeight = 2;
		// position bar progress
		barX2 = screenWidth >> 4;
		barWidth = screenWidth - (barX2 * 2);
		if (backImage != null) {
			// A 100-pixel-wide backImage gives barX2 = 46 and barWidth 240 - 92 = 148, which the
			// centring below keeps at 46.
			barX2 = (backImage.getWidth() >> 1);
			barHeight = backImage.getHeight() - score2;
			barX2 -= 4;
			barWidth = screenWidth - (barX2 * 2);
		}

		// horizontal centering.
		barX2 = (screenWidth - barWidth) / 2;
		barOffset = -initialOffset;
		progressBlips = 0;
		frameIndex = 0;

		frameIndex = 0;
		// Number of loading steps still to come.
		int t = 0;
		// Each table still to load adds one progress step per entry.
		if (palettes == null) t += levelCount;
		if (paletteData == null) t += itemCount;

		frameLimit = t;
		actionPending = true;
	}

	/**
	 * Walk the map and record every solid cell that has no piece yet in a
	 * free slot of edgeGroupsA: [1] and [2] hold its column and row, [3] and
	 * [4] the first orthogonal neighbour of the same kind (or -1).
	 */
	private static final void buildEdgeGroups() {
		// Reset membership.
		for (int i = 0; i < edgeGroupsA.length; i++)
			edgeGroupsA[i] = null;
		// scan order: left→right, top→bottom.
		for (int r = 0; r <= maxY; r++) {
			for (int c = 0; c <= maxX; c++) {
				int bt = blockMap[c][r];
				if (bt < 0)
					bt += 256;
				int b2 = cellBase[c][r];
				if (b2 < 0)
					b2 += 256;
				// A cell counts as solid if either layer reaches solidLimit.
				if (bt < solidLimit && b2 < solidLimit)
					continue;
				if (findPieceAt(c, r)[0] >= 0)
					continue;

				// Find free slot.
				int slot = -1;
				for (int s = 0; s < edgeGroupsA.length; s++) {
					if (edgeGroupsA[s] == null) {
						slot = s;
						break;
					}
				}
				// When every slot is taken, the cell gets no group.
				if (slot < 0)
					continue;
				edgeGroupsA[slot] = new int[9];
				int partnerC = -1, partnerR = -1;
				// Only the four orthogonal neighbours are tried, in the order up, left, right,
				// down, and the first match wins.
				search: for (int dr2 = -1; dr2 <= 1; dr2++)
					for (int dc2 = -1; dc2 <= 1; dc2++)
						if ((dc2 != 0 || dr2 != 0)
								&& (dc2 == 0 || dr2 == 0)) {
							int cc = c + dc2, rr = r + dr2;
							if (cc < 0 || cc > maxX || rr < 0
									|| rr > maxY)
								continue;
							int nb = blockMap[cc][rr];
							if (nb < 0)
								nb += 256;
							int nb2 = cellBase[cc][rr];
							if (nb2 < 0)
								nb2 += 256;
							if (nb < solidLimit && nb2 < solidLimit)
								continue;
							if (findPieceAt(cc, rr)[0] >= 0)
								continue;
							partnerC = cc;
							partnerR = rr;
							break search;
						}
				edgeGroupsA[slot][1] = c;
				edgeGroupsA[slot][2] = r;
				edgeGroupsA[slot][3] = partnerC;
				edgeGroupsA[slot][4] = partnerR;
			}
		}
		advanceMovers(true);
	}

	/**
	 * Walk the map and record every cliff cell without an entry in a free
	 * slot of animTable: [1] and [2] hold its column and row, [3] and [4] the
	 * last orthogonal neighbour of the same height value (or -1), [8] and [9]
	 * the lowest and highest tile height of the cell and its orthogonal
	 * neighbours.
	 */
	private static final void buildColourGroups() {
		for (int i = 0; i < animTable.length; i++)
			animTable[i] = null;
		if (heightMap == null)
			return;
		// scan order: left→right, top→bottom.
		for (int r = 0; r <= maxY; r++) {
			for (int c = 0; c <= maxX; c++) {
				if (!isCliff(c, r))
					continue;
				if (findEntry(c, r)[0] >= 0)
					continue;
				// Find free slot.
				int slot = -1;
				for (int s = 0; s < animTable.length; s++) {
					if (animTable[s] == null) {
						slot = s;
						break;
					}
				}
				if (slot < 0)
					continue;
				animTable[slot] = new int[12];

				// These starting extremes are replaced by the first real height.
				int h2 = 127, hl2 = -127;
				int partnerC = -1, partnerR = -1;
				// The centre cell also runs through this loop. It counts towards the height range
				// but can never be its own partner.
				for (int dr2 = -1; dr2 <= 1; dr2++)
					for (int dc2 = -1; dc2 <= 1; dc2++) {
						if (dc2 != 0 && dr2 != 0)
							continue;
						int cc2 = c + dc2, rr2 = r + dr2;
						if (cc2 < 0 || cc2 > maxX || rr2 < 0
								|| rr2 > maxY)
							continue;
						// No break here, so the last match wins: down beats right, left and up.
						if ((dc2 != 0 || dr2 != 0)
								&& isCliff(cc2, rr2)
								&& heightMap[cc2][rr2] == heightMap[c][r]
								&& findEntry(cc2, rr2)[0] < 0) {
							partnerC = cc2;
							partnerR = rr2;
						}
						if (adjustTileHeight(cc2, rr2) < h2)
							h2 = adjustTileHeight(cc2, rr2);
						if (adjustTileHeight(cc2, rr2) > hl2)
							hl2 = adjustTileHeight(cc2, rr2);
					}
				animTable[slot][1] = c;
				animTable[slot][2] = r;
				animTable[slot][3] = partnerC;
				animTable[slot][4] = partnerR;
				animTable[slot][8] = h2;
				animTable[slot][9] = hl2;
			}
		}
		advanceAnimations(true);
	}

	/**
	 * Parse the "mua" resource into itemDefs[n][28]; fields 0 and 26 are read
	 * unsigned. Rows other than row 8 whose "u" resource is missing take over
	 * field 0 and fields 7..24 from the first row whose resource exists.
	 */
	private static final void loadMuaTable() {
		if (itemDefs != null)
			return;
		int ic3W = 28;
		byte[] b = ResourceLoader.instance.readResource("mua", -1);
		// With no resource, itemDefs stays null and the next call tries again.
		if (b == null || b.length <= 0)
			return;
		int nTiles = b.length / ic3W;
		itemDefs = new short[nTiles][ic3W];
		int pos = 0;
		for (int i = 0; i < nTiles; i++) {
			for (int j = 0; j < ic3W; j++) {
				itemDefs[i][j] = b[pos];
				pos++;
			}
			if (itemDefs[i][0] < 0)
				itemDefs[i][0] += 256;
			if (itemDefs[i][26] < 0)
				itemDefs[i][26] += 256;
		}
		// spriteInfo must already be loaded, or the row fix-up below is skipped.
		if (spriteInfo == null)
			return;
		int ref = -1;
		for (int i = 0; i < nTiles; i++) {
			// Field 0 being 0 means the row has no sprite, and row 8 is never used as the source
			// row or changed.
			if (itemDefs[i][0] > 0 && spriteInfo[itemDefs[i][0]] != null
					&& ResourceLoader.instance.getResourceSize("u"
							+ spriteInfo[itemDefs[i][0]][9]) > 0
					&& i != 8) {
				ref = i;
				break;
			}
		}
		if (ref < 0)
			return;
		for (int i = 0; i < nTiles; i++) {
			if (itemDefs[i][0] > 0
					&& spriteInfo[itemDefs[i][0]] != null
					&& ResourceLoader.instance.getResourceSize("u"
							+ spriteInfo[itemDefs[i][0]][9]) <= 0
					&& i != 8) {
				// Only field 0 and fields 7..24 are copied; fields 1..6 and 25..27 keep their own
				// values.
				itemDefs[i][0] = itemDefs[ref][0];
				for (int s = 7; s < 25; s++)
					itemDefs[i][s] = itemDefs[ref][s];
			}
		}
	}

	/**
	 * Load the level images /l0../l9 (png, else jpg) and cut the masked
	 * pixel data of every visible piece out of the image it refers to.
	 */
	private static final void loadLevelImages() {
		loadCc3Table();
		if (palettes != null)
			return;
		palettes = new int[levelCount][];

		Image bg = null;

		for (int i = 0; i < 10; i++) {
			try {
				bg = null;
				Thread.sleep(33);
				bg = ResourceLoader.loadImage("/l" + i
						+ ".png");
			} catch (Exception e) {
			}
			// If the png is missing, the jpg of the same number is tried.
			if (bg == null) {
				try {
					bg = ResourceLoader.loadImage("/l" + i
							+ ".jpg");
				} catch (Exception e) {
				}
			}
			for (int u = 0; u < levelCount; u++) {
				// Pieces with zero size or not used by the map stay empty.
				if (adjacentTiles[2][u] == 0 || adjacentTiles[3][u] == 0
						|| visibleFlags != null && !visibleFlags[u]) {
					palettes[u] = null;
				} else {
					if (bg != null && adjacentTiles[9][u] == i) {
						// Optionally share the pixel data of an earlier piece
						// cut from the same position of the same image.
						int share = -1;
						if (dupCheck) {
						for (int j = 0; j < u; j++) {
							if (adjacentTiles[0][j] == adjacentTiles[0][u]
									&& adjacentTiles[1][j] == adjacentTiles[1][u]
									&& adjacentTiles[9][j] == adjacentTiles[9][u]
									&& palettes[j] != null)
							{ share = j; break; }
						}
						}
						// The two pieces then hold the same array, so any later change to one
						// shows in the other.
						if (share >= 0)
							palettes[u] = palettes[share];
						else {
							int bgimg = 0;
							// Fields 2 and 3 are unsigned and non-zero by this point, so the cut
							// region is always 32 by 32.
							if (adjacentTiles[2][u] > 0
									&& adjacentTiles[3][u] > 0)
								bgimg = 32;

							palettes[u] = rotateSpriteMask(
									bg, adjacentTiles[0][u],
									adjacentTiles[1][u], bgimg,
									bgimg, 0);
							adjustPaletteBrightness(u, adjacentTiles[5][u],
									adjacentTiles[6][u], adjacentTiles[7][u]);
						}
					}
				}
				// Counts once for each piece whose image index is i, whether or not pixels were
				// cut, so that resetLayout's frameLimit of levelCount is reached when field 9 lies
				// in 0..9.
				if (adjacentTiles[9][u] == i)
					MainView.instance.advanceProgress();
			}
		}

	}

	/**
	 * Build cosTable[2880] from the packed "sin" resource by quadrant
	 * symmetry, and sinTable[2880] holding the rounded 2^31 / cosTable[k]
	 * (524288 where the entry is zero), clamped to the int range.
	 */
	private static final void loadSinTable() {
		if (sinLoaded)
			return;
		// Set before reading, so a later call returns at once even if this load throws part-way.
		sinLoaded = true;

		// 720 big-endian 16-bit values, followed by one implicit 65536.
		byte[] b = ResourceLoader.instance.readResource("sin", -1);
		int[] t0 = new int[maxslice];
		int pos = 0;
		for (int k = 0; k < maxslice - 1; k++) {
			t0[k] = (toUnsigned(b[pos]) << 8)
					+ toUnsigned(b[pos + 1]);
			pos += 2;
		}
		t0[maxslice - 1] = (1) << 16;

		// Halve every value, rounding away from zero.
		int nr = 1;
		// Precedence makes this 1 << (nr - 1), which is 1, so 65536 becomes 32768 and 3 becomes 2.
		int rnd = 1 << nr - 1;
		for (int i = 0; i < t0.length; i++) {
			if (t0[i] >= 0)
				t0[i] = (t0[i] + rnd);
			else
				t0[i] = (t0[i] - rnd);
			t0[i] = t0[i] >> nr;
		}

		cosTable = new int[4 * (maxslice - 1)];
		sinTable = new int[4 * (maxslice - 1)];

		int sign = 1;
		int c1 = 0;
		// First quadrant: table read forwards.
		for (int i = 0; i < maxslice - 1; i++) {
			cosTable[i] = t0[c1];
			c1 += 1 * sign;
		}
		// Second quadrant: table read backwards.
		int n = Integer.MAX_VALUE;
		// c1 starts at 720 here, so index 720 holds the peak t0[720] = 32768 and the run falls
		// back to t0[1]; the third quadrant starts again at t0[0], and index 2160 holds -32768.
		for (int i = maxslice - 1; i < 2 * (maxslice - 1); i++) {
			cosTable[i] = t0[c1];
			c1 -= 1 * sign;
		}
		// Third and fourth quadrants: the same, negated.
		for (int i = 2 * maxslice - 2; i < 3 * (maxslice - 1); i++) {
			cosTable[i] = -t0[c1];
			c1 += 1 * sign;
		}
		for (int i = 3 * maxslice - 3; i < 4 * (maxslice - 1); i++) {
			cosTable[i] = -t0[c1];
			c1 -= 1 * sign;
		}
		for (int i = 0; i < cosTable.length; i++) {
			// Rounded 2^31 / value, computed in long so 2^31 itself fits: 32768 gives 65536, and 3
			// gives 715827883; a value of 1 gives 2^31, which the clamp below cuts to
			// Integer.MAX_VALUE.
			long tmp = (cosTable[i] == 0) ? 524288L
					: (2147483648L + (Math.abs(cosTable[i]) >> 1))
							/ (long) cosTable[i];
			if (tmp > n)
				tmp = n;
			if (tmp < -n)
				tmp = -n;
			sinTable[i] = (int) tmp;
		}

	}

	/**
	 * Mark in visibleFlags every piece the current map refers to, so that
	 * only those are loaded. Left null when caching is on or the tables are
	 * missing.
	 */
	private static final void computeVisibleFlags() {
		visibleFlags = null;
		// cacheEnabled starts true, so the flags are usually null, and loadLevelImages then treats
		// every piece as used.
		if (cacheEnabled || columnTable == null || blockMap == null)
			return;
		visibleFlags = new boolean[levelCount];
		for (int r = 0; r <= maxY; r++) {
			for (int c = 0; c <= maxX; c++) {
				for (int passes = 0; passes < 2; passes++) {
					int idx = passes == 0 ? toUnsigned(blockMap[c][r])
							: toUnsigned(cellBase[c][r]);
					// Values at or above solidLimit fold back: solidLimit + 5 gives 5. Zero means
					// no piece.
					if (idx >= solidLimit)
						idx -= solidLimit;
					if (idx == 0)
						continue;
					for (int k = 0; k < cameraHeight; k++)
						visibleFlags[columnTable[idx][k]] = true;
				}
				if (topTiles != null) {
					visibleFlags[toUnsigned(topTiles[c][r])] = true;

					// A piece's field 8 names a second piece that is marked along with it.
					visibleFlags[adjacentTiles[8][toUnsigned(topTiles[c][r])]] = true;
				}

				if (bottomTiles != null) {
					visibleFlags[toUnsigned(bottomTiles[c][r])] = true;
					visibleFlags[adjacentTiles[8][toUnsigned(bottomTiles[c][r])]] = true;
				}

				// Values from 100 up refer to a columnTable row.
				if (toUnsigned(cellFlags[c][r]) >= 100) {
					for (int k = 0; k < cameraHeight; k++) {
						visibleFlags[columnTable[toUnsigned(cellFlags[c][r]) - 100][k]] = true;
						visibleFlags[adjacentTiles[8][columnTable[toUnsigned(cellFlags[c][r]) - 100][k]]] = true;
					}
				}
				if (tileTypes != null && toUnsigned(tileTypes[c][r]) >= 100) {
					for (int k = 0; k < cameraHeight; k++) {
						visibleFlags[columnTable[toUnsigned(tileTypes[c][r]) - 100][k]] = true;
						visibleFlags[adjacentTiles[8][columnTable[toUnsigned(tileTypes[c][r]) - 100][k]]] = true;
					}
				}
			}
		}

		visibleFlags[defaultCell] = true;
		visibleFlags[adjacentTiles[8][defaultCell]] = true;
		visibleFlags[defaultPalette] = true;
		visibleFlags[adjacentTiles[8][defaultPalette]] = true;
		// Pieces 20 and 24 are always loaded together.
		if (visibleFlags[20] || visibleFlags[24]) {
			visibleFlags[20] = true;
			visibleFlags[24] = true;
		}
	}

	/**
	 * Parse the "tlkm" resource into cellValues[3][n]: the bytes are stored
	 * as n records of 3 unsigned values.
	 */
	private final void loadTlkmTable() {
		if (cellValues != null)
			return;
		String name = "tlkm";
		// Trailing bytes beyond whole 3-byte records are dropped.
		int asked = ResourceLoader.instance.getResourceSize(name) / 3;
		if (asked < 1)
			return;
		cellValues = new int[3][asked];
		byte[] b = ResourceLoader.instance.readResource(name, cellValues[0].length
				* cellValues.length);
		int pos = 0;
		for (int mlc = 0; mlc < cellValues[0].length; mlc++) {
			for (int lineIdx = 0; lineIdx < cellValues.length; lineIdx++) {
				// Bytes a b c d e f give cellValues[0] = {a, d}, [1] = {b, e} and [2] = {c, f}.
				cellValues[lineIdx][mlc] = toUnsigned(b[pos]);
				pos++;
			}
		}
	}
}
