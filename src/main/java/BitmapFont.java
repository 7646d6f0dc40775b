/*
 * Draws text from a single glyph atlas image, using per-glyph metrics read from a resource as six
 * bytes per glyph. The constructor loads the default metrics and atlas, and the factory methods
 * then replace the font id or variant and reload one or both. drawString, drawStringAligned and
 * drawChars first get an anchor offset from alignOffsets, which measures the text through
 * charAdvance. They then call drawChar for each character and advance the pen by its return value.
 * drawChar narrows the clip to one glyph, draws the whole atlas shifted under it, and restores the
 * clip.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class BitmapFont {
	/**
	 * The anchor values are bit flags combined with |. alignOffsets tests only BOTTOM, VCENTER,
	 * RIGHT and HCENTER, so TOP, BASELINE and every zero-valued flag leave the position as given.
	 */
	public static final int ANCHOR_BOTTOM = 32;
	public static final int ANCHOR_BASELINE = 64;
	public static final int ANCHOR_LEFT = 0;
	public static final int ANCHOR_TOP = 16;
	public static final int ANCHOR_DEFAULT = 0;
	public static final int ANCHOR_RIGHT = 8;
	public static final int ANCHOR_HCENTER = 1;
	public static final int ANCHOR_VCENTER = 2;
	public static final int ANCHOR_NONE = 0;
	public static final int ANCHOR_ZERO = 0;
	short[][] metrics;  // [0]=atlasX, [1]=atlasY, [2]=width, [3]=height, [4]=offsetX, [5]=offsetY
	Image atlas;
	int letterSpacing;
	int ascent;
	/**
	 * glyphIndex sends any index outside 0 to glyphCount - 1 to column 0 of the metrics.
	 */
	int glyphCount;
	String fontId;
	String variant = "";

	public BitmapFont() {
		fontId = "";
		glyphCount = 127;
		letterSpacing = 1;
		ascent = 1;
		if (metrics == null) {
			loadMetrics();
		}
		if (atlas == null) {
			loadImage();
		}
	}

	/**
	 * Both offsets start at zero and are shifted up and left only. For example, with a text width
	 * of 40 and ANCHOR_HCENTER, x moves by -20. ANCHOR_BOTTOM moves y up by one full line height,
	 * while VCENTER moves it up by half.
	 */
	private final int[] alignOffsets(String string, int anchorFlags, int start, int length) {
		int[] offsets = new int[2];
		int lineHeight = this.getLineHeight();
		int totalWidth = measureSubstring(string, start, length);
		if ((anchorFlags & ANCHOR_BOTTOM) > 0) {
			offsets[1] -= lineHeight;
		}
		if ((anchorFlags & ANCHOR_VCENTER) > 0) {
			offsets[1] -= lineHeight >> 1;
		}
		if ((anchorFlags & ANCHOR_RIGHT) > 0) {
			offsets[0] -= totalWidth;
		}
		if ((anchorFlags & ANCHOR_HCENTER) > 0) {
			offsets[0] -= totalWidth >> 1;
		}
		return offsets;
	}

	/**
	 * The advance is the glyph width plus letterSpacing, so a width of 5 gives 6. LF and CR give
	 * 0, so line breaks add nothing to measured widths.
	 */
	public int charAdvance(char ch) {
		int adv = letterSpacing + this.metrics[2][this.glyphIndex(ch)];
		if (ch == 10 || ch == 13) {
			adv = 0;
		}
		return adv;
	}

	public int measureChars(char[] str, int offset, int length) {
		int w = 0;
		for (int i = 0; i < length; i++) {
			w += this.charAdvance(str[i + offset]);
		}
		return w;
	}

	/**
	 * The resource is stored glyph by glyph and is transposed here into one array per field. Each
	 * byte is signed, so the offsets and sizes range from -128 to 127. Only the atlas x and y are
	 * lifted into 0 to 255.
	 */
	private final void loadMetrics() {
		byte[] raw = ResourceLoader.instance.readResource("cf" + this.fontId, this.glyphCount * 6);
		this.metrics = new short[6][this.glyphCount + 2];
		int idx = 0;
		for (int g = 0; g < this.glyphCount; g++) {
			for (int field = 0; field < 6; field++) {
				this.metrics[field][g] = raw[idx];
				idx++;
			}
			// atlas coordinates are stored unsigned
			if (this.metrics[0][g] < 0) this.metrics[0][g] += 256;
			if (this.metrics[1][g] < 0) this.metrics[1][g] += 256;
		}
	}

	private final void loadImage() {
		try {
			this.atlas = Image.createImage("/fnt" + this.variant + ".png");
		} catch (Exception ignored) {}
	}

	public final int drawChar(Graphics g, char ch, int x, int y) {
		int origClipX = g.getClipX();
		int origClipY = g.getClipY();
		int origClipW = g.getClipWidth();
		int origClipH = g.getClipHeight();
		// Glyphs starting at or beyond the screen width are not drawn, but the advance is still
		// returned so callers keep moving the pen.
		if (x < MenuScreen.screenWidth) {
			int gi = this.glyphIndex(ch);
			short gh = this.metrics[3][gi];
			int gx = x + this.metrics[4][gi];
			// The y passed in is the baseline. The glyph's bottom edge sits offsetY above it, and
			// its top sits a further height above that.
			int gy = y - (this.metrics[5][gi] + gh);
			int dx = gx;
			int dy = gy;
			int dw = this.metrics[2][gi];
			int dh = this.metrics[3][gi];
			// Intersects the glyph box with the caller's clip. For example, a glyph at dx = -3
			// with width 8 under a clip starting at 0 becomes dx = 0, dw = 5.
			if (dx < origClipX) {
				dw -= origClipX - dx;
				dx = origClipX;
			}
			if (dy < origClipY) {
				dh -= origClipY - dy;
				dy = origClipY;
			}
			if (dx + dw > origClipX + origClipW) {
				dw = origClipX + origClipW - dx;
			}
			if (dy + dh > origClipY + origClipH) {
				dh = origClipY + origClipH - dy;
			}
			if (dw > 0 && dh > 0) {
				g.setClip(dx, dy, dw, dh);
				// Shifting the atlas left by atlasX and up by atlasY puts that glyph's cell
				// exactly at gx, gy, and the clip hides every other glyph.
				g.drawImage(this.atlas, gx - this.metrics[0][gi], gy - this.metrics[1][gi], Graphics.TOP | Graphics.LEFT);
			}
		}
		// The clip is restored on every path, so one glyph's clip never affects the next draw.
		g.setClip(origClipX, origClipY, origClipW, origClipH);
		return this.charAdvance(ch);
	}

	public final void drawChars(Graphics g, char[] str, int offset, int length, int x, int y, int anchorFlags) {
		int cx = x;
		// This equals y plus the reference glyph height, so y is treated as the top of the line
		// and cy as its baseline.
		int cy = y + this.getLineHeight() - this.ascent;
		// The width is measured on a copy of the slice, which is why the start passed is 0.
		int[] alignOff = this.alignOffsets(new String(str, offset, length), anchorFlags, 0, length);
		cy += alignOff[1];
		cx += alignOff[0];
		for (int i = offset; i < offset + length; i++) {
			cx += this.drawChar(g, str[i], cx, cy);
		}
	}

	public final void drawString(Graphics g, String str, int x, int y, int anchorFlags) {
		drawStringAligned(g, str, 0, str.length(), x, y, anchorFlags);
	}

	public final void drawStringAligned(Graphics g, String str, int start, int length, int x, int y, int anchorFlags) {
		int cx = x;
		int cy = y + this.getLineHeight() - this.ascent;
		int[] alignOff = this.alignOffsets(str, anchorFlags, start, length);
		cx += alignOff[0];
		cy += alignOff[1];
		for (int i = start; i < start + length; i++) {
			cx += this.drawChar(g, str.charAt(i), cx, cy);
		}
	}

	public int getExtraLeading() {
		return 0;
	}

	public static BitmapFont newInstance() {
		return new BitmapFont();
	}

	public static BitmapFont createFont(int face, int style, int size, String variant, String fnt) {
		BitmapFont f = new BitmapFont();
		f.variant = variant;
		f.fontId = fnt;
		f.metrics = null;
		f.loadMetrics();
		f.atlas = null;
		f.loadImage();
		return f;
	}

	/**
	 * This reloads only the atlas, so the glyph metrics stay those of the default font id.
	 */
	public static BitmapFont createFontVariant(int face, int style, int size, String variant) {
		BitmapFont f = new BitmapFont();
		f.variant = variant;
		f.atlas = null;
		f.loadImage();
		return f;
	}

	public static BitmapFont createDefaultFont(int face, int style, int size) {
		return new BitmapFont();
	}

	public int getLineHeight() {
		// height of Cyrillic 'Ц' (U+0426) is taken as the line height
		return this.ascent + this.metrics[3][this.glyphIndex(1062)];
	}

	/**
	 * For example, 'a' (97) becomes 65 and then column 33, the same column as 'A'. Both U+0410 and
	 * U+0430 end in column 64. Index 0 is the space column.
	 */
	private int glyphIndex(int cp) {
		int idx = cp;
		// Cyrillic code points are folded back to their CP1251 positions, lowercase to uppercase
		if (idx > 848) idx -= 848;
		if (idx >= 97 && idx <= 122) idx -= 32;
		else if (idx >= 192 && idx <= 223) idx -= 96;
		else if (idx >= 224 && idx <= 255) idx -= 128;
		idx -= 32;
		if (idx < 0 || idx >= this.glyphCount) idx = 0;
		return idx;
	}

	public void bind(BitmapFont other) {}

	public int measureString(String str) {
		int w = 0;
		int len = str.length();
		for (int i = 0; i < len; i++) {
			w += this.charAdvance(str.charAt(i));
		}
		return w;
	}

	/**
	 * Sums the advances of length characters from start. Every index from start to start + length
	 * - 1 must exist in the string.
	 */
	public int measureSubstring(String str, int start, int length) {
		int w = 0;
		for (int i = 0; i < length; i++) {
			w += this.charAdvance(str.charAt(i + start));
		}
		return w;
	}
}
