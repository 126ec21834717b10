/*
 * Decodes a packet of drawing records from a byte stream and turns each one into calls on a
 * Surface or into entries in a shared BitmapCache. decodeRecords reads one control byte per
 * record. With bit 0x2 set, it parses a cache record (bitmap, palette or glyph) and then jumps to
 * that record's computed end. Otherwise it parses a drawing order whose fields arrive only when a
 * mask bit says so; fields that don't arrive keep their values from earlier records in the
 * StateBundle. The cache is a static field, and setTarget hands the surface whatever cache setSink
 * has set at that moment. The private helpers read field masks, coordinates, colors, brushes,
 * polylines and glyph runs; the glyph-run helper also reads and writes fragments in the cache.
 */
import java.io.IOException;

public final class OpcodeDecoder {
	/**
	 * Holds the current order type and one persistent object per order type; any field a record
	 * omits keeps the value left here by earlier records.
	 */
	private StateBundle context = null;

	/**
	 * Receives every drawing and clip call; it stays null until setTarget is called.
	 */
	private Surface target = null;

	/**
	 * Static, so every decoder instance writes its bitmaps, palettes, glyphs and fragments into
	 * the same cache.
	 */
	private static BitmapCache sink = null;

	/**
	 * Color of the opaque-rectangle order, kept between records because a record may replace only
	 * some of its three bytes.
	 */
	private int colorValue = 0;

	public OpcodeDecoder() {
		context = null;
		target = null;
		context = new StateBundle();
	}

	/**
	 * Clears all stored order state and makes type 1 the current order type, so a first record
	 * that carries no type byte is decoded as that type.
	 */
	public final void reset() {
		context.resetAll();
		context.setState(1);
	}

	/**
	 * Reads the little-endian mask that says which order fields follow. base is the full mask size
	 * for the order type; 0x40 in the control byte drops one byte and 0x80 drops two, never below
	 * zero. With base 3 and 0x40 set, the bytes 0x05 0x01 give 0x105; with both flags set nothing
	 * is read, the mask is 0 and no field changes.
	 */
	private static int readValue(ByteArrayStream rawData, int flags, int base) {
		int data = 0;
		if ((flags & 0x40) != 0)
			base--;
		if ((flags & 0x80) != 0)
			if (base < 2)
				base = 0;
			else
				base -= 2;
		for (int i = 0; i < base; i++)
			data |= rawData.readByte() << (i << 3);

		return data;
	}

	/**
	 * Decodes iterations records in a row. packetSize is the stream position where the last record
	 * must end, and it is checked after the loop.
	 */
	public final void decodeRecords(ByteArrayStream rawData, int packetSize, int iterations)
			throws FormatException {
		for (int i = 0; i < iterations; i++) {
			int controlField;
			// Bit 0x1 marks a valid record; bit 0x2 then chooses a cache record over a drawing
			// order.
			if (((controlField = rawData.readByte()) & 0x1) != 0) {
				if ((controlField & 0x2) != 0) {
					// Cache record header: a length, a short of type-specific flags (passed on as
					// size1), and the record type.
					int headerSize = rawData.readShort();
					int size1 = rawData.readShort();
					int size2 = rawData.readByte();

					// End of this record, computed before the body is read as the current position
					// plus headerSize plus 7. The stream is moved here after the switch even when
					// decoding failed or the type is unknown, so one bad record does not shift the
					// records that follow.
					int size3 = (rawData.getPosition() + headerSize) + 7;
					int packetType = -1;
					// Any exception inside a cache record is logged with its type and swallowed,
					// and decoding goes on with the next record.
					try {
						switch (packetType = size2) {
							// Uncompressed bitmap: lence bytes of pixel data start at sid, and the
							// image is stored in the cache under opacity and id.
							case 0: {
								int opacity = rawData.readByte();
								rawData.skip(1);
								int width = rawData.readByte();
								int height = rawData.readByte();
								int bits = rawData.readByte();
								// Whole bytes per pixel, rounded up: 8 bits gives 1, 15 or 16 bits
								// give 2, 24 bits gives 3.
								int bytes = (bits + 7) / 8;
								int lence = rawData.readShort();
								int id = rawData.readShort();
								int sid = rawData.getPosition();
								rawData.skip(lence);
								byte[] rgba = new byte[width * height * bytes];
								// rows are stored bottom-up
								int p = (height - 1) * (width * bytes);
								// Copies source rows in stream order into destination rows from
								// last to first, so the first source row ends up at the bottom of
								// rgba.
								for (int row = 0; row < height; row++) {
									rawData.readBytes(rgba, p, sid, width * bytes);
									p -= width * bytes;
									sid += width * bytes;
								}
								sink.putBitmap(opacity, id, new ImageDecoder(rgba, width, height));
								break;
							}

							// Palette record with cnt entries of four bytes each. The first three
							// bytes of an entry go to r, g and b, the fourth is skipped, and the
							// arrays are passed to ColorMap in b, g, r order.
							case 1: {
								byte[] r = null;byte[] g = null;byte[] b = null;
								int k = 0;
								int op = rawData.readByte();
								int cnt = rawData.readShort();
								// Four bytes per entry, so 16 entries read 64 bytes.
								byte[] q = new byte[cnt << 2];
								b = new byte[cnt];
								g = new byte[cnt];
								r = new byte[cnt];
								rawData.readBytes(q, 0, rawData.getPosition(), q.length);
								rawData.skip(q.length);
								for (int j = 0; j < cnt; j++) {
									r[j] = q[k++];
									g[j] = q[k++];
									b[j] = q[k++];
									k++;
								}

								ColorMap cmod = new ColorMap(8, cnt, b, g, r);
								sink.setPalette(op, cmod);
								break;
							}
							// Compressed bitmap. It is decoded and cached only when the pixel size
							// rounds to one byte; otherwise nothing is stored and the jump to the
							// record end skips it.
							case 2: {
								int opacity = rawData.readByte();
								rawData.readByte();
								int width = rawData.readByte();
								int height = rawData.readByte();
								int bit = rawData.readByte();
								int bpp = (bit + 7) / 8;
								rawData.readShort();
								int id = rawData.readShort();
								int bufferLen = 0;
								// Both layouts consume eight bytes and take the second short as
								// the compressed length.
								if (Config.legacyFormat) {
									rawData.readShort();
									bufferLen = rawData.readShort();
									rawData.readShort();
									rawData.readShort();
								} else {
									rawData.skip(2);
									bufferLen = rawData.readShort();
									rawData.readShort();
									rawData.readShort();
								}
								if (bpp == 1) {
									byte[] bmp = ImageDecoder.decompress(width, height,
											bufferLen, rawData);
									sink.putBitmap(opacity, id, new ImageDecoder(bmp, width, height));
								}
								break;
							}
							// Glyph record: cnt glyphs, each made of five shorts followed by its
							// packed one-bit rows.
							case 3: {
								int op = rawData.readByte();
								int cnt = rawData.readByte();
								for (int j = 0; j < cnt; j++) {
									int opacity = rawData.readShort();
									int id = rawData.readShort();
									int height = rawData.readShort();
									int width = rawData.readShort();
									int rowCount = rawData.readShort();
									// Rows of ceil(width/8) bytes, with the total rounded up to a
									// multiple of 4: width 10 gives 2 bytes per row, and 9 rows
									// give 18 bytes, stored as 20.
									int bmpSize = (rowCount * ((width + 7) / 8) + 3) & ~3;
									// A size that overflowed to a negative value, or that exceeds
									// the bytes left, raises FormatException. The catch below logs
									// it, and the record is skipped through its end position.
									if (bmpSize < 0 || bmpSize > rawData.getLimit() - rawData.getPosition()) {
										throw new FormatException(ErrorMessages.getErrorText(28));
									}
									byte[] bmp = new byte[bmpSize];
									rawData.readBytes(bmp, 0, rawData.getPosition(), bmpSize);
									rawData.skip(bmpSize);
									Glyph glyph = new Glyph(op, opacity, id, height, width, rowCount, bmp);
									sink.setGlyph(glyph);
								}
								break;
							}
							// Types 4 and 5 both use readImageData, uncompressed and compressed
							// respectively, with size1 as its flags.
							case 4: {
								try {
									readImageData(rawData, size1, false);
								} catch (IOException ioe) {
									throw new ProtocolException(ioe.getMessage());
								}
								break;
							}
							case 5: {
								try {
									readImageData(rawData, size1, true);
								} catch (IOException ioe) {
									throw new ProtocolException(ioe.getMessage());
								}
								break;
							}
						}
					} catch (Exception ignored) {
						ByteUtil.logError("pS" + packetType, ignored);
					}
					rawData.setPosition(size3);
				} else {
					// Bit 0x8 brings a new order type byte; without it, the type of the previous
					// order is reused.
					if ((controlField & 0x8) != 0) {
						context.setState(rawData.readByte());
					}
					int dataSize;
					// The mask size follows the number of fields the order type has: 2 bytes for
					// types 1, 9 and 13, 3 bytes for 14 and 27, and 1 byte for the rest.
					switch (context.getState()) {
						case 1:
						case 9:
						case 13:
							dataSize = 2;
							break;
						case 14:
						case 27:
							dataSize = 3;
							break;
						default:
							dataSize = 1;
							break;
					}
					int baseControl = readValue(rawData, controlField, dataSize);

					// Bit 0x4 applies a clip for this order only. With 0x20 also set, the previous
					// bounds are reused unchanged; otherwise a flag byte updates them.
					if ((controlField & 0x4) != 0) {
						if ((controlField & 0x20) == 0) {
							Bounds bounds = context.getBounds();
							int boundsFlags;
							// In the bounds flag byte, bits 0x1 to 0x8 read an absolute short for
							// left, top, right and bottom, and bits 0x10 to 0x80 read a signed
							// byte added to the old value. When both bits for an edge are set, the
							// absolute form wins.
							if (((boundsFlags = rawData.readByte()) & 0x1) != 0) {
								bounds.setLeft(readOffset(rawData, bounds.getLeft(), false));
							} else if ((boundsFlags & 0x10) != 0) {
								bounds.setLeft(readOffset(rawData, bounds.getLeft(), true));
							}
							if ((boundsFlags & 0x2) != 0) {
								bounds.setTop(readOffset(rawData, bounds.getTop(), false));
							} else if ((boundsFlags & 0x20) != 0) {
								bounds.setTop(readOffset(rawData, bounds.getTop(), true));
							}
							if ((boundsFlags & 0x4) != 0) {
								bounds.setRight(readOffset(rawData, bounds.getRight(), false));
							} else if ((boundsFlags & 0x40) != 0) {
								bounds.setRight(readOffset(rawData, bounds.getRight(), true));
							}
							if ((boundsFlags & 0x8) != 0) {
								bounds.setBottom(readOffset(rawData, bounds.getBottom(), false));
							} else if ((boundsFlags & 0x80) != 0) {
								bounds.setBottom(readOffset(rawData, bounds.getBottom(), true));
							}
							// Checked only after all four edges are read. This FormatException is
							// outside any catch and ends decodeRecords.
							if (rawData.getPosition() > rawData.getLimit()) {
								throw new FormatException(ErrorMessages.getErrorText(28));
							}
						}
						target.setClip(context.getBounds());
					}

					boolean relative;
					// Bit 0x10 makes coordinate fields signed byte deltas to their previous values
					// instead of absolute shorts.
					if ((controlField & 0x10) != 0) {
						relative = true;
					} else {
						relative = false;
					}
					int state = -1;
					// Errors in an order's body are logged with the order type and swallowed, and
					// the loop continues with the next record.
					try {
						switch (state = context.getState()) {
							// Each case updates only the fields whose mask bit is set, then draws
							// with the full stored state.
							case 0: {
								DstBltOrder dstBlt = context.getDstBlt();
								if ((baseControl & 0x1) != 0) {
									dstBlt.setX(readOffset(rawData, dstBlt
											.getX(), relative));
								}
								if ((baseControl & 0x2) != 0) {
									dstBlt.setY(readOffset(rawData, dstBlt
											.getY(), relative));
								}
								if ((baseControl & 0x4) != 0) {
									dstBlt.setWidth(readOffset(rawData, dstBlt
											.getWidth(), relative));
								}
								if ((baseControl & 0x8) != 0) {
									dstBlt.setHeight(readOffset(rawData, dstBlt
											.getHeight(), relative));
								}
								if ((baseControl & 0x10) != 0) {
									dstBlt.setRop(rawData.readByte() & 0xF);
								}
								target.copyBitmap(dstBlt);
								break;
							}

							case 1: {
								PatBltOrder patBlt = context.getPatBlt();
								if ((baseControl & 0x1) != 0) {
									patBlt.setX(readOffset(rawData,
											patBlt.getX(), relative));
								}
								if ((baseControl & 0x2) != 0) {
									patBlt.setY(readOffset(rawData,
											patBlt.getY(), relative));
								}
								if ((baseControl & 0x4) != 0) {
									patBlt.setWidth(readOffset(rawData,
											patBlt.getWidth(), relative));
								}
								if ((baseControl & 0x8) != 0) {
									patBlt.setHeight(readOffset(rawData,
											patBlt.getHeight(), relative));
								}
								if ((baseControl & 0x10) != 0) {
									int b = rawData.readByte();
									// Keeps bits 0-1 and moves bits 4-5 down to bits 2-3: 0xF0
									// becomes 0xC, and 0x33 becomes 0xF.
									int rop = (b & 0x3) | ((b & 0x30) >> 2);
									patBlt.setRop(rop);
								}
								if ((baseControl & 0x20) != 0) {
									patBlt.setBackColor(readRgb(rawData));
								}
								if ((baseControl & 0x40) != 0) {
									patBlt.setForeColor(readRgb(rawData));
								}
								// Brush field flags are the mask bits from 0x80 upward.
								readBrush(rawData, patBlt.getBrush(), baseControl >> 7);
								target.drawBrush(patBlt);
								break;
							}

							case 2: {
								ScrBltOrder scrBlt = context.getScrBlt();
								if ((baseControl & 0x1) != 0) {
									scrBlt.setX(readOffset(rawData, scrBlt.getX(),
											relative));
								}
								if ((baseControl & 0x2) != 0) {
									scrBlt.setY(readOffset(rawData, scrBlt
											.getY(), relative));
								}
								if ((baseControl & 0x4) != 0) {
									scrBlt.setWidth(readOffset(rawData, scrBlt.getWidth(),
											relative));
								}
								if ((baseControl & 0x8) != 0) {
									scrBlt.setHeight(readOffset(rawData, scrBlt
											.getHeight(), relative));
								}
								if ((baseControl & 0x10) != 0) {
									scrBlt.setRop(rawData.readByte() & 0xF);
								}
								if ((baseControl & 0x20) != 0) {
									scrBlt.setSourceX(readOffset(rawData, scrBlt.getSourceX(),
											relative));
								}
								if ((baseControl & 0x40) != 0) {
									scrBlt.setSourceY(readOffset(rawData,
											scrBlt.getSourceY(), relative));
								}
								target.drawOffsetBitmap(scrBlt);
								break;
							}


							// Line order: the 0x1 field and the 0x20 color are read only to keep
							// the stream aligned, and the drawn color comes from the pen.
							case 9: {
								LineToOrder lineTo = context.getLineTo();
								if ((baseControl & 0x1) != 0) {
									rawData.readShort();
								}
								if ((baseControl & 0x2) != 0) {
									lineTo.setStartX(readOffset(rawData, lineTo.getStartX(), relative));
								}
								if ((baseControl & 0x4) != 0) {
									lineTo.setStartY(readOffset(rawData, lineTo.getStartY(), relative));
								}
								if ((baseControl & 0x8) != 0) {
									lineTo.setEndX(readOffset(rawData, lineTo.getEndX(),
											relative));
								}
								if ((baseControl & 0x10) != 0) {
									lineTo.setEndY(readOffset(rawData, lineTo.getEndY(),
											relative));
								}
								if ((baseControl & 0x20) != 0) {
									readRgb(rawData);
								}
								if ((baseControl & 0x40) != 0) {
									lineTo.setRop(rawData.readByte());
								}
								// Pen fields use mask bits from 0x80 upward; the first two are
								// read and discarded.
								int penFlags = baseControl >> 7;
								if ((penFlags & 1) != 0) {
									rawData.readByte();
								}
								if ((penFlags & 2) != 0) {
									rawData.readByte();
								}
								if ((penFlags & 4) != 0) {
									lineTo.pen.setColor(readRgb(rawData));
								}
								// Only operations 1 to 16 are drawn, passed zero-based (1 becomes
								// 0, 16 becomes 15). Other values draw nothing but still keep the
								// stored fields.
								if (lineTo.getRop() >= 1 && lineTo.getRop() <= 16) {
									target.drawLine(lineTo.getStartX(), lineTo.getStartY(), lineTo.getEndX(), lineTo.getEndY(),
											lineTo.pen.getColor(), lineTo.getRop() - 1);
								}
								break;
							}

							case 10: {
								Bounds rect = context.getOpaqueRect();

								if ((baseControl & 0x1) != 0) {
									rect.setLeft(readOffset(rawData, rect.getLeft(),
											relative));
								}
								if ((baseControl & 0x2) != 0) {
									rect.setTop(readOffset(rawData, rect.getTop(),
											relative));
								}
								if ((baseControl & 0x4) != 0) {
									rect.setRight(readOffset(rawData, rect.getRight(),
											relative));
								}
								if ((baseControl & 0x8) != 0) {
									rect.setBottom(readOffset(rawData, rect
											.getBottom(), relative));
								}

								// each flag replaces one byte of the stored color
								if ((baseControl & 0x10) != 0) {
									this.colorValue &= ~(255);
									this.colorValue |= rawData.readByte();
								}
								if ((baseControl & 0x20) != 0) {
									this.colorValue &= ~(255 << 8);
									this.colorValue |= (rawData.readByte() << 8);
								}
								if ((baseControl & 0x40) != 0) {
									this.colorValue &= ~(255 << 16);
									this.colorValue |= (rawData.readByte() << 16);
								}
								// Example: with 0x123456 stored, only bit 0x20 set and byte 0xAB,
								// the color becomes 0x12AB56, which is kept for the next record.
								rect.color = this.colorValue;
								target.fillBrushRect(rect.getLeft(), rect.getTop(),
										rect.getRight(), rect.getBottom(), rect.color);
								break;
							}

							// Glyph index order with 22 mask bits. Clip and box edges are absolute
							// signed shorts, several fields are skipped by size, and bit 0x200000
							// replaces data with a length-prefixed byte run.
							case 27: {
								GlyphIndexOrder glyphIndex = context.getGlyphIndex();
								if ((baseControl & 0x1) != 0) {
									glyphIndex.setFont(rawData.readByte());
								}
								if ((baseControl & 0x2) != 0) {
									glyphIndex.setFlags(rawData.readByte());
								}
								if ((baseControl & 0x4) != 0) {
									rawData.readByte();
								}
								if ((baseControl & 0x8) != 0) {
									glyphIndex.setMixMode(rawData.readByte());
								}
								if ((baseControl & 0x10) != 0) {
									glyphIndex.setTextColor(readRgb(rawData));
								}
								if ((baseControl & 0x20) != 0) {
									glyphIndex.setBoxColor(readRgb(rawData));
								}
								if ((baseControl & 0x40) != 0) {
									glyphIndex.setClipLeft((short) rawData.readShort());
								}
								if ((baseControl & 0x80) != 0) {
									glyphIndex.setClipTop((short) rawData.readShort());
								}
								if ((baseControl & 0x100) != 0) {
									glyphIndex.setClipRight((short) rawData.readShort());
								}
								if ((baseControl & 0x200) != 0) {
									glyphIndex.setClipBottom((short) rawData.readShort());
								}
								if ((baseControl & 0x400) != 0) {
									glyphIndex.setBoxLeft((short) rawData.readShort());
								}
								if ((baseControl & 0x800) != 0) {
									glyphIndex.setBoxTop((short) rawData.readShort());
								}
								if ((baseControl & 0x1000) != 0) {
									glyphIndex.setBoxRight((short) rawData.readShort());
								}
								if ((baseControl & 0x2000) != 0) {
									glyphIndex.setBoxBottom((short) rawData.readShort());
								}
								if ((baseControl & 0x4000) != 0) {
									rawData.skip(1);
								}
								if ((baseControl & 0x8000) != 0) {
									rawData.skip(1);
								}
								if ((baseControl & 0x10000) != 0) {
									rawData.skip(1);
								}
								if ((baseControl & 0x20000) != 0) {
									rawData.skip(4);
								}
								if ((baseControl & 0x40000) != 0) {
									rawData.skip(4);
								}
								if ((baseControl & 0x80000) != 0) {
									glyphIndex.setX((short) rawData.readShort());
								}
								if ((baseControl & 0x100000) != 0) {
									glyphIndex.setY((short) rawData.readShort());
								}
								if ((baseControl & 0x200000) != 0) {
									glyphIndex.setLength(rawData.readByte());
									byte[] raw = new byte[glyphIndex.getLength()];
									rawData.readBytes(raw, 0, rawData.getPosition(),
											raw.length);
									rawData.skip(raw.length);
									glyphIndex.data = raw;
								}
								// Clip and box sizes are passed as right minus left and bottom
								// minus top; a box width of 1 or less means the box is not filled.
								renderGlyphs(glyphIndex, glyphIndex.getClipRight() - glyphIndex
										.getClipLeft(), glyphIndex.getClipBottom()
										- glyphIndex.getClipTop(), glyphIndex
										.getBoxRight()
										- glyphIndex.getBoxLeft(), glyphIndex
										.getBoxBottom()
										- glyphIndex.getBoxTop());
								break;
							}

							case 13: {
								MemBltOrder memBlt = context.getMemBlt();
								// Reads the cache id, then a byte that is discarded.
								if ((baseControl & 0x1) != 0) {
									memBlt.setCacheId(rawData.readByte());
									rawData.readByte();
								}
								if ((baseControl & 0x2) != 0) {
									memBlt.setX(readOffset(rawData, memBlt.getX(),
											relative));
								}
								if ((baseControl & 0x4) != 0) {
									memBlt.setY(readOffset(rawData, memBlt
											.getY(), relative));
								}
								if ((baseControl & 0x8) != 0) {
									memBlt.setWidth(readOffset(rawData, memBlt.getWidth(),
											relative));
								}
								if ((baseControl & 0x10) != 0) {
									memBlt.setHeight(readOffset(rawData, memBlt
											.getHeight(), relative));
								}
								if ((baseControl & 0x20) != 0) {
									memBlt.setRop(rawData.readByte() & 0xF);
								}
								if ((baseControl & 0x40) != 0) {
									memBlt.setSourceX(readOffset(rawData, memBlt.getSourceX(),
											relative));
								}
								if ((baseControl & 0x80) != 0) {
									memBlt.setSourceY(readOffset(rawData, memBlt
											.getSourceY(), relative));
								}
								if ((baseControl & 0x100) != 0) {
									memBlt.setCacheIndex(rawData.readShort());
								}
								target.drawBitmapFromSource(memBlt);
								break;
							}

							// Same layout as the previous order up to bit 0x80. Then come the
							// colors, brush flags taken from mask bit 0x400 upward (five bits,
							// ending below 0x8000), the cache index and a discarded short.
							case 14: {
								Mem3BltOrder mem3Blt = context.getMem3Blt();
								if ((baseControl & 0x1) != 0) {
									mem3Blt.setCacheId(rawData.readByte());
									rawData.readByte();
								}
								if ((baseControl & 0x2) != 0) {
									mem3Blt.setX(readOffset(rawData, mem3Blt.getX(),
											relative));
								}
								if ((baseControl & 0x4) != 0) {
									mem3Blt.setY(readOffset(rawData, mem3Blt
											.getY(), relative));
								}
								if ((baseControl & 0x8) != 0) {
									mem3Blt.setWidth(readOffset(rawData, mem3Blt.getWidth(),
											relative));
								}
								if ((baseControl & 0x10) != 0) {
									mem3Blt.setHeight(readOffset(rawData, mem3Blt
											.getHeight(), relative));
								}
								if ((baseControl & 0x20) != 0) {
									mem3Blt.setRop(rawData.readByte() & 0xF);
								}
								if ((baseControl & 0x40) != 0) {
									mem3Blt
											.setSourceX(readOffset(rawData, mem3Blt
													.getSourceX(), relative));
								}
								if ((baseControl & 0x80) != 0) {
									mem3Blt.setSourceY(readOffset(rawData, mem3Blt
											.getSourceY(), relative));
								}
								if ((baseControl & 0x100) != 0) {
									mem3Blt.setBackColor(readRgb(rawData));
								}
								if ((baseControl & 0x200) != 0) {
									mem3Blt.setForeColor(readRgb(rawData));
								}
								readBrush(rawData, mem3Blt.getBrush(),
										baseControl >> 10);
								if ((baseControl & 0x8000) != 0) {
									mem3Blt.setCacheIndex(rawData.readShort());
								}
								if ((baseControl & 0x10000) != 0) {
									rawData.readShort();
								}
								target.drawCachedBitmap(mem3Blt);
								break;
							}

							// Type 11 reads no fields and draws nothing.
							case 11:
								break;

							case 22:
								decodePolyline(rawData, context.getPolyline(),
										baseControl, relative);
								break;

							// Any other type returns from decodeRecords at once, so later records
							// in the packet and the final position check are skipped.
							default:
								return;
						}
					} catch (Exception ignored) {
						ByteUtil.logError("pO" + state, ignored);
					}

					// Removes this order's clip so it does not carry over to the next order.
					if ((controlField & 0x4) != 0) {
						target.resetClip();
					}
				}
			} else {
				// A control byte without bit 0x1 is rejected, which ends decoding of the packet.
				throw new FormatException(ErrorMessages.getErrorText(26));
			}
		}

		// Every record must be consumed exactly; ending before or after packetSize is an error.
		if (rawData.getPosition() != packetSize) {
			throw new FormatException(ErrorMessages.getErrorText(27));
		}
	}

	/**
	 * Passes the cache held at this moment, so setSink must run first for the surface to receive
	 * it.
	 */
	public final void setTarget(Surface target) {
		this.target = target;
		target.setImageSource(sink);
	}

	/**
	 * Reads a cache bitmap. In flag1, the low three bits give the cache number, 0x100 means eight
	 * bytes to skip, and 0x80 means one byte serves as both width and height. The pixel size comes
	 * from Config.bytesPerPixel, not from the record.
	 */
	private static void readImageData(ByteArrayStream arg, int flag1, boolean flag2) throws ProtocolException {
		int opacity = flag1 & 0x7;
		int bpp = Config.bytesPerPixel;
		if ((flag1 & 0x100) != 0) {
			arg.readBytes(new byte[8], 0, arg.getPosition(), 8);
			arg.skip(8);
		}
		int width;
		int height;
		if ((flag1 & 0x80) != 0) {
			height = width = arg.readByte();
		} else {
			width = arg.readByte();
			height = arg.readByte();
		}
		// Big-endian length with the top two bits masked off, giving 0 to 16383.
		int bufferLen = arg.readShortBE() & 0x3FFF;
		int entryId = arg.readByte();
		// A set top bit makes the id two bytes, with the low seven bits as the high byte, so 0x81
		// 0x02 gives 258.
		if ((entryId & 0x80) != 0)
			entryId = ((entryId ^ 0x80) << 8) + arg.readByte();

		byte[] data = new byte[width * height * bpp];
		ImageDecoder image;
		// Compressed data is decoded only at one byte per pixel; any other size, or a null result
		// from decompress, leaves the cache untouched.
		if (flag2) {
			byte[] bmp = null;
			if (bpp == 1)
				bmp = ImageDecoder.decompress(width, height, bufferLen, arg);
			if (bmp == null)
				return;
			image = new ImageDecoder(bmp, width, height);
		} else {
			// Copies source row height-1-i into destination row i, which flips the bottom-up rows.
			// decodeRecords then moves the stream to the record end.
			for (int i = 0; i < height; i++)
				arg.readBytes(data, i * (width * bpp), arg.getPosition() + (height - i - 1) * (width * bpp), width * bpp);
			image = new ImageDecoder(data, width, height);
		}
		sink.putBitmap(opacity, entryId, image);
	}

	/**
	 * Updates a brush in place from flag bits: 0x1 and 0x2 each read a byte into the origin, 0x4
	 * reads the style, 0x8 the first pattern byte, and 0x10 the other seven. Parts whose bit is
	 * clear keep their old values.
	 */
	private static void readBrush(ByteArrayStream rawData, Brush obj, int flags) {
		if ((flags & 1) != 0)
			obj.setOrigin(rawData.readByte());
		if ((flags & 2) != 0)
			obj.setOrigin(rawData.readByte());
		if ((flags & 4) != 0)
			obj.setStyle(rawData.readByte());
		byte[] data = obj.getData();
		if ((flags & 8) != 0)
			data[0] = (byte) rawData.readByte();
		if ((flags & 16) != 0) {
			for (int i = 1; i < 8; i++) {
				data[i] = (byte) rawData.readByte();
			}
		}
		obj.setData(data);
	}

	/**
	 * block is the field mask and flag the relative-coordinate switch. After the fields are
	 * updated, one segment is drawn per point, starting from the stored x and y.
	 */
	private void decodePolyline(ByteArrayStream rawData, PolylineOrder polyline, int block, boolean flag) {
		if ((block & 1) != 0)
			polyline.setX(readOffset(rawData, polyline.getX(), flag));
		if ((block & 2) != 0)
			polyline.setY(readOffset(rawData, polyline.getY(), flag));
		if ((block & 4) != 0)
			polyline.setRop(rawData.readByte());
		if ((block & 16) != 0)
			polyline.setColor(readRgb(rawData));
		if ((block & 32) != 0)
			polyline.setPoints(rawData.readByte());
		if ((block & 64) != 0) {
			int count = rawData.readByte();
			polyline.setLength(count);
			byte[] buffer = new byte[count];
			for (int i = 0; i < count; i++) {
				buffer[i] = (byte) rawData.readByte();
			}

			polyline.deltas = buffer;
		}
		int x = polyline.getX();
		int y = polyline.getY();
		int color = polyline.getColor();
		int length = polyline.getLength();
		byte[] deltas = polyline.deltas;
		int points = polyline.getPoints();
		// Read cursor for the deltas, held in a one-element array so readCompactInt can advance
		// it. It starts after the flag bytes, (points - 1) / 4 + 1 of them: 1 to 4 points need
		// one, and 5 points need two.
		int[] pos = new int[1];
		// the point deltas follow one flag byte per four points
		pos[0] = (points - 1) / 4 + 1;
		int pointFlags = 0;
		int flagIndex = 0;
		// The stored operation is one-based, while drawLine takes it zero-based.
		int rop = polyline.getRop() - 1;
		// Stops after points segments or when the cursor reaches the stored delta length,
		// whichever comes first.
		for (int i = 0; i < points && pos[0] < length; i++) {
			int startX = x;
			int startY = y;
			// Each flag byte covers four points, two bits each, starting at the top bits.
			if (i % 4 == 0) {
				pointFlags = deltas[flagIndex++];
			}
			// When neither bit is set, both deltas are read.
			if ((pointFlags & 0xc0) == 0) {
				pointFlags |= 0xc0;
			}
			if ((pointFlags & 0x40) != 0) {
				x += Surface.readCompactInt(deltas, pos);
			}
			if ((pointFlags & 0x80) != 0) {
				y += Surface.readCompactInt(deltas, pos);
			}
			target.drawLine(startX, startY, x, y, color, rop);
			// Shifts the next point's two bits into the 0xC0 position.
			pointFlags <<= 2;
		}
	}

	/**
	 * Returns a new coordinate. With base true, it is the second argument plus the next byte taken
	 * as signed (0xFE adds -2); otherwise it is an absolute short and the second argument is
	 * ignored.
	 */
	private static int readOffset(ByteArrayStream rawData, int flags, boolean base)
	{
		if (base)
			return flags + (byte) rawData.readByte();
		return rawData.readShort();
	}

	/**
	 * Three bytes with the first one lowest: 0x10 0x20 0x30 give 0x302010.
	 */
	private static int readRgb(ByteArrayStream rawData) {
		return rawData.readByte() | rawData.readByte() << 8 | rawData.readByte() << 16;
	}

	/**
	 * Replaces the cache for all instances; a surface set earlier through setTarget is not handed
	 * the new one.
	 */
	public static void setSink(BitmapCache sink) {
		OpcodeDecoder.sink = sink;
	}

	/**
	 * Draws a glyph run from order.data. A plain entry is a glyph index, optionally followed by an
	 * advance; 255 stores bytes from the run start as a cache fragment, and 254 replays a stored
	 * fragment. After either of those, offset and length are rebased so that l counts from zero
	 * again.
	 */
	private void renderGlyphs(GlyphIndexOrder order, int width1, int height1, int width2,
							  int height2) throws ProtocolException {
		byte[] dat = order.data;
		int offset = 0;
		int length = order.getLength();
		int x = order.getX();
		int y = order.getY();
		// A box wider than 1 pixel is filled with the box color; otherwise the clip area is filled
		// only when the mix mode is 1.
		if (width2 > 1) {
			target.fillBrushRect(order.getBoxLeft(), order.getBoxTop(),
					width2, height2, order.getBoxColor());
		} else if (order.getMixMode() == 1) {
			target.fillBrushRect(order.getClipLeft(), order.getClipTop(),
					width1, height1, order.getBoxColor());
		}

		for (int l = offset; l < length;) {
			switch (dat[offset + l] & 0xFF) {
				case 254: {
					// replays a cached glyph run
					ByteChunk obj = null;
					Glyph glyph = null;
					// If the fragment's second byte is 0 and flag 0x20 is clear, the entry's third
					// byte moves y (with flag 0x4) or x before the replay.
					if ((obj = sink
							.getFragment(dat[offset + l + 1] & 0xFF)) != null) {
						if (obj.getData()[1] == 0
								&& (order.getFlags() & 0x20) == 0) {
							if ((order.getFlags() & 0x4) != 0)
								y += dat[offset + l + 2] & 0xFF;
							else
								x += dat[offset + l + 2] & 0xFF;
						}
					}
					// The entry is three bytes when a third byte exists, and two bytes otherwise.
					if (l + 2 < length)
						l += 3;
					else
						l += 2;
					length -= l;
					offset = l;
					l = 0;
					byte[] myData = obj.getData();
					// Replays the fragment bytes with the same glyph and advance rules as the
					// default case below.
					for (int q = 0; q < obj.getType(); q++) {
						glyph = sink.getGlyph(order.getFont(),
								myData[q] & 0xFF);
						if ((order.getFlags() & 0x20) == 0) {
							if ((myData[++q] & 0xFF & 0x80) != 0) {
								if ((order.getFlags() & 0x4) != 0) {
									y += signExtend16((myData[q + 1] & 0xFF)
											| ((myData[q + 2] & 0xFF) << 8));
									q += 2;
								} else {
									x += signExtend16((myData[q + 1] & 0xFF)
											| ((myData[q + 2] & 0xFF) << 8));
									q += 2;
								}
							} else if ((order.getFlags() & 0x4) != 0)
								y += myData[q] & 0xFF;
							else
								x += myData[q] & 0xFF;
						}
						if (glyph != null) {
							target.drawMonoBitmap(order.getMixMode(), x
											+ (short) glyph.getOffsetX(), y
											+ (short) glyph.getOffsetY(),
									glyph.getWidth(), glyph.getHeight(),
									glyph.getData(), order.getBoxColor(), order
											.getTextColor());

							if ((order.getFlags() & 0x20) != 0)
								x += glyph.getWidth();
						}
					}

					break;
				}

				case 255:
					// stores the preceding glyph run in the cache
					if (l + 2 < length) {
						// Entry layout: 255, fragment id, size. size bytes starting at the run
						// start are copied into the fragment.
						byte[] buffer = new byte[dat[offset + l + 2] & 0xFF];
						System.arraycopy(dat, offset, buffer, 0, dat[offset
								+ l + 2] & 0xFF);
						ByteChunk obj = new ByteChunk(dat[offset + l + 2] & 0xFF,
								buffer);
						sink.setFragment(dat[offset + l + 1] & 0xFF, obj);
						l += 3;
						length -= l;
						offset = l;
						l = 0;
					} else
						throw new ProtocolException();
					break;

				default:
					Glyph glyph = sink.getGlyph(order.getFont(), dat
							[offset + l] & 0xFF);
					// Without flag 0x20, each glyph index is followed by an advance; with it, x
					// advances by the glyph width after drawing.
					if ((order.getFlags() & 0x20) == 0) {
						// A byte with its top bit set means a two-byte little-endian signed
						// advance follows, so 0x80 0xF6 0xFF moves by -10; otherwise the byte
						// itself (0 to 127) is added. Flag 0x4 sends the advance to y instead of
						// x.
						if (((dat[offset + ++l] & 0xFF) & 0x80) != 0) {
							if ((order.getFlags() & 0x4) != 0) {
								y += signExtend16((dat[offset + l + 1] & 0xFF)
										| ((dat[offset + l + 2] & 0xFF) << 8));
								l += 2;
							} else {
								x += signExtend16((dat[offset + l + 1] & 0xFF)
										| ((dat[offset + l + 2] & 0xFF) << 8));
								l += 2;
							}
						} else if ((order.getFlags() & 0x4) != 0)
							y +=  dat[offset + l] & 0xFF;
						else
							x += dat[offset + l] & 0xFF;
					}
					// Glyph offsets are taken as signed shorts. A glyph missing from the cache is
					// not drawn, and with flag 0x20 it does not advance x.
					if (glyph != null) {
						target.drawMonoBitmap(order.getMixMode(), x
										+ (short) glyph.getOffsetX(), y
										+ (short) glyph.getOffsetY(),
								glyph.getWidth(), glyph.getHeight(),
								glyph.getData(), order.getBoxColor(), order.getTextColor());

						if ((order.getFlags() & 0x20) != 0)
							x += glyph.getWidth();
					}
					l++;
					break;
			}
		}
	}

	/**
	 * Treats the low 16 bits as a two's-complement value: 0xFFF6 gives -10, and 0x7FFF stays
	 * 32767. Values with bit 15 clear are returned unchanged.
	 */
	private static int signExtend16(int x) {
		if ((x & 0x8000) != 0) {
			return -(((~(x & 0xFFFF)) & 0xFFFF) + 1);
		}
		return x;
	}
}
