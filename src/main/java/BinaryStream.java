/**
 * Abstract base for a positioned binary writer. Subclasses supply the cursor (getPosition, skip),
 * the capacity and the raw short and byte writes. This class keeps a mark, a limit and four
 * numbered slots that remember cursor positions, and builds the string writers on top of those
 * writes. All slots, the mark and the limit start at -1, so getSlot returns -1 until saveSlot has
 * run for that slot.
 */
public abstract class BinaryStream {
	private int slot1 = 0, slot2 = 0, slot3 = 0, slot4 = 0, limit = 0, mark = 0;

	public BinaryStream() {
		// -1 stands for "never set". getMark, getLimit and getSlot return it until setMark or
		// markPosition, setLimit, or saveSlot runs.
		limit = (slot1 = (slot2 = (slot3 = (slot4 = -1))));
		limit = (mark = -1);
	}

	abstract public void writeShort(int theShort);

	abstract public void writeBytes(byte[] theBytes, int a, int b, int c);

	abstract public int getPosition();

	abstract public void skip(int amount);

	public final void markPosition() {
		mark = getPosition();
	}

	abstract public int getCapacity();

	public final void setMark(int newMark) {
		// The mark may equal the capacity but not exceed it; with capacity 10, a mark of 10 is
		// accepted and 11 throws.
		if (newMark > getCapacity()) {
			throw new ArrayIndexOutOfBoundsException(ErrorMessages
					.getErrorText(70));
		}

		mark = newMark;
	}

	public final int getMark() {
		return mark;
	}

	public final void setSlotOffset(int slot, int offset)
			throws ProtocolException {
		// The saved position is where the offset bytes passed over by skip begin.
		saveSlot(slot);
		skip(offset);
	}

	public final int getSlot(int slot) throws ProtocolException {

		switch (slot) {
		case 1:
			return slot1;
		case 2:
			return slot2;
		case 3:
			return slot3;
		case 4:
			return slot4;
		}

		// Any slot number outside 1..4 throws ProtocolException, here and in saveSlot.
		throw new ProtocolException(ErrorMessages
				.getErrorText(71));
	}

	public final void saveSlot(int slot) throws ProtocolException {

		switch (slot) {
		case 1:
			slot1 = getPosition();
			break;
		case 2:
			slot2 = getPosition();
			break;
		case 3:
			slot3 = getPosition();
			break;
		case 4:
			slot4 = getPosition();
			break;
		default:
			throw new ProtocolException(ErrorMessages
					.getErrorText(71));
		}
	}

	public final int getLimit() {
		return limit;
	}

	public final void setLimit(int newLimit) {
		limit = newLimit;
	}

	public final void writeString(String stringVal, int strLen) {
		int shortCount = 0;

		int charInd = 0;
		int stringLen = stringVal.length();

		if (stringLen != 0) {
			char[] chars = stringVal.toCharArray();

			// strLen counts bytes, two per character
			while (shortCount < strLen) {
				// Precondition: strLen must be at most twice the string length. One char is
				// written per 2 counted bytes, rounding up; for example, strLen 5 writes 3 chars
				// (at counts 0, 2 and 4) and then the zero terminator.
				writeShort((short) chars[charInd++]);

				shortCount += 2;
			}

			writeShort(0);
		}

		else {
			// An empty string writes only the zero terminator and ignores strLen.
			writeShort(0);
		}
	}

	public final void writeStringBytes(String stringVal, int nullbyte) {
		byte[] buff = stringVal.getBytes();
		// Bytes use the platform default encoding. The cursor then advances by their length plus
		// nullbyte; for example, 3 bytes with nullbyte 1 advance it by 4.
		writeBytes(buff, 0, getPosition(), buff.length);
		skip(buff.length + nullbyte);
	}

}
