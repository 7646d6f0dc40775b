/*
 * Keeps the game settings in one fixed-size byte record in a record store and mirrors its fields
 * into static state here and in GameCanvas. loadSettings reads the record, or creates it from
 * defaults, on the first call only, then unpacks it through applySettings. saveSettings packs the
 * statics back and writes them only while needsStore is set. The instance methods read bundled
 * resources as raw bytes, XOR-coded images, single-byte text turned into Unicode, '='-separated
 * tables and word-wrapped lines. createInstance must run before any of them is used, including the
 * metric loading done by BitmapFont's constructor.
 */
import java.io.DataInputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

public final class ResourceLoader {
	/**
	 * This is the in-memory copy of the settings record, shared by loadSettings and saveSettings.
	 * packSettings and applySettings work on it in place.
	 */
	static byte[] settingsRecord;
	static int continueAvailable;
	/**
	 * Settings record layout, one byte each unless noted: 0 unlocked levels, 1 sound, 2 vibration,
	 * 3 render mode, 4 current level, 5 detail level, 6-7 saved value, 8 continue available, 9
	 * bonus, 10 saved flag, 11 difficulty.
	 */
	static int dataSize = GameCanvas.settingsSize;
	static int currentLevelNumber;
	static int unlockedLevels;
	static int bonus;
	static boolean initialized;
	/**
	 * needsLoad is set at class start and cleared by the first loadSettings. needsStore gates the
	 * write in saveSettings and is cleared after every save.
	 */
	static boolean needsLoad;
	static boolean needsStore;
	private static String storeName = GameCanvas.settingsStoreName;
	static boolean soundEnabled;
	public static ResourceLoader instance;
	static boolean vibrationEnabled;

	/**
	 * These are the same defaults a freshly created record holds. loadOrCreateRecord packs them
	 * when no usable record is found.
	 */
	private static final void resetState() {
		unlockedLevels = 1;
		soundEnabled = true;
		vibrationEnabled = true;
		GameCanvas.renderMode = 1;
		GameCanvas.savedRenderMode = GameCanvas.renderMode;
		currentLevelNumber = 1;
		GameCanvas.detailLevel = GameCanvas.maxDetailLevel;
		GameCanvas.savedValue = 0;
		GameCanvas.difficulty = 1;
		continueAvailable = 0;
		bonus = 0;
		GameCanvas.savedFlag = false;
	}

	/**
	 * Tries three decodings in turn: the plain bytes, the bytes XORed with a rolling key from 100,
	 * and a second rolling XOR seeded from byte 2 that skips a three-byte header. xorCipher works
	 * in place, so the second attempt has already changed imgData, and applying it again restores
	 * the original bytes before the third attempt.
	 */
	static final Image createImage(byte[] imgData) {
		try {
			return Image.createImage(imgData, 0, imgData.length);
		} catch (Exception e) {
			try {
				return Image.createImage(xorCipher(imgData, 100), 0, imgData.length);
			} catch (Exception e2) {
				imgData = xorCipher(imgData, 100);
				return Image.createImage(xorWithIncrement(imgData, imgData[2] - 3), 3, imgData.length - 3);
			}
		}
	}

	static final Image loadImage(String name) {
		// Size -1 makes readResource measure the resource first.
		byte[] imgData = instance.readResource(name, -1);
		try {
			return Image.createImage(imgData, 0, imgData.length);
		} catch (Exception e) {
			try {
				return Image.createImage(xorCipher(imgData, 100), 0, imgData.length);
			} catch (Exception e2) {
				imgData = xorCipher(imgData, 100);
				return Image.createImage(xorWithIncrement(imgData, imgData[2] - 3), 3, imgData.length - 3);
			}
		}
	}

	/**
	 * Record 1 is read into defaultData in place only when the store holds exactly one record.
	 * Zero or several records, or any exception, leaves found false, so defaults are reset, packed
	 * into the same buffer and written.
	 */
	static final byte[] loadOrCreateRecord(String recordName, byte[] defaultData) {
		boolean found = false;
		try {
			RecordStore rs = RecordStore.openRecordStore(recordName, true);
			if (rs.getNumRecords() == 1) {
				rs.getRecord(1, defaultData, 0);
				found = true;
			}
			rs.closeRecordStore();
		} catch (Exception e) {
		}
		if (!found) {
			resetState();
			defaultData = packSettings(defaultData);
			saveRecord(recordName, defaultData);
		}
		return defaultData;
	}

	/**
	 * The store is kept at a single record. When one already exists, the store is deleted and
	 * reopened, so the new record becomes record 1, which loadOrCreateRecord reads. Any failure is
	 * swallowed, so a failed write leaves no trace.
	 */
	private static final void saveRecord(String recordName, byte[] data) {
		try {
			RecordStore rs = RecordStore.openRecordStore(recordName, true);
			if (rs.getNumRecords() == 1) {
				rs.closeRecordStore();
				if (RecordStore.listRecordStores() != null) {
					RecordStore.deleteRecordStore(recordName);
				}
				rs = RecordStore.openRecordStore(recordName, true);
			}
			rs.addRecord(data, 0, data.length);
			rs.closeRecordStore();
		} catch (Exception e) {
		}
	}

	/**
	 * The byte key wraps from 127 to -128 by overflow, which gives the same keystream as counting
	 * modulo 256. The data is changed in place.
	 */
	private static final byte[] xorWithIncrement(byte[] data, int startKey) {
		int len = data.length;
		byte key = (byte) startKey;
		for (int i = 0; i < len; i++) {
			data[i] ^= key;
			key++;
		}
		return data;
	}

	/**
	 * The keystream runs 100, 101, ..., 255, 0, 1 and so on. Because XOR undoes itself, a second
	 * call with the same start key restores the input, which createImage relies on.
	 */
	public static final byte[] xorCipher(byte[] data, int startKey) {
		int len = data.length;
		int key = startKey;
		for (int i = 0; i < len; i++) {
			data[i] = (byte) (data[i] ^ key);
			key++;
			if (key > 255) {
				key = 0;
			}
		}
		return data;
	}

	/**
	 * For example, "menu" becomes "/menu.png", while "lang.txt" only gains the leading slash. Any
	 * name whose fourth-to-last character is not a dot gets ".png" appended.
	 */
	static final String normalizePath(String path) {
		try {
			if (path.length() > 0) {
				if (path.charAt(0) != '/') {
					path = "/" + path;
				}
			} else {
				path = "/" + path;
			}
			if (path.length() > 3) {
				if (path.charAt(path.length() - 4) != '.') {
					path = path + ".png";
				}
			} else {
				path = path + ".png";
			}
		} catch (Exception ignored) {}
		return path;
	}

	/**
	 * needsLoad is cleared even when the read is skipped, so later calls only re-apply the cached
	 * bytes to the statics.
	 */
	static final void loadSettings() {
		if (needsLoad) {
			settingsRecord = loadOrCreateRecord(storeName, settingsRecord);
		}
		needsLoad = false;
		settingsRecord = applySettings(settingsRecord);
	}

	/**
	 * The statics are always packed into the buffer. Storage is written only when needsStore is
	 * set.
	 */
	static final void saveSettings() {
		settingsRecord = packSettings(settingsRecord);
		if (needsStore) {
			saveRecord(storeName, settingsRecord);
		}
		needsStore = false;
	}

	protected final int getResourceSize(String resourceName) {
		resourceName = normalizePath(resourceName);
		// Starting at -1 offsets the extra count from the final read that returns -1. For example,
		// a 3-byte resource makes four reads and returns 3. A missing resource returns -1.
		int size = -1;
		int byteRead = 0;
		try {
			InputStream is = this.getClass().getResourceAsStream(resourceName);
			if (is == null) {
				return size;
			}
			// counts the bytes by reading them one at a time
			while (byteRead != -1) {
				byteRead = is.read();
				size++;
			}
			is.close();
		} catch (Exception e) {
			size = -1;
		}
		return size;
	}

	// splits the text into rows at line breaks and into cells at '='
	public final String[][] parseTextTable(String resourceName) {
		// The text comes through readText, so it is already decoded and its ASCII capitals are
		// lowercased.
		String tableText = readText(resourceName);
		int len = tableText.length();
		// The rows and cells are sized to the text length as a worst case and trimmed at the end.
		String[][] result = new String[len][];
		int tableRowIdx = 0;
		int tableRowWidth = len;
		result[tableRowIdx] = new String[tableRowWidth];
		int startIdx = 0;
		int tableCellIdx = 0;
		char ch = 0;
		char charAfterBreak = 0;
		int i;
		for (i = 0; i < len; i++) {
			ch = tableText.charAt(i);
			if (ch == '=' || ch == '\r' || ch == '\n') {
				result[tableRowIdx][tableCellIdx] = tableText.substring(startIdx, i);
				i++;
				startIdx = i;
				tableCellIdx++;
			}
			if (ch == '\r' || ch == '\n') {
				// Reads the character after the break; a break at the very end of the text has none.
				charAfterBreak = i < len ? tableText.charAt(i) : ch;
				if ((charAfterBreak == '\n' || charAfterBreak == '\r') && charAfterBreak != ch) {
					i++;
					startIdx = i;
				}
				tableCellIdx = 0;
				tableRowIdx++;
				result[tableRowIdx] = new String[tableRowWidth];
			}
		}
		// Text after the last separator becomes the final cell and completes one more row. For
		// example, "a=b\nc" gives [["a","b"],["c"]].
		if (i > startIdx && startIdx < len) {
			result[tableRowIdx][tableCellIdx] = tableText.substring(startIdx, len);
			tableCellIdx++;
			tableRowIdx++;
		}
		String[][] trimmed = new String[tableRowIdx][];
		for (int f = 0; f < tableRowIdx; f++) {
			int cellCount = 0;
			// Counts the cells up to the first null, then copies exactly that many into the
			// trimmed row.
			for (int j = 0; j < tableRowWidth; j++) {
				if (result[f][j] != null) {
					cellCount++;
				} else {
					j = tableRowWidth;
				}
			}
			trimmed[f] = new String[cellCount];
			System.arraycopy(result[f], 0, trimmed[f], 0, cellCount);
		}
		return trimmed;
	}

	/**
	 * A negative size asks for the measured size, and a size of zero or less returns null. When
	 * the named platform class loads, the bytes come through readStream. Otherwise one read fills
	 * the buffer, and a short read or missing resource leaves zero bytes in it.
	 */
	protected final byte[] readResource(String path, int size) {
		if (size < 0) {
			size = getResourceSize(path);
		}
		path = normalizePath(path);
		if (size <= 0) {
			return null;
		}
		try {
			Class.forName("com.nokia.mid.ui.FullCanvas");
			return readStream(path, size);
		} catch (Exception e) {
			byte[] buf = new byte[size];
			try {
				InputStream is = this.getClass().getResourceAsStream(path);
				is.read(buf);
				is.close();
			} catch (Exception ignored) {}
			return buf;
		}
	}

	/**
	 * Only the first size bytes are XORed, with a byte key that rises by one each step. A negative
	 * size leaves the data as read.
	 */
	protected final byte[] readResourceXored(String resourceName, int size, int xorKey) {
		byte[] data = readResource(resourceName, size);
		byte xk = (byte) xorKey;
		for (int i = 0; i < size; i++) {
			data[i] ^= xk;
			xk++;
		}
		return data;
	}

	private final byte[] readStream(String resourceName, int expectedSize) {
		byte[] buf = new byte[expectedSize];
		try {
			InputStream is = this.getClass().getResourceAsStream(resourceName);
			if (is == null) {
				return buf;
			}
			DataInputStream dis = new DataInputStream(is);
			int offset = 0;
			int len = 0;
			// Reads repeatedly until the buffer is full or the stream ends, since one read may
			// return fewer bytes than asked. A missing resource returns an all-zero buffer.
			do {
				len = dis.read(buf, offset, buf.length - offset);
				offset += len;
			} while (len != -1 && offset < buf.length);
			dis.close();
			return buf;
		} catch (Exception e) {
		}
		return buf;
	}

	/**
	 * Turns single-byte text into a String. Optional XOR decoding comes first, then an optional
	 * two-byte header is skipped, and the text is cut at the first zero byte. Each byte becomes a
	 * char from 0 to 255. The delimiter and codes below 10 become spaces, bytes 192 to 255 become
	 * U+0410 to U+044F (192 gives 1040), and 'A' to 'Z' become lowercase.
	 */
	public final String readTextResource(String resourceName, char delimiter) {
		int size = getResourceSize(resourceName);
		String decodedText = "";
		byte[] rawBytes = readResource(resourceName, size);
		int i = 0;
		int pos = 0;
		int textLen = 0;
		char[] decodedChars = null;
		// When the first two bytes match this pair, the whole buffer is decoded with the rolling
		// XOR from 100 before the header test.
		if (rawBytes[0] == 59 && rawBytes[1] == 67) {
			rawBytes = xorCipher(rawBytes, 100);
		}
		if (rawBytes[0] == 95) {  // '_'
			i = 2;
		}
		int offset = i;
		textLen = rawBytes.length - i;
		int limit = textLen + i;
		// text ends at the first zero byte
		for (pos = i; pos < limit; pos++) {
			if (rawBytes[pos] == 0) {
				textLen = pos - i;
				size = pos;
				break;
			}
		}
		decodedChars = new char[textLen];
		for (i = 0; i < textLen; i++) {
			int byteVal = rawBytes[i + offset];
			if (byteVal < 0) {
				byteVal += 256;
			}
			decodedChars[i] = (char) byteVal;
		}
		// size equals the first zero byte's position when one exists, so this pass never writes
		// past the decodedChars array.
		for (i = offset; i < size; i++) {
			int ch = rawBytes[i];
			if (ch < 0) {
				ch += 256;
			}
			if (ch == 0) {
				break;
			}
			if (ch == delimiter) {
				decodedChars[i - offset] = 32;
			}
			if (ch < 10) {
				decodedChars[i - offset] = 32;
			}
			// CP1251 letters are mapped to Unicode Cyrillic
			if (ch >= 192 && ch <= 255) {
				ch += 848;
				decodedChars[i - offset] = (char) ch;
			}
			// The test sees ch after any Cyrillic shift, which then lies far above 90, so only
			// plain ASCII capitals are lowercased.
			if (ch >= 65 && ch <= 90) {
				decodedChars[i - offset] = (char) (ch + 32);
			}
		}
		try {
			decodedText = new String(decodedChars);
		} catch (Exception ignored) {}
		return decodedText;
	}

	public final String readText(String resourceName) {
		return readTextResource(resourceName, ' ');
	}

	/**
	 * The bytes are signed, so stored values above 127 read as negative. The sound, vibration and
	 * saved flags are true only for positive bytes. renderMode is clamped to 1 to 3, and
	 * detailLevel to 0 to maxDetailLevel.
	 */
	private static final byte[] applySettings(byte[] data) {
		unlockedLevels = data[0];
		soundEnabled = true;
		if (data[1] <= 0) soundEnabled = false;
		vibrationEnabled = true;
		if (data[2] <= 0) vibrationEnabled = false;
		GameCanvas.renderMode = data[3];
		if (GameCanvas.renderMode < 1) GameCanvas.renderMode = 1;
		if (GameCanvas.renderMode > 3) GameCanvas.renderMode = 3;
		GameCanvas.savedRenderMode = GameCanvas.renderMode;
		currentLevelNumber = data[4];
		GameCanvas.detailLevel = data[5];
		if (GameCanvas.detailLevel < 0) GameCanvas.detailLevel = 0;
		if (GameCanvas.detailLevel > GameCanvas.maxDetailLevel) GameCanvas.detailLevel = GameCanvas.maxDetailLevel;
		GameCanvas.savedValue = GameCanvas.bytesToInt(data[6], data[7]);
		continueAvailable = data[8];
		bonus = data[9];
		GameCanvas.savedFlag = true;
		if (data[10] <= 0) GameCanvas.savedFlag = false;
		GameCanvas.difficulty = data[11];
		return data;
	}

	/**
	 * Splits text into lines. Explicit breaks always end a line, and with forceWrap a line also
	 * ends once its width passes maxW. For example, with maxW 10 and every advance 3, "ab cd"
	 * overflows at 'c' and gives "ab " and "cd". A space stays at the end of its line, and text
	 * ending in a break yields a final empty line.
	 */
	final String[] wrapText(String text, BitmapFont font, int maxW, boolean forceWrap) {
		int lineIndex = 0;
		int wordWidth = 0;
		int lineWidth = 0;
		int charsInLine = 0;
		int lineStart = 0;
		int breakPos = 0;
		int nextLineStart = 0;
		// Names the text length; one more is the most lines possible, since every line but a final
		// empty one consumes at least one character.
		int textCharCount = text.length();
		String[] wrappedLines = new String[textCharCount + 1];
		// The extra pass at pos == length acts as a virtual '\n' that flushes the last line.
		for (int pos = 0; pos < textCharCount + 1; pos++) {
			char cur;
			if (pos >= textCharCount) {
				cur = '\n';
			} else {
				cur = text.charAt(pos);
			}
			char ch = cur;
			int chw = font.charAdvance(cur);
			if (cur != '\n' && cur != '\r') {
				lineWidth += chw;
				wordWidth += chw;
			}
			switch (ch) {
				case '\n':
				case '\r':
					breakPos = pos;
					lineWidth = maxW + 1;
					wordWidth = 0;
					if (pos < textCharCount) {
						pos++;
						if (pos < textCharCount) {
							char nextCh = text.charAt(pos);
							// a CR LF or LF CR pair counts as one line break
							if ((nextCh == '\n' || nextCh == '\r') && nextCh != ch) {
								pos++;
							}
						}
						nextLineStart = pos;
						// Backs up one because the loop increments pos; nextLineStart already points
						// past the break.
						pos--;
					} else {
						nextLineStart = textCharCount;
					}
					ch = '\n';
					break;
				case ' ':
					breakPos = pos + 1;
					wordWidth = 0;
					break;
			}
			// With no space since lineStart, the line is cut before the current character, which
			// moves to the next line.
			if (lineWidth > maxW && forceWrap || ch == '\n') {
				// no space on this line: break inside the word
				if (breakPos == lineStart && charsInLine > 0) {
					breakPos = lineStart + charsInLine;
					wordWidth = 0;
				}
				if (breakPos > lineStart) {
					wrappedLines[lineIndex] = text.substring(lineStart, breakPos);
				} else {
					wrappedLines[lineIndex] = "";
				}
				lineStart = breakPos;
				if (lineStart < nextLineStart) {
					lineStart = nextLineStart;
				}
				breakPos = lineStart;
				// The width of the partial word carried over becomes the starting width of the new
				// line.
				lineWidth = wordWidth;
				wordWidth = 0;
				charsInLine = 0;
				lineIndex++;
			} else {
				charsInLine++;
			}
		}
		String[] result = new String[lineIndex];
		System.arraycopy(wrappedLines, 0, result, 0, lineIndex);
		return result;
	}

	public static final void clearInstance() {
		instance = null;
	}

	/**
	 * BitmapFont calls instance.readResource in its constructor, so this must run before any font
	 * is created.
	 */
	public static final void createInstance() {
		instance = new ResourceLoader();
	}

	/**
	 * Each value is stored as its low byte, and the booleans are stored as 0 or 1.
	 */
	private static final byte[] packSettings(byte[] data) {
		data[0] = (byte) unlockedLevels;
		data[1] = 0;
		if (soundEnabled) data[1] = 1;
		data[2] = 0;
		if (vibrationEnabled) data[2] = 1;
		data[3] = (byte) GameCanvas.renderMode;
		// A zero or negative level number leaves the stored byte unchanged.
		if (currentLevelNumber > 0) data[4] = (byte) currentLevelNumber;
		data[5] = GameCanvas.detailLevel;
		byte[] result = GameCanvas.intToBytes(GameCanvas.savedValue);
		data[6] = result[0];
		data[7] = result[1];
		data[8] = (byte) continueAvailable;
		data[9] = (byte) bonus;
		data[10] = 0;
		if (GameCanvas.savedFlag) data[10] = 1;
		data[11] = GameCanvas.difficulty;
		return data;
	}

	static {
		// These are the defaults before any load. needsLoad starts true so that the first
		// loadSettings reads storage, and the buffer is sized to dataSize.
		unlockedLevels = 1;
		soundEnabled = true;
		vibrationEnabled = true;
		initialized = true;
		currentLevelNumber = 1;
		bonus = 0;
		continueAvailable = 0;
		settingsRecord = new byte[dataSize];
		needsStore = false;
		needsLoad = true;
	}
}
