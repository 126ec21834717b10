public final class KeySequenceEncoder {

	/** Key code per entry of {@code keyNames}: -1 skips the name, -2 inserts
	 * {@code nullChars}, -3 inserts {@code controlChars}. */
	public final short keyCodes[] = {-1, 16, -1, -1, -3, 27, 8, 13, 9,
		-1, 40, 37, 39, 33, 34, 35, 36, 32, 46, -1,
		45, 20, 144, 145};

	/** Key names recognised after '#' in the input. */
	public final String keyNames[] = {"", "Shift", "", "", "Win", "Escape", "Backspace", "Enter", "Tab",
		"", "Down", "Left", "Right", "PageUp", "PageDown", "End", "Home", "Space", "Delete", "",
		"Insert", "CapsLock", "NumLock", "ScrollLock"};

	/** Characters inserted for key code -2. */
	public final char nullChars[] = {};

	/** Characters inserted for key code -3. */
	private char controlChars[] = {'\u0011', '\u001b'};

	/** Modifier mask per character, from the first table. */
	private byte charCodes[] = null;

	/** Scan code per character, from the first table; 0 means no entry. */
	private byte charFlags[] = null;

	/** Modifier keys: scan code and the mask bit that selects it (Shift 1, Ctrl 2, Alt 4). */
	private short keyGroups[][] = null;

	/** Indices into {@code keyGroups} of the modifiers currently held, in press order. */
	private int groupOrder[] = null;

	/** Size of {@code charCodes} and {@code charFlags}. */
	private int charTableLength = 0;

	/** Number of used entries in {@code groupOrder}. */
	private int groupCount = 0;

	/** Scan code and modifier mask for characters below 256, two bytes each. */
	private byte latinMap[] = null;

	/** Entries of four bytes: scan code, modifier mask, character low byte, character high byte. */
	private byte wideMap[] = null;

	/**
	 * Translate the input string into a stream of pairs
	 * {@code [0 = press / 1 = release, scanCode]}.  "#name" inserts a named
	 * key, "#" followed by a numbered key from 1 to 12 inserts character
	 * 201 plus that number, and "##" inserts '#'.  Returns null when
	 * nothing was produced.
	 *
	 * @param input      text with optional key markup
	 * @param cacheable  look up characters that came from the plain text in
	 *                   the tables of the second resource instead of the first
	 * @return the press/release stream
	 */
	public final short[] encode(String input, boolean cacheable) {
		if (charCodes == null)
			try {
				charTableLength = -1;
				groupCount = 0;
				// Shift, Ctrl and Alt scan codes with their modifier mask bits
				keyGroups = new short[][] {{42, 1}, {29, 2}, {56, 4}};
				groupOrder = new int[4];
				groupOrder[2] = 0;
				groupOrder[1] = 0;
				groupOrder[0] = 0;
				// First table: entries of four bytes, character (little-endian),
				// modifier mask, scan code.
				byte table[] = ByteUtil.loadResource("", 1000);
				int i = 0;
				for (;
						i < table.length - 3; i += 4) {
					int j = (0xff & table[i]) + ((0xff & table[i + 1]) << 8);
					if (j > charTableLength)
						charTableLength = j;
				}
				charTableLength++;
				charCodes = new byte[charTableLength];
				charFlags = new byte[charTableLength];
				i = 0;
				for (;
						i < charTableLength; i++) {
					charFlags[i] = 0;
					charCodes[i] = 0;
				}
				i = 0;
				for (;
						i < table.length - 3; i += 4) {
					int j = (0xff & table[i]) + ((0xff & table[i + 1]) << 8);
					charCodes[j] = table[i + 2];
					charFlags[j] = table[i + 3];
				}
				// Second table: 512 bytes for characters below 256, the count
				// and entries of the wide table, then sections per keyboard
				// layout whose entries override the part below 256.
				byte layout[] = ByteUtil.loadResource("", 5000);
				latinMap = new byte[512];
				System.arraycopy(layout, 0, latinMap, 0, 512);
				int j = ByteUtil.readInt(layout, 512) << 2;
				wideMap = new byte[j];
				System.arraycopy(layout, 512 + 4, wideMap, 0, j);
				for (int k = j + 512 + 4; k < layout.length;) {
					if (ByteUtil.readInt(layout, k) == Config.lcid) {
						int count = ByteUtil.readInt(layout, k + 4);
						k += 8;
						for (int l = 0; l < count; l++) {
							if (layout[k + 3] == 0) {
								latinMap[(layout[k + 2] & 255) << 1] = layout[k];
								latinMap[((layout[k + 2] & 255) << 1) + 1] = layout[k + 1];
							}
							k += 4;
						}
						k = layout.length;
					} else {
						k += 8 + (ByteUtil.readInt(layout, k + 4) << 2);
					}
				}
			} catch (Exception e) {
				ByteUtil.logError("", e);
			}
		// Expand the key markup.  markupFlags runs in lock-step with text and
		// holds '\0' for every character that came from the plain text.
		int i = 0;
		StringBuffer text = new StringBuffer();
		StringBuffer markupFlags = new StringBuffer();
		for (int j = 0; j < input.length(); j++)
			if (input.charAt(j) == '#') {
				j++;
				if (j < input.length() && input.charAt(j) != '#') {
					int k = 0;
					for (; k < keyNames.length; k++)
						if (keyCodes[k] != -1 && input.length() - j >= keyNames[k].length() && input.substring(j, j + keyNames[k].length()).equalsIgnoreCase(keyNames[k])) {
							if (keyCodes[k] == -2) {
								text.append(nullChars);
								markupFlags.append(nullChars);
							} else if (keyCodes[k] == -3) {
								text.append(controlChars);
								markupFlags.append(controlChars);
							} else {
								text.append((char) keyCodes[k]);
								markupFlags.append((char) keyCodes[k]);
							}
							j += keyNames[k].length() - 1;
							k = keyNames.length;
						}
					if (k == keyNames.length) {
						int l = 1;
						for (; l < 13; l++)
							if (input.length() - j >= 3 && input.substring(j, j + 3).equalsIgnoreCase(new StringBuffer().append("").append(l < 10 ? "0" : "").append(l)
								.toString())) {
								text.append((char) (201 + l));
								markupFlags.append((char) (201 + l));
								j += 2;
								l = 13;
							}
						if (l == 13) {
							text.append('#');
							markupFlags.append('\u0000');
						}
					}
				} else {
					text.append('#');
					markupFlags.append('\u0000');
				}
			} else {
				text.append(input.charAt(j));
				markupFlags.append('\u0000');
			}
		input = text.toString();
		short codes[] = new short[input.length() << 3];
		for (int j = 0; j < input.length(); j++) {
			i = encodeChar(input.charAt(j), codes, i, cacheable & markupFlags.charAt(j) == '\u0000');
		}
		int length = encodeChar('\u0000', codes, i, false);
		if (length > 0) {
			short result[] = new short[length];
			System.arraycopy(codes, 0, result, 0, length);
			return result;
		}
		return null;
	}

	/*
	 * Single-character emit step: appends press and release of the
	 * character's key to codes, pressing a needed modifier first.  A
	 * character that is itself a modifier key is only pressed and stays
	 * held for the next character; otherwise all held modifiers are
	 * released at the end.  '\0' only releases the held modifiers.
	 */
	private int encodeChar(char cc, short codes[], int i, boolean useLayout) {
		if (cc != '\u0000') {
			short modifiers = 1;
			short scanCode = 53;
			if (!useLayout) {
				if (cc < charTableLength && charFlags[cc] != 0) {
					modifiers = (short) (charCodes[cc] & 255);
					scanCode = (short) (charFlags[cc] & 255);
				}
			} else if (cc < 256) {
				scanCode = (short) latinMap[cc << 1];
				modifiers = (short) latinMap[(cc << 1) + 1];
			} else {
				int j;
				for (j = 0;
						j < wideMap.length && ((wideMap[j + 2] & 0xff) + ((wideMap[j + 3] & 0xff) << 8)) != cc; j += 4);
				if (j < wideMap.length) {
					scanCode = (short) wideMap[j];
					modifiers = (short) wideMap[j + 1];
				}
			}
			int group = 0;
			for (;
					group < 3 && keyGroups[group][0] != scanCode; group++);
			if (group < 3) {
				int held = 0;
				for (; held < groupCount && groupOrder[held] != group; held++);
				if (held == groupCount) {
					groupOrder[groupCount++] = group;
					codes[i++] = 0;
					codes[i++] = scanCode;
				}
				return i;
			}
			for (group = 0;
					group < 3 && (keyGroups[group][1] & modifiers) == 0;
					group++);
			if (group < 3) {
				int held = 0;
				for (;
						held < groupCount && groupOrder[held] != group; held++);
				if (held == groupCount) {
					groupOrder[groupCount++] = group;
					codes[i++] = 0;
					codes[i++] = keyGroups[group][0];
				}
			}
			codes[i++] = 0;
			codes[i++] = scanCode;
			codes[i++] = 1;
			codes[i++] = scanCode;
		}
		for (int held = groupCount - 1;
				held >= 0; held--) {
			codes[i++] = 1;
			codes[i++] = keyGroups[groupOrder[held]][0];
		}
		groupCount = 0;
		return i;
	}

	/** The lookup tables are loaded on the first call to {@code encode}. */
	public KeySequenceEncoder() {
		charCodes = null;
		charFlags = null;
		keyGroups = null;
		groupOrder = null;
		latinMap = null;
		wideMap = null;
	}
}
