/*
 * Runs one client display session over a PacketChannel: sendLogin connects and sends a login
 * record, then processIncoming loops over received packets until the channel returns nothing. A
 * type-1 packet is answered with a capability reply and a fixed run of short data packets, type 6
 * marks the session deactivated, and type 7 goes to handleMessage. handleMessage hands update and
 * pointer messages to the OpcodeDecoder, drawBitmaps, applyPalette, decodeBitmap or
 * selectCachedBitmap, which paint onto the Surface given to setSurface. Outgoing data packets come
 * from createPacket, which reserves an 18-byte header, and sendPacket fills that header with the
 * requestId taken from the last type-1 packet.
 */
import java.io.IOException;

public class PduHandler{
	public static int FLAG_1=0x01;
	public static int FLAG_2=0x02;
	public static int FLAG_4=0x04;
	public static int FLAG_8=0x08;
	public static int FLAG_32=0x20;
	public static int FLAG_64=0x40;
	
	private final static byte[] magic = {0x4d,0x53,0x54,0x53,0x43,0}; //MSTSC
	/**
	 * Also published as Config.channel in the constructor; processIncoming uses both references,
	 * and they name the same object.
	 */
	public PacketChannel channel = null;
	/**
	 * Stays null until setSurface is called, and drawBitmaps, applyPalette and the cursor methods
	 * dereference it, so setSurface must run before update or pointer messages arrive.
	 */
	private Surface surface = null;
	protected OpcodeDecoder inputHandler = null;
	private BitmapCache bitmapCache = null;
	/**
	 * Offset in currentPacket where the next packet header starts; readNextPacket advances it by
	 * each packet's length field, and handleMessage passes it to the record decoder.
	 */
	private int bufferOffset = 0;
	
	/**
	 * Read from each type-1 packet and written into the capability reply and into every header
	 * built by sendPacket.
	 */
	private int requestId = 0;
	private boolean active = false;
	/**
	 * Received buffer that may hold several packets back to back; null forces readNextPacket to
	 * fetch a new one.
	 */
	private ByteArrayStream currentPacket = null; 
	
	/**
	 * Static, so every constructor call rebuilds these arrays and all instances share the latest
	 * ones.
	 */
	private static byte[] profileBlock = null;
	private static byte[] flagsBlock = null;
	private static byte[] flagsBlockAlias = null;
	
    /**
     * Resets the read cursor and request id, builds the fixed blocks sent in the capability reply,
     * creates the channel, and registers the bitmap cache as the sink of the record decoder.
     */
    public PduHandler(Slots slots){
    	bufferOffset = 0;
    	requestId = 0;
    	active = false;
    	currentPacket = null;
    	
    	// 0x54 is 84 bytes, which is exactly what writeBlock copies for this block when it is sent
    	// with length 88 (84 data bytes plus its 4-byte id and length header).
    	profileBlock = new byte[0x54];
    	profileBlock[0] = 1;
    	profileBlock[4] = 5;
    	profileBlock[5] = 4 & 0xFF;
    	profileBlock[8] = 4;
    	profileBlock[0x10] = 12;
    	
    	// Four data bytes, matching the length 8 given to writeBlock for blocks 12 and 14.
    	flagsBlock = new byte[4];
    	flagsBlock[0] = 1;
    	
    	// Refers to the same array, not a copy, so blocks 12 and 14 always carry identical bytes.
    	flagsBlockAlias = flagsBlock;
    	channel = new PacketChannel(slots);
    	Config.channel = channel;
        inputHandler = new OpcodeDecoder();
        bitmapCache = new BitmapCache();
        // setSink is static, so this registration applies to the decoder class as a whole rather
        // than to the instance made on the line above.
        OpcodeDecoder.setSink(bitmapCache);
    }
    
    /**
     * The 18 extra bytes at slot 3 equal the header that sendPacket later writes there:
     * 2+2+2+4+1+1+2+1+1+2 = 18.
     */
    private ByteArrayStream createPacket(int length)
            throws ProtocolException
        {
    	ByteArrayStream packet = null;
        (packet = channel.allocate(8, length + 18)).setSlotOffset(3, 18);
        return packet;
    }

    private void sendPacket(ByteArrayStream packet, int opcode)
            throws ConnectionException, ProtocolException, IOException
        {

        // Writes the header at the reserved slot, so the payload written after createPacket must
        // already be complete and marked.
        packet.setPosition(packet.getSlot(3));
        // The length runs from the slot to the limit and so includes the 18 header bytes; with an
        // 8-byte payload it is 26, and the field written further down is 26 - 14 = 12.
        int length = packet.getLimit() - packet.getPosition();
        packet.writeShort(length);
        packet.writeShort(23);
        // 0x3e9 is 1001, the same offset the capability reply adds to the channel id.
        packet.writeShort(channel.getChannelId() + 0x3e9);
        packet.writeInt(requestId);
        packet.writeByte(0);
        packet.writeByte(1);
        packet.writeShort(length - 14);
        packet.writeByte(opcode);
        packet.writeByte(0);
        packet.writeShort(0);
        channel.send(packet, 8);
    }

    /**
     * type is an out parameter so the method can return both the buffer, positioned at the packet
     * body, and the packet type; a null result means the channel delivered nothing and ends
     * processIncoming.
     */
    private ByteArrayStream readNextPacket(int type[])
            throws ConnectionException, ProtocolException, FormatException, IOException
        {
    	int length=0;
        // Resumes inside the current buffer while bufferOffset has not reached its limit, which is
        // how several packets in one received buffer are read in turn.
        if(currentPacket != null && bufferOffset < currentPacket.getLimit())
            currentPacket.setPosition(bufferOffset);
        else
        {
            if((currentPacket = channel.receive() )== null)
            	return null;
            bufferOffset = currentPacket.getPosition();
        }
        
        // A normal length moves bufferOffset to the start of the next packet before the body is
        // read.
        if((length = currentPacket.readShort()) != 0x8000)
            bufferOffset += length;
        else
        {
            // A length of 0x8000 marks a special packet: the cursor moves 8 bytes and type 0 is
            // reported, which processIncoming's switch ignores.
            bufferOffset += 8;
            type[0] = 0;
            return currentPacket;
        }
        
        // Only the low four bits are the type, so a value of 0x0017 yields 7 and goes to
        // handleMessage.
        type[0] = currentPacket.readShort() & 0xf;
        // The skip happens only when bytes remain, so a packet that ends right after its type
        // leaves the position at the limit.
        if(currentPacket.getPosition() != currentPacket.getLimit())
            currentPacket.skip(2);
        
        return currentPacket;
    }
    
    // Connects to the server and sends the login packet
    public final void sendLogin(String username, String server, int flags, String domain, String password, String alternateShell, String workingDir)
            throws ConnectionException, ProtocolException, FormatException, IOException
        {
            // The channel is connected before any buffer is allocated, since allocate and send go
            // through the same channel.
            channel.connect(server);
            active = true;
            // Each length is twice the character count because writeString is given two bytes per
            // character; a five-letter user name takes 10 bytes.
            int addressLen = 2 * ErrorMessages.getProtocolText(1).length();
            int dirLen = 2 * ErrorMessages.getProtocolText(2).length();
            int domainLen = 2 * domain.length();
            int userLen = 2 * username.length();
            int passwordLen = 2 * password.length();
            int shellLen = 2 * alternateShell.length();
            int workDirLen = 2 * workingDir.length();
            ByteArrayStream packet = null;
            // The extended layout is used only in extendedMode when sessionMode is not 1, and it
            // always sets flag 0x100.
            if(Config.extendedMode && 1 != Config.sessionMode)
            {
                flags |= 0x100;
                // The size total is built from the same flag tests and empty-string cases as the
                // writes that follow, then adds the fixed-size tail fields.
                int size = 12 + ((flags & 8) == 0 ? 0 : 2) + ((flags & 0x100) == 0 ? 0 : 2);
                size += 2;
                size += 2;
                // An empty domain still costs 2 bytes because a zero short is written in place of
                // the text.
                size += domainLen <= 0 ? 2 : domainLen + 2;
                size += userLen + ((flags & 8) == 0 ? 0 : passwordLen) + ((flags & 0x100) == 0 ? 0 : (flags & 8) == 0 ? 2 : 0);
                size += shellLen <= 0 ? 2 : shellLen + 2;
                size += workDirLen <= 0 ? 2 : workDirLen + 2;
                size += 2;
                size += 2;
                size += addressLen + 2 + dirLen + 2;
                size += 2;
                size += 64;
                size += 20;
                size += 64;
                size += 32;
                size += 6;
                (packet = channel.allocate(72, size)).writeInt(0);
                packet.writeInt(flags);
                packet.writeShort(domainLen);
                packet.writeShort(userLen);
                // The password length and text appear only when flag 8 is set; otherwise, with
                // flag 0x100 set, a zero short is written in both the length list and the string
                // area.
                if((flags & 8) != 0)
                    packet.writeShort(passwordLen);
                if((flags & 0x100) != 0 && (flags & 8) == 0)
                    packet.writeShort(0);
                packet.writeShort(shellLen);
                packet.writeShort(workDirLen);
                if(domainLen > 0)
                	packet.writeString(domain, domainLen);
                else
                    packet.writeShort(0);
                packet.writeString(username, userLen);
                if((flags & 8) != 0)
                	packet.writeString(password, passwordLen);
                if((flags & 0x100) != 0 && (flags & 8) == 0)
                    packet.writeShort(0);
                if(shellLen > 0)
                	packet.writeString(alternateShell, shellLen);
                else
                    packet.writeShort(0);
                if(workDirLen > 0)
                	packet.writeString(workingDir, workDirLen);
                else
                    packet.writeShort(0);
                packet.writeShort(2);
                packet.writeShort(addressLen + 2);
                packet.writeString(ErrorMessages.getProtocolText(1), addressLen);
                packet.writeShort(dirLen + 2);
                packet.writeString(ErrorMessages.getProtocolText(2), dirLen);
                packet.writeShort(65476);
                packet.writeShort(0xffff);
                // The text is followed by a skip that brings the field to 62 bytes in all; a
                // 10-character text writes 20 bytes and skips 42.
                packet.writeString(ErrorMessages.getProtocolText(3), 2 * ErrorMessages.getProtocolText(3).length());
                packet.skip(62 - 2 * ErrorMessages.getProtocolText(3).length());
                packet.writeInt(0xa0000);
                packet.writeInt(0x50000);
                packet.writeInt(3);
                packet.writeInt(0);
                packet.writeInt(0);
                packet.writeString(ErrorMessages.getProtocolText(3), 2 * ErrorMessages.getProtocolText(3).length());
                packet.skip(62 - 2 * "GTB, sommartid".length());
                packet.writeInt(0x30000);
                packet.writeInt(0x50000);
                packet.writeInt(2);
                packet.writeInt(0);
                packet.writeInt(-60);
                packet.writeInt(-2);
                packet.writeInt(Config.extraFlags);
                packet.writeInt(0);
            } else
            {
                (packet = channel.allocate(72, domainLen + 18 + userLen + passwordLen + shellLen + workDirLen + 10)).writeInt(0);
                packet.writeInt(flags);
                packet.writeShort(domainLen);
                packet.writeShort(userLen);
                packet.writeShort(passwordLen);
                packet.writeShort(shellLen);
                packet.writeShort(workDirLen);
                packet.writeString(domain, domainLen);
                packet.writeString(username, userLen);
                packet.writeString(password, passwordLen);
                packet.writeString(alternateShell, shellLen);
                packet.writeString(workingDir, workDirLen);
            } 
            // Called before send, as every builder in this class does after its last write.
            packet.markPosition();
        	byte[] ar = new byte[packet.getLimit()];
        	packet.readBytes(ar, 0, 0, packet.getLimit());
            channel.send(packet,72);
        	long ltime = System.currentTimeMillis();
        }

        /**
         * Marks the session inactive and closes the channel, after which readNextPacket depends on
         * what channel.receive returns.
         */
        public final void reset()
        {
            active = false;
            channel.close();
        }

        /**
         * deactivated is an out flag: set true on a type-6 packet and false once the type-1
         * handshake finishes; the loop returns only when readNextPacket yields null.
         */
        public final void processIncoming(boolean deactivated[], int status[])
            throws ConnectionException, ProtocolException, FormatException, IOException
        {
            int packetType[] = new int[1];
            do
            {
                ByteArrayStream packet;
                if((packet = readNextPacket(packetType))== null)
                    return;
                        ByteArrayStream packet1;
                        switch(packetType[0])
                        {
                        // Handles the server's type-1 packet by sending the capability reply and
                        // then the fixed follow-up sequence on this same thread.
                        case 1:
                        	packet1 = packet;
                            PduHandler self = this;
                            // Read first because the reply below and every later sendPacket header
                            // embed it.
                            self.requestId = packet1.readInt();
                            PduHandler sender = self;
                            // The chosen value, 56 or 48, is passed both to allocate and to send
                            // for this reply.
                            int securityFlags = Config.encryptConfirmActive ? 56 : 48;
                            (packet1 = sender.channel.allocate((byte)securityFlags, 404 + 4 + magic.length)).writeShort(404 + magic.length);
                            packet1.writeShort(19);
                            packet1.writeShort(Config.channel.getChannelId() + 1001);
                            packet1.writeInt(sender.requestId);
                            packet1.writeShort(1002);
                            packet1.writeShort(magic.length);
                            packet1.writeShort(388);
                            // Each writeBytes here is given an explicit position and followed by a
                            // skip of the same count, so the cursor moves past the copied bytes;
                            // writeBlock and the order array use the same pairing.
                            packet1.writeBytes(magic, 0, packet1.getPosition(),magic.length);
                            packet1.skip(magic.length);
                            packet1.writeShort(13);
                            packet1.skip(2);
                            // generalCaps and the later named streams are all the same object as
                            // packet1, so every write advances one shared cursor.
                            ByteArrayStream generalCaps = packet1;
                            packet1.writeShort(1);
                            generalCaps.writeShort(24);
                            generalCaps.writeShort(1);
                            generalCaps.writeShort(3);
                            generalCaps.writeShort(512);
                            // Each set starts with a type short and a length short that counts
                            // those 4 bytes; this set writes 4 + 10 shorts = 24 bytes.
                            generalCaps.writeShort(Config.extendedMode ? 1037 : 0);
                            generalCaps.writeShort(0);
                            generalCaps.writeShort(0);
                            generalCaps.writeShort(0);
                            generalCaps.writeShort(0);
                            generalCaps.writeShort(0);
                            generalCaps.writeShort(0);
                            ByteArrayStream bitmapCaps = packet1;
                            packet1.writeShort(2);
                            bitmapCaps.writeShort(28);
                            bitmapCaps.writeShort(Config.colorDepth);
                            bitmapCaps.writeShort(1);
                            bitmapCaps.writeShort(1);
                            bitmapCaps.writeShort(1);
                            bitmapCaps.writeShort(Config.screenWidth);
                            bitmapCaps.writeShort(Config.screenHeight);
                            bitmapCaps.writeShort(0);
                            bitmapCaps.writeShort(1);
                            bitmapCaps.writeShort(Config.compression ? 1 : 0);
                            bitmapCaps.writeShort(0);
                            bitmapCaps.writeShort(1);
                            bitmapCaps.writeShort(0);
                            ByteArrayStream orderCaps = packet1;
                            // Only the listed indices are assigned; the other entries keep the
                            // zero that new byte arrays start with.
                            byte orderFlags[] = new byte[32];
                            orderFlags[0] = 1;
                            orderFlags[1] = 1;
                            orderFlags[2] = 1;
                            // Index 3 follows Config.memBltOrders, so turning that option off
                            // drops only this entry.
                            orderFlags[3] = (byte)(Config.memBltOrders ? 1 : 0);
                            orderFlags[4] = 0;
                            orderFlags[8] = 1;
                            orderFlags[9] = 1;
                            orderFlags[10] = 1;
                            orderFlags[11] = 0;
                            orderFlags[13] = 1;
                            orderFlags[14] = 1;
                            orderFlags[20] = 0;
                            orderFlags[21] = 0;
                            orderFlags[22] = 1;
                            orderFlags[25] = 0;
                            orderFlags[26] = 0;
                            orderFlags[27] = 1;
                            orderCaps.writeShort(3);
                            // 88 = 4 header bytes + 20 skipped + 6 shorts (12) + 32 flag bytes + 2
                            // + 6 skipped + 3 ints (12).
                            orderCaps.writeShort(88);
                            orderCaps.skip(20);
                            orderCaps.writeShort(1);
                            orderCaps.writeShort(20);
                            orderCaps.writeShort(0);
                            orderCaps.writeShort(1);
                            orderCaps.writeShort(327);
                            orderCaps.writeShort(42);
                            orderCaps.writeBytes(orderFlags, 0,orderCaps.getPosition(), 32);
                            orderCaps.skip(32);
                            orderCaps.writeShort(1697);
                            orderCaps.skip(6);
                            orderCaps.writeInt(0);
                            orderCaps.writeInt(0);
                            orderCaps.writeInt(1252);
                            ByteArrayStream cacheCaps = packet1;
                            packet1.writeShort(4);
                            cacheCaps.writeShort(40);
                            cacheCaps.skip(24);
                            cacheCaps.writeShort(600);
                            cacheCaps.writeShort(256);
                            cacheCaps.writeShort(300);
                            cacheCaps.writeShort(1024);
                            cacheCaps.writeShort(262);
                            cacheCaps.writeShort(4096);
                            ByteArrayStream colorCacheCaps = packet1;
                            packet1.writeShort(10);
                            colorCacheCaps.writeShort(8);
                            colorCacheCaps.writeShort(6);
                            colorCacheCaps.writeShort(0);
                            ByteArrayStream activationCaps = packet1;
                            packet1.writeShort(7);
                            activationCaps.writeShort(12);
                            activationCaps.writeShort(0);
                            activationCaps.writeShort(0);
                            activationCaps.writeShort(0);
                            activationCaps.writeShort(0);
                            ByteArrayStream controlCaps = packet1;
                            packet1.writeShort(5);
                            controlCaps.writeShort(12);
                            controlCaps.writeShort(0);
                            controlCaps.writeShort(0);
                            controlCaps.writeShort(2);
                            controlCaps.writeShort(2);
                            ByteArrayStream pointerCaps = packet1;
                            packet1.writeShort(8);
                            pointerCaps.writeShort(8);
                            pointerCaps.writeShort(0);
                            pointerCaps.writeShort(20);
                            ByteArrayStream shareCaps = packet1;
                            packet1.writeShort(9);
                            shareCaps.writeShort(8);
                            shareCaps.writeShort(0);
                            shareCaps.writeShort(0);
                            // These four blocks bring the 13 sets to 384 bytes; adding the 2-byte
                            // count and the 2 skipped bytes gives the 388 written earlier. Each
                            // data array holds exactly length - 4 bytes: 84, 4, 4 and 48.
                            writeBlock(packet1, 13, 88, profileBlock);
                            writeBlock(packet1, 12, 8, flagsBlock);
                            writeBlock(packet1, 14, 8, flagsBlockAlias);
                            writeBlock(packet1, 16, 52, capabilityBlock);
                            packet1.markPosition();
                            // Config.channel is the same channel as this.channel, set in the
                            // constructor.
                            Config.channel.send(packet1, (byte)securityFlags);
                            PduHandler replySender = self;
                            (packet1 = self.createPacket(4)).writeShort(1);
                            packet1.writeShort(1002);
                            packet1.markPosition();
                            replySender.sendPacket(packet1, 31);
                            self.sendRequest(4);
                            self.sendRequest(1);
                            // The three replies are read and left unexamined; reusing packetType
                            // is harmless because this case has already been chosen.
                            self.readNextPacket(packetType);
                            self.readNextPacket(packetType);
                            self.readNextPacket(packetType);
                            self.sendRectangle(0, 0, 0, 0, 0);
                            self.sendKeyboard(1);
                            self.sendKeyboard(2);
                            self.readNextPacket(packetType);
                            // The decoder is reset before any drawing records for the new
                            // activation are processed.
                            self.inputHandler.reset();
                            RdpConnection.loggedIn = true;
                            deactivated[0] = false;
                            break;
                        case 6:
                            // Dropping currentPacket discards whatever remains in the buffer, so
                            // the next read fetches a fresh one.
                            deactivated[0] = true;
                            currentPacket = null;
                            break;
                        case 7:
                        	// The boolean result of handleMessage is not used here.
                        	handleMessage(packet);
                            break;
                        }
                } while(true);
            }

        /**
         * Parses the data header (6 skipped bytes, a short, the message type byte, a byte and a
         * short), then dispatches on the type: 2 is an update, 27 a pointer message and 38 sets
         * the session-info flag; other types are ignored.
         */
        private boolean handleMessage(ByteArrayStream packet)
        {
            int pduType = -1;
            try
            {
                packet.skip(6);
                packet.readShort();
                int type = packet.readByte();
                packet.readByte();
                packet.readShort();
                pduType = type;
                // Each inner case catches its own exceptions and logs them with a "pU" or "pP"
                // prefix, so a malformed message is logged and processIncoming keeps looping.
                switch(type)
                {
                case 2:
                    {
                        int updateType = -1;
                        try
                        {
                            updateType = packet.readShort();
                            switch(updateType)
                            {
                            // Drawing records: a count sits between two 2-byte skips, and the
                            // records are decoded with bufferOffset, which already points past
                            // this packet.
                            case 0:
                                packet.skip(2);
                                int count = packet.readShort();
                                packet.skip(2);
                                inputHandler.decodeRecords(packet, bufferOffset, count);
                                break;
                            case 1:
                                drawBitmaps(packet);
                                break;
                            case 2:
                                applyPalette(packet);
                                break;
                            }
                        }
                        catch(Exception exception)
                        {
                            ByteUtil.logError("pU" + updateType, exception);
                        }
                        break;
                    }
                case 27:
                    {
                        int pointerType = -1;
                        try
                        {
                            int messageType = packet.readShort();
                            packet.skip(2);
                            pointerType = messageType;
                            switch(messageType)
                            {
                            // Pointer message 1 clears the cursor unless channel.mode is 256, in
                            // which case the surface's default cursor is shown.
                            case 1:
                                if(channel.mode != 256)
                                {
                                    surface.setCursor((ImageFrame) null);
                                    break;
                                }
                                surface.setDefaultCursor();
                                break;
                            case 3:
                                packet.readShort();
                                packet.readShort();
                                if(packet.getPosition() <= packet.getLimit()) { }
                                break;
                            case 6:
                                decodeBitmap(packet);
                                break;
                            case 7:
                                selectCachedBitmap(packet);
                                break;
                            }
                        }
                        catch(Exception exception)
                        {
                            ByteUtil.logError("pP" + pointerType, exception);
                        }
                        break;
                    }
                case 38:
                    // A static flag on RdpConnection, shared by every handler instance.
                    RdpConnection.sessionInfoReceived = true;
                    break;
                }
            }
            catch(Exception exception)
            {
                ByteUtil.logError("pD" + pduType, exception);
            }
            // Returns false on every path, including after an exception.
            return false;
        }
        
    /**
     * length counts the 4-byte id and length header, so only length - 4 bytes of data are copied;
     * data must hold at least that many.
     */
    private static void writeBlock(ByteArrayStream o, int id, int length, byte data[])
    {
        o.writeShort(id);
        o.writeShort(length);
        o.writeBytes(data, 0, o.getPosition(),length - 4);
        o.skip(length - 4);
    }

    /**
     * Sends an 8-byte payload (the action, a zero short and a zero int) with opcode 20; the
     * handshake uses actions 4 and then 1.
     */
    private void sendRequest(int action)
            throws ConnectionException, ProtocolException, IOException
        {
            ByteArrayStream packet;
            (packet = createPacket(8)).writeShort(action);
            packet.writeShort(0);
            packet.writeInt(0);
            packet.markPosition();
            sendPacket(packet, 20);
        }
        
        /**
         * Builds a 16-byte payload (2+2+4+2+2+2+2) sent with opcode 28; synchronized, so only one
         * thread at a time runs this method.
         */
        public final synchronized void sendRectangle(int time, int type, int flags, int param1, int param2)
        {
        ByteArrayStream packet = null;
            long ltime = System.currentTimeMillis();
            try{
            packet = createPacket(16);
            }catch(ProtocolException e){}
            packet.writeShort(1);
            packet.writeShort(0);
            packet.writeInt(time);
            packet.writeShort(type);
            packet.writeShort(flags);
            packet.writeShort(param1);
            packet.writeShort(param2);
            packet.markPosition();
            try
            {
                 sendPacket(packet, 28);
            }catch(ProtocolException e){}
            catch(ConnectionException e){}
            catch(IOException e){}
            return;
        }

        /**
         * The surface also goes to the decoder, so drawing records and the direct bitmap methods
         * paint on the same surface.
         */
        public final void setSurface(Surface surface1)
        {
            surface = surface1;
            inputHandler.setTarget(surface);
        }

        /**
         * Sends an 8-byte payload of four shorts with opcode 39; the handshake calls it with 1 and
         * then 2.
         */
        private void sendKeyboard(int value)
            throws ConnectionException, ProtocolException, IOException
        {
            ByteArrayStream packet = null;
            (packet = createPacket(8)).writeShort(0);
            packet.writeShort(62);
            packet.writeShort(value);
            packet.writeShort(50);
            packet.markPosition();
            sendPacket(packet, 39);
        }

    /**
     * Draws each rectangle in the update and tracks the bounding box of all of them, then marks
     * that box dirty once at the end.
     */
    protected final void drawBitmaps(ByteArrayStream packet)
        throws ProtocolException
    {
    int maxY = 0;
    int maxX = 0;
    int minX = surface.width;
    int minY = surface.height;
        for(int remaining = packet.readShort(); remaining > 0; remaining--)
        {
            int left = packet.readShort();
            int top = packet.readShort();
            int right = packet.readShort();
            int bottom = packet.readShort();
            int width = packet.readShort();
            int height = packet.readShort();
            int bpp = packet.readShort();
            // Rounds bits up to whole bytes: 8 gives 1, 15 gives 2, 24 gives 3.
            int bytesPerPixel = (bpp + 7) / 8;
            int flags = packet.readShort();
            int length = packet.readShort();
            // right and bottom are inclusive, so left 10 and right 19 give a width of 10.
            int cx = right - left + 1;
            int cy = bottom - top + 1;
            if(minX > left)
                minX = left;
            if(minY > top)
                minY = top;
            if(maxX < right)
                maxX = right;
            if(maxY < bottom)
                maxY = bottom;
            // A change in depth updates the global Config setting before this bitmap is drawn.
            if(Config.colorDepth != bpp)
                Config.setColorDepth(bpp);
            if(flags == 0)
            {
            	byte bitmap[]= new byte[width * height * bytesPerPixel];
                // rows arrive bottom-up
                for(int row = 0; row < height; row++)
                {
                    // With height 4, row 0 is stored at offset 3 times the row stride, so the
                    // first row received becomes the last row in the array.
                    int offset = (height - row - 1) * (width * bytesPerPixel);
                    packet.readBytes(bitmap, offset, packet.getPosition(), width * bytesPerPixel);
                    packet.skip(width * bytesPerPixel);
                }
                surface.drawBitmap(bitmap, width, left, top, cx, cy);
            }else
            {
                int compressedSize;
                // With flag 0x400 the length field is the compressed size; without it an 8-byte
                // header follows, whose second short gives the size.
                if((flags & 0x400) != 0)
                {
                    compressedSize = length;
                } else
                {
                    packet.skip(2);
                    compressedSize = packet.readShort();
                    packet.skip(4);
                }
                // Only 1-byte-per-pixel bitmaps are decoded; for deeper ones the data is skipped
                // to keep the stream aligned, and nothing is drawn for that rectangle.
                if(bytesPerPixel == 1)
            	{
                    byte decoded[] = ImageDecoder.decompress(width, height, compressedSize, packet);
                    surface.drawBitmap(decoded, width, left, top, cx, cy);
            	} else
                    packet.skip(compressedSize);
            }
        }
        // Two rectangles (0,0)-(63,63) and (64,0)-(127,31) give markDirty(0, 0, 128, 64).
        surface.markDirty(minX, minY, (maxX - minX) + 1, (maxY - minY) + 1);
    }

    /**
     * Reads a count of colour entries stored as consecutive three-byte triples, splits them into
     * separate red, green and blue arrays, and installs them as an 8-bit colour map on the surface
     * buffer.
     */
    protected final void applyPalette(ByteArrayStream packet)
    {
        byte reds[] = null;
        byte greens[] = null;
        byte blues[] = null;
        byte rgb[] = null;
        int offset = 0;
        
        packet.skip(2);
        int count = packet.readShort();
        packet.skip(2);
        // 256 entries take 768 bytes.
        rgb = new byte[count * 3];
        reds = new byte[count];
        greens = new byte[count];
        blues = new byte[count];
    	packet.readBytes(rgb, 0, packet.getPosition(),rgb.length);
        packet.skip(rgb.length);

        for(int k = 0; k < count; k++)
        {
            reds[k] = rgb[offset];
            greens[k] = rgb[offset + 1];
            blues[k] = rgb[offset + 2];
            offset += 3;
        }
        ColorMap palette = new ColorMap(8, count, reds, greens, blues);
        surface.buffer.setColorMap(palette);
        
    }

    /**
     * Shows the cursor stored in cache slot 0.
     */
    protected final void refreshSurface()
        throws ProtocolException
    {
        ImageFrame cursor = bitmapCache.getPointer(0);
        surface.setCursor(cursor);
    }

    /**
     * Builds a cursor image from a 1-bit mask and a 3-byte-per-pixel colour array, shows it, and
     * stores it in the bitmap cache under the index read first.
     */
    protected final void decodeBitmap(ByteArrayStream data)
        throws ProtocolException
    {
        int cacheIndex = data.readShort();
        int hotX = data.readShort();
        int hotY = data.readShort();
        int width = data.readShort();
        int height = data.readShort();
        int maskLength = data.readShort();
        // The mask length is read before the colour length, but the colour bytes come first in the
        // stream.
        int colorLength = data.readShort();
        byte maskData[] = new byte[maskLength];
        byte colorData[] = new byte[colorLength];
    	data.readBytes(colorData, 0, data.getPosition(), colorData.length);
        data.skip(colorData.length);
    	data.readBytes(maskData, 0, data.getPosition(), maskData.length);
        data.skip(maskData.length);
        int maskPos = 0;
        int colorPos = 0;
        int size = width * height;
        // One mask byte holds 8 pixels, so a width of 32 takes 4 mask bytes per row.
        int bytesPerRow = width / 8;
        byte maskBits[] = new byte[size];
        int pixels[] = new int[size];
        // rows are stored bottom-up; a set mask bit becomes 0, a clear one 1
        int rowStart = size;
        for(int row = 0; row < height; row++)
        {
            // rowStart is lowered before use, so with a 32 x 32 cursor row 0 starts at index 992.
            int index = rowStart -= width;
            for(int col = 0; col < bytesPerRow; col++)
            {
                for(int bit = 128; bit > 0; bit >>= 1)
                {
                    if((maskData[maskPos] & bit) != 0)
                        maskBits[index] = 0;
                    else
                        maskBits[index] = 1;
                    index++;
                }

                maskPos++;
            }

        }

        rowStart = size;
        for(int row = 0; row < height; row++)
        {
            int index = rowStart -= width;
            for(int col = 0; col < width; col++)
            {
                // The byte at offset 2 becomes bits 16 to 23, offset 1 bits 8 to 15 and offset 0
                // bits 0 to 7; masking each term stops sign extension of negative bytes.
                pixels[index] = colorData[colorPos + 2] << 16 & 0xff0000 |  (colorData[colorPos + 1] << 8 & 0xff00) | colorData[colorPos] & 0xff;
                colorPos += 3;
                index++;
            }

        }

        // A pixel under a set mask bit (value 0) with a non-zero colour is inverted and made
        // opaque; a clear mask bit or any non-zero colour gives an opaque pixel; a set mask bit
        // with colour 0 stays 0.
        int maskIndex = 0;
        int pixelIndex = 0;
        for(int row = 0; row < height; row++)
        {
            for(int col = 0; col < width; col++)
            {
                // For example, 0x00FF0000 under a set mask bit becomes 0xFF00FFFF after the
                // inversion and the opacity bits.
                if(maskBits[maskIndex] == 0 && pixels[pixelIndex] != 0)
                {
                    pixels[pixelIndex] ^= 0xffffffff;
                    pixels[pixelIndex] |= 0xff000000;
                } else
                if(maskBits[maskIndex] == 1 || pixels[pixelIndex] != 0)
                    pixels[pixelIndex] |= 0xff000000;
                pixelIndex++;
                maskIndex++;
            }

        }

        // Storing the frame under cacheIndex lets a later pointer message 7 show it again through
        // selectCachedBitmap.
        ImageFrame frame = new ImageFrame(hotX, hotY, width, height, pixels);
        surface.setCursor(frame);
        bitmapCache.setPointer(cacheIndex, frame);
    }

    /**
     * Shows a cursor stored earlier by decodeBitmap, using the index read from the message.
     */
    protected final void selectCachedBitmap(ByteArrayStream packet)
        throws ProtocolException
    {
        int index = packet.readShort();
        ImageFrame cursor = bitmapCache.getPointer(index);
        surface.setCursor(cursor);
    }
    /**
     * 48 bytes, sent as block 16 with length 52; a static initializer, so it is filled at class
     * load even though it is declared after the code that uses it.
     */
    private static byte[] capabilityBlock = {
    -2, 0, 4, 0, -2, 0, 4, 0, -2, 0, 8, 0, -2, 0, 8, 0, -2, 0, 16, 0, -2, 0, 32, 0, -2, 0,
    64, 0, -2, 0, -128, 0, -2, 0, 0, 1, 64, 0, 0, 8, 0, 1, 0, 1, 2, 0, 0, 0
    };    
}
