import java.io.IOException;

public final class OpcodeDecoder {
	private StateBundle context = null;

	private Surface target = null;

	private static TileMap sink = null;

	private int colorValue = 0;

	public OpcodeDecoder() {
		context = null;
		target = null;
		context = new StateBundle();
	}

	public final void reset() {
		context.resetAll();
		context.setState(1);
	}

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

	public final void decodeRecords(ByteArrayStream rawData, int packetSize, int iterations)
			throws FormatException {
		for (int i = 0; i < iterations; i++) {
			int controlField;
			if (((controlField = rawData.readByte()) & 0x1) != 0) {
				if ((controlField & 0x2) != 0) {
					int headerSize = rawData.readShort();
					int size1 = rawData.readShort();
					int size2 = rawData.readByte();

					int size3 = (rawData.getPosition() + headerSize) + 7;
					int packetType = -1;
					try {
						switch (packetType = size2) {
							case 0: {
								int opacity = rawData.readByte();
								rawData.skip(1);
								int width = rawData.readByte();
								int height = rawData.readByte();
								int bits = rawData.readByte();
								int bytes = (bits + 7) / 8;
								int lence = rawData.readShort();
								int id = rawData.readShort();
								int sid = rawData.getPosition();
								rawData.skip(lence);
								byte[] rgba = new byte[width * height * bytes];
								// rows are stored bottom-up
								int p = (height - 1) * (width * bytes);
								for (int row = 0; row < height; row++) {
									rawData.readBytes(rgba, p, sid, width * bytes);
									p -= width * bytes;
									sid += width * bytes;
								}
								sink.cacheSprite(opacity, id, new ImageDecoder(rgba, width, height));
								break;
							}

							case 1: {
								byte[] r = null;byte[] g = null;byte[] b = null;
								int k = 0;
								int op = rawData.readByte();
								int cnt = rawData.readShort();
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
								sink.setLayer(op, cmod);
								break;
							}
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
									sink.cacheSprite(opacity, id, new ImageDecoder(bmp, width, height));
								}
								break;
							}
							case 3: {
								int op = rawData.readByte();
								int cnt = rawData.readByte();
								for (int j = 0; j < cnt; j++) {
									int opacity = rawData.readShort();
									int id = rawData.readShort();
									int height = rawData.readShort();
									int width = rawData.readShort();
									int rowCount = rawData.readShort();
									int bmpSize = (rowCount * ((width + 7) / 8) + 3) & ~3;
									if (bmpSize < 0 || bmpSize > rawData.getLimit() - rawData.getPosition()) {
										throw new FormatException(ErrorMessages.getErrorText(28));
									}
									byte[] bmp = new byte[bmpSize];
									rawData.readBytes(bmp, 0, rawData.getPosition(), bmpSize);
									rawData.skip(bmpSize);
									Crypto hub = new Crypto(op, opacity, id, height, width, rowCount, bmp);
									sink.setTile(hub);
								}
								break;
							}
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
					if ((controlField & 0x8) != 0) {
						context.setState(rawData.readByte());
					}
					int dataSize;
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

					if ((controlField & 0x4) != 0) {
						if ((controlField & 0x20) == 0) {
							Bounds bounds = context.getBounds2();
							int boundsFlags;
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
							if (rawData.getPosition() > rawData.getLimit()) {
								throw new FormatException(ErrorMessages.getErrorText(28));
							}
						}
						target.setClip(context.getBounds2());
					}

					boolean relative;
					if ((controlField & 0x10) != 0) {
						relative = true;
					} else {
						relative = false;
					}
					int state = -1;
					try {
						switch (state = context.getState()) {
							case 0: {
								CounterSet counters = context.getCounterSet();
								if ((baseControl & 0x1) != 0) {
									counters.setFirst(readOffset(rawData, counters
											.getFirst(), relative));
								}
								if ((baseControl & 0x2) != 0) {
									counters.setSecond(readOffset(rawData, counters
											.getSecond(), relative));
								}
								if ((baseControl & 0x4) != 0) {
									counters.setThird(readOffset(rawData, counters
											.getThird(), relative));
								}
								if ((baseControl & 0x8) != 0) {
									counters.setFourth(readOffset(rawData, counters
											.getFourth(), relative));
								}
								if ((baseControl & 0x10) != 0) {
									counters.setFifth(rawData.readByte() & 0xF);
								}
								target.copyBitmap(counters);
								break;
							}

							case 1: {
								PageState drawBrush = context.getPageState();
								if ((baseControl & 0x1) != 0) {
									drawBrush.setFirst(readOffset(rawData,
											drawBrush.getFirst(), relative));
								}
								if ((baseControl & 0x2) != 0) {
									drawBrush.setSecond(readOffset(rawData,
											drawBrush.getSecond(), relative));
								}
								if ((baseControl & 0x4) != 0) {
									drawBrush.setThird(readOffset(rawData,
											drawBrush.getThird(), relative));
								}
								if ((baseControl & 0x8) != 0) {
									drawBrush.setFourth(readOffset(rawData,
											drawBrush.getFourth(), relative));
								}
								if ((baseControl & 0x10) != 0) {
									int b = rawData.readByte();
									int originX = (b & 0x3) | ((b & 0x30) >> 2);
									drawBrush.setFifth(originX);
								}
								if ((baseControl & 0x20) != 0) {
									drawBrush.setPages(readRgb(rawData));
								}
								if ((baseControl & 0x40) != 0) {
									drawBrush.setIndex(readRgb(rawData));
								}
								readPalette(rawData, drawBrush.getCache(), baseControl >> 7);
								target.drawBrush(drawBrush);
								break;
							}

							case 2: {
								Curve curve = context.getCurve();
								if ((baseControl & 0x1) != 0) {
									curve.setFirst(readOffset(rawData, curve.getFirst(),
											relative));
								}
								if ((baseControl & 0x2) != 0) {
									curve.setSecond(readOffset(rawData, curve
											.getSecond(), relative));
								}
								if ((baseControl & 0x4) != 0) {
									curve.setThird(readOffset(rawData, curve.getThird(),
											relative));
								}
								if ((baseControl & 0x8) != 0) {
									curve.setFourth(readOffset(rawData, curve
											.getFourth(), relative));
								}
								if ((baseControl & 0x10) != 0) {
									curve.setFifth(rawData.readByte() & 0xF);
								}
								if ((baseControl & 0x20) != 0) {
									curve.setSixth(readOffset(rawData, curve.getSixth(),
											relative));
								}
								if ((baseControl & 0x40) != 0) {
									curve.setSeventh(readOffset(rawData,
											curve.getSeventh(), relative));
								}
								target.drawOffsetBitmap(curve);
								break;
							}


							case 9: {
								OrderParser lineOrder = context.getOrderParser();
								if ((baseControl & 0x1) != 0) {
									rawData.readShort();
								}
								if ((baseControl & 0x2) != 0) {
									lineOrder.setX(readOffset(rawData, lineOrder.getX(), relative));
								}
								if ((baseControl & 0x4) != 0) {
									lineOrder.setY(readOffset(rawData, lineOrder.getY(), relative));
								}
								if ((baseControl & 0x8) != 0) {
									lineOrder.setWidth(readOffset(rawData, lineOrder.getWidth(),
											relative));
								}
								if ((baseControl & 0x10) != 0) {
									lineOrder.setHeight(readOffset(rawData, lineOrder.getHeight(),
											relative));
								}
								if ((baseControl & 0x20) != 0) {
									readRgb(rawData);
								}
								if ((baseControl & 0x40) != 0) {
									lineOrder.setCount(rawData.readByte());
								}
								int paletteFlags = baseControl >> 7;
								if ((paletteFlags & 1) != 0) {
									rawData.readByte();
								}
								if ((paletteFlags & 2) != 0) {
									rawData.readByte();
								}
								if ((paletteFlags & 4) != 0) {
									lineOrder.palette.setValue(readRgb(rawData));
								}
								if (lineOrder.getCount() >= 1 && lineOrder.getCount() <= 16) {
									target.drawLine(lineOrder.getX(), lineOrder.getY(), lineOrder.getWidth(), lineOrder.getHeight(),
											lineOrder.palette.getValue(), lineOrder.getCount() - 1);
								}
								break;
							}

							case 10: {
								Bounds rect = context.getBounds();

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
								rect.flags = this.colorValue;
								target.fillBrushRect(rect.getLeft(), rect.getTop(),
										rect.getRight(), rect.getBottom(), rect.flags);
								break;
							}

							case 27: {
								Glyphs glyphs = context.getGlyphs();
								if ((baseControl & 0x1) != 0) {
									glyphs.setHeaderFlags(rawData.readByte());
								}
								if ((baseControl & 0x2) != 0) {
									glyphs.setSrcBottom(rawData.readByte());
								}
								if ((baseControl & 0x4) != 0) {
									rawData.readByte();
								}
								if ((baseControl & 0x8) != 0) {
									glyphs.setSrcTop(rawData.readByte());
								}
								if ((baseControl & 0x10) != 0) {
									glyphs.setDstLeft(readRgb(rawData));
								}
								if ((baseControl & 0x20) != 0) {
									glyphs.setDstRight(readRgb(rawData));
								}
								if ((baseControl & 0x40) != 0) {
									glyphs.setDstTop((short) rawData.readShort());
								}
								if ((baseControl & 0x80) != 0) {
									glyphs.setPenX((short) rawData.readShort());
								}
								if ((baseControl & 0x100) != 0) {
									glyphs.setDstBottom((short) rawData.readShort());
								}
								if ((baseControl & 0x200) != 0) {
									glyphs.setPenY((short) rawData.readShort());
								}
								if ((baseControl & 0x400) != 0) {
									glyphs.setFlags((short) rawData.readShort());
								}
								if ((baseControl & 0x800) != 0) {
									glyphs.setAlpha((short) rawData.readShort());
								}
								if ((baseControl & 0x1000) != 0) {
									glyphs.setColor((short) rawData.readShort());
								}
								if ((baseControl & 0x2000) != 0) {
									glyphs.setMode((short) rawData.readShort());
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
									glyphs.setSrcLeft((short) rawData.readShort());
								}
								if ((baseControl & 0x100000) != 0) {
									glyphs.setSrcRight((short) rawData.readShort());
								}
								if ((baseControl & 0x200000) != 0) {
									glyphs.setLength(rawData.readByte());
									byte[] raw = new byte[glyphs.getLength()];
									rawData.readBytes(raw, 0, rawData.getPosition(),
											raw.length);
									rawData.skip(raw.length);
									glyphs.data = raw;
								}
								renderGlyphs(glyphs, glyphs.getSrcRight() - glyphs
										.getSrcLeft(), glyphs.getSrcBottom()
										- glyphs.getSrcTop(), glyphs
										.getDstRight()
										- glyphs.getDstLeft(), glyphs
										.getDstBottom()
										- glyphs.getDstTop());
								break;
							}

							case 13: {
								Arc arc = context.getArc();
								if ((baseControl & 0x1) != 0) {
									arc.setFlags(rawData.readByte());
									rawData.readByte();
								}
								if ((baseControl & 0x2) != 0) {
									arc.setFirst(readOffset(rawData, arc.getFirst(),
											relative));
								}
								if ((baseControl & 0x4) != 0) {
									arc.setSecond(readOffset(rawData, arc
											.getSecond(), relative));
								}
								if ((baseControl & 0x8) != 0) {
									arc.setThird(readOffset(rawData, arc.getThird(),
											relative));
								}
								if ((baseControl & 0x10) != 0) {
									arc.setFourth(readOffset(rawData, arc
											.getFourth(), relative));
								}
								if ((baseControl & 0x20) != 0) {
									arc.setFifth(rawData.readByte() & 0xF);
								}
								if ((baseControl & 0x40) != 0) {
									arc.setSixth(readOffset(rawData, arc.getSixth(),
											relative));
								}
								if ((baseControl & 0x80) != 0) {
									arc.setSeventh(readOffset(rawData, arc
											.getSeventh(), relative));
								}
								if ((baseControl & 0x100) != 0) {
									arc.setCount(rawData.readShort());
								}
								target.drawBitmapFromSource(arc);
								break;
							}

							case 14: {
								Statistics stats = context.getStatistics();
								if ((baseControl & 0x1) != 0) {
									stats.setCount(rawData.readByte());
									rawData.readByte();
								}
								if ((baseControl & 0x2) != 0) {
									stats.setFirst(readOffset(rawData, stats.getFirst(),
											relative));
								}
								if ((baseControl & 0x4) != 0) {
									stats.setSecond(readOffset(rawData, stats
											.getSecond(), relative));
								}
								if ((baseControl & 0x8) != 0) {
									stats.setThird(readOffset(rawData, stats.getThird(),
											relative));
								}
								if ((baseControl & 0x10) != 0) {
									stats.setFourth(readOffset(rawData, stats
											.getFourth(), relative));
								}
								if ((baseControl & 0x20) != 0) {
									stats.setFifth(rawData.readByte() & 0xF);
								}
								if ((baseControl & 0x40) != 0) {
									stats
											.setMisses(readOffset(rawData, stats
													.getMisses(), relative));
								}
								if ((baseControl & 0x80) != 0) {
									stats.setErrors(readOffset(rawData, stats
											.getErrors(), relative));
								}
								if ((baseControl & 0x100) != 0) {
									stats.setPages(readRgb(rawData));
								}
								if ((baseControl & 0x200) != 0) {
									stats.setIndex(readRgb(rawData));
								}
								readPalette(rawData, stats.getCache(),
										baseControl >> 10);
								if ((baseControl & 0x8000) != 0) {
									stats.setHits(rawData.readShort());
								}
								if ((baseControl & 0x10000) != 0) {
									rawData.readShort();
								}
								target.drawCachedBitmap(stats);
								break;
							}

							case 11:
								break;

							case 22:
								decodePolyline(rawData, context.getCipherState(),
										baseControl, relative);
								break;

							default:
								return;
						}
					} catch (Exception ignored) {
						ByteUtil.logError("pO" + state, ignored);
					}

					if ((controlField & 0x4) != 0) {
						target.resetClip();
					}
				}
			} else {
				throw new FormatException(ErrorMessages.getErrorText(26));
			}
		}

		if (rawData.getPosition() != packetSize) {
			throw new FormatException(ErrorMessages.getErrorText(27));
		}
	}

	public final void setTarget(Surface target) {
		this.target = target;
		target.setImageSource(sink);
	}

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
		int bufferLen = arg.readShortBE() & 0x3FFF;
		int entryId = arg.readByte();
		if ((entryId & 0x80) != 0)
			entryId = ((entryId ^ 0x80) << 8) + arg.readByte();

		byte[] data = new byte[width * height * bpp];
		ImageDecoder image;
		if (flag2) {
			byte[] bmp = null;
			if (bpp == 1)
				bmp = ImageDecoder.decompress(width, height, bufferLen, arg);
			if (bmp == null)
				return;
			image = new ImageDecoder(bmp, width, height);
		} else {
			for (int i = 0; i < height; i++)
				arg.readBytes(data, i * (width * bpp), arg.getPosition() + (height - i - 1) * (width * bpp), width * bpp);
			image = new ImageDecoder(data, width, height);
		}
		sink.cacheSprite(opacity, entryId, image);
	}

	private static void readPalette(ByteArrayStream rawData, PacketState obj, int flags) {
		if ((flags & 1) != 0)
			obj.setType(rawData.readByte());
		if ((flags & 2) != 0)
			obj.setType(rawData.readByte());
		if ((flags & 4) != 0)
			obj.setLength(rawData.readByte());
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

	private void decodePolyline(ByteArrayStream rawData, CipherState dataStream, int block, boolean flag) {
		if ((block & 1) != 0)
			dataStream.setLeft(readOffset(rawData, dataStream.getLeft(), flag));
		if ((block & 2) != 0)
			dataStream.setTop(readOffset(rawData, dataStream.getTop(), flag));
		if ((block & 4) != 0)
			dataStream.setKind(rawData.readByte());
		if ((block & 16) != 0)
			dataStream.setRight(readRgb(rawData));
		if ((block & 32) != 0)
			dataStream.setBottom(rawData.readByte());
		if ((block & 64) != 0) {
			int count = rawData.readByte();
			dataStream.setCount(count);
			byte[] buffer = new byte[count];
			for (int i = 0; i < count; i++) {
				buffer[i] = (byte) rawData.readByte();
			}

			dataStream.buffer = buffer;
		}
		Surface surface = this.target;
		int x = dataStream.getLeft();
		int y = dataStream.getTop();
		int color = dataStream.getRight();
		int length = dataStream.getCount();
		byte[] deltas = dataStream.buffer;
		int points = dataStream.getBottom();
		int[] pos = new int[1];
		// the point deltas follow one flag byte per four points
		pos[0] = (points - 1) / 4 + 1;
		int pointFlags = 0;
		int flagIndex = 0;
		int rop = dataStream.getKind() - 1;
		for (int i = 0; i < points && pos[0] < length; i++) {
			int startX = x;
			int startY = y;
			if (i % 4 == 0) {
				pointFlags = deltas[flagIndex++];
			}
			if ((pointFlags & 0xc0) == 0) {
				pointFlags |= 0xc0;
			}
			if ((pointFlags & 0x40) != 0) {
				x += Surface.readCompactInt(deltas, pos);
			}
			if ((pointFlags & 0x80) != 0) {
				y += Surface.readCompactInt(deltas, pos);
			}
			surface.drawLine(startX, startY, x, y, color, rop);
			pointFlags <<= 2;
		}
	}

	private static int readOffset(ByteArrayStream rawData, int flags, boolean base)
	{
		if (base)
			return flags + (byte) rawData.readByte();
		return rawData.readShort();
	}

	private static int readRgb(ByteArrayStream rawData) {
		return rawData.readByte() | rawData.readByte() << 8 | rawData.readByte() << 16;
	}

	public static void setSink(TileMap sink) {
		OpcodeDecoder.sink = sink;
	}

	private void renderGlyphs(Glyphs arg, int width1, int height1, int width2,
							  int height2) throws ProtocolException {
		byte[] dat = arg.data;
		int offset = 0;
		int length = arg.getLength();
		int x = arg.getPenX();
		int y = arg.getPenY();
		if (width2 > 1) {
			target.fillBrushRect(arg.getDstLeft(), arg.getDstTop(),
					width2, height2, arg.getMode());
		} else if (arg.getColor() == 1) {
			target.fillBrushRect(arg.getSrcLeft(), arg.getSrcTop(),
					width1, height1, arg.getMode());
		}

		for (int l = offset; l < length;) {
			switch (dat[offset + l] & 0xFF) {
				case 254: {
					// replays a cached glyph run
					ByteChunk obj = null;
					Crypto glyph = null;
					if ((obj = sink
							.getObject(dat[offset + l + 1] & 0xFF)) != null) {
						if (obj.getData()[1] == 0
								&& (arg.getFlags() & 0x20) == 0) {
							if ((arg.getFlags() & 0x4) != 0)
								y += dat[offset + l + 2] & 0xFF;
							else
								x += dat[offset + l + 2] & 0xFF;
						}
					}
					if (l + 2 < length)
						l += 3;
					else
						l += 2;
					length -= l;
					offset = l;
					l = 0;
					byte[] myData = obj.getData();
					for (int q = 0; q < obj.getType(); q++) {
						glyph = sink.getTile(arg.getLayer(),
								myData[q] & 0xFF);
						if ((arg.getFlags() & 0x20) == 0) {
							if ((myData[++q] & 0xFF & 0x80) != 0) {
								if ((arg.getFlags() & 0x4) != 0) {
									y += signExtend16((myData[q + 1] & 0xFF)
											| ((myData[q + 2] & 0xFF) << 8));
									q += 2;
								} else {
									x += signExtend16((myData[q + 1] & 0xFF)
											| ((myData[q + 2] & 0xFF) << 8));
									q += 2;
								}
							} else if ((arg.getFlags() & 0x4) != 0)
								y += myData[q] & 0xFF;
							else
								x += myData[q] & 0xFF;
						}
						if (glyph != null) {
							target.drawMonoBitmap(arg.getColor(), x
											+ (short) glyph.getOffsetX(), y
											+ (short) glyph.getOffsetY(),
									glyph.getWidth(), glyph.getHeight(),
									glyph.getData(), arg.getMode(), arg
											.getAlpha());

							if ((arg.getFlags() & 0x20) != 0)
								x += glyph.getWidth();
						}
					}

					break;
				}

				case 255:
					// stores the preceding glyph run in the cache
					if (l + 2 < length) {
						byte[] buffer = new byte[dat[offset + l + 2] & 0xFF];
						System.arraycopy(dat, offset, buffer, 0, dat[offset
								+ l + 2] & 0xFF);
						ByteChunk obj = new ByteChunk(dat[offset + l + 2] & 0xFF,
								buffer);
						sink.setObject(dat[offset + l + 1] & 0xFF, obj);
						l += 3;
						length -= l;
						offset = l;
						l = 0;
					} else
						throw new ProtocolException();
					break;

				default:
					Crypto glyph = sink.getTile(arg.getLayer(), dat
							[offset + l] & 0xFF);
					if ((arg.getFlags() & 0x20) == 0) {
						if (((dat[offset + ++l] & 0xFF) & 0x80) != 0) {
							if ((arg.getFlags() & 0x4) != 0) {
								y += signExtend16((dat[offset + l + 1] & 0xFF)
										| ((dat[offset + l + 2] & 0xFF) << 8));
								l += 2;
							} else {
								x += signExtend16((dat[offset + l + 1] & 0xFF)
										| ((dat[offset + l + 2] & 0xFF) << 8));
								l += 2;
							}
						} else if ((arg.getFlags() & 0x4) != 0)
							y +=  dat[offset + l] & 0xFF;
						else
							x += dat[offset + l] & 0xFF;
					}
					if (glyph != null) {
						target.drawMonoBitmap(arg.getColor(), x
										+ (short) glyph.getOffsetX(), y
										+ (short) glyph.getOffsetY(),
								glyph.getWidth(), glyph.getHeight(),
								glyph.getData(), arg.getMode(), arg.getAlpha());

						if ((arg.getFlags() & 0x20) != 0)
							x += glyph.getWidth();
					}
					l++;
					break;
			}
		}
	}

	private static int signExtend16(int x) {
		if ((x & 0x8000) != 0) {
			return -(((~(x & 0xFFFF)) & 0xFFFF) + 1);
		}
		return x;
	}
}
