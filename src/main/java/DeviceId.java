/*
 * Derives device identifiers and codes from system properties. getImei probes a list of property
 * names and shortens over-long results. getHashedImei mixes the IMEI bytes into their MD5 digest,
 * hashes the result again and maps it to digits through encodeCode and digitFor. The other static
 * helpers parse "name: value" lines that end at a carriage return, verify a digit checksum,
 * hex-encode MD5 digests, XOR-scramble a code, read the platform property and open a URL through
 * the MIDlet. encodeCode is the only instance method, so getHashedImei creates a DeviceId to call
 * it.
 */
import java.util.Vector;

public final class DeviceId {

    public static String getImei() {
        String imei = "";

        String[] s = new String[] {
            "phone.imei", "com.nokia.IMEI", "com.siemens.IMEI", "com.sonyericsson.imei"
        };

        int i = 0;
        // The loop tries each property name in order and stops at the first non-null result; an
        // empty string still stops the search and is handled by the fallback below.
        for (;;) {
            if (i < s.length) {
                imei = GooerController.getSystemProp(s[i]);
                if (imei != null) {
                    break;
                }
                i++;

            } else {
                break;
            }
        }
        if (imei == null || imei.length() == 0) {
            // This runs only when no property gave a non-empty value.
            imei = DisplayManager.canvas.options.get("");
        }

        if (imei != null) {
            // Each removal is tried only while the value is still longer than 20 characters. A
            // value of 20 or fewer is returned unchanged, and the later steps are skipped once an
            // earlier one brings it within 20.
            if (imei.length() > 20) {
                imei = ByteUtil.replace(imei, "IMEI ", "");
            }
            if (imei.length() > 20) {
                imei = ByteUtil.replace(imei, " ", "");
            }
            if (imei.length() > 20) {
                imei = ByteUtil.replace(imei, "-", "");
            }
            if (imei.length() > 20) {
                imei = ByteUtil.replace(imei, ".", "");
            }
        }
        return imei;
    }

    public static String getHashedImei() {
        String imei = getImei();
        String retValue = null;
        DeviceId did = new DeviceId();

        byte[] b = imei.getBytes();
        byte[] m = deflate(imei.getBytes());

        int len = 0;
        byte u = 0;

        // len is the shorter of the IMEI bytes and the digest, so only that many digest bytes are
        // changed.
        if (b.length < m.length) {
            len = b.length;
        } else {
            len = m.length;
        }

        for (int i = 0; i < len; i++) {

            // When both neighbour tests apply, the i > 1 result overwrites the first. Every mixed
            // position then gets i + 1 added; at i = 0 only the forward test can apply, giving
            // (b[0] & u) + 1 or the digest byte + 1.
            if (i < len - 1) {
                u = (byte) ((b[i] ^ b[i + 1]) % 127);
                if (u != 0) {
                    m[i] = (byte) ((b[i] + i) & u);
                }
            }

            if (i > 1) {
                u = (byte) ((b[i] ^ b[i - 1]) % 127);
                if (u != 0) {
                    m[i] = (byte) ((b[i] - i) | u);
                }
            }
            m[i] = (byte) ((m[i] + i) + 1);
        }
        m = deflate(m);
        // The mixed bytes are hashed again and decoded with the platform charset before being
        // turned into digits.
        retValue = did.encodeCode(new String(m));
        return retValue;
    }

    public static String getLineValue(String line, String lineName) {
        return findLineValue(line, lineName + ": ");
    }

    public static Vector parseList(String name, String strVar) {
        Vector list = new Vector();
        // A value of exactly "0" after "strVar: " yields an empty list. Example: if name holds
        // "list: [3,2]: abcde" and strVar is "list", the result is ["abc", "de"].
        if (!getLineValue(name, strVar).equals("0")) {
            // Unlike getLineValue, no ": " is appended here, so line begins right after strVar.
            String line = findLineValue(name, strVar);
            String strCopy2 = line;
            int pos = strCopy2.indexOf("[");
            if (pos != -1) {
                strCopy2 = strCopy2.substring(pos + 1);
                pos = strCopy2.indexOf("]");
                if (pos != -1) {
                    String sMatters = strCopy2.substring(pos + 1);
                    String sNames = strCopy2.substring(0, pos);
                    pos = sMatters.indexOf(": ");
                    if (pos != -1) {
                        sMatters = sMatters.substring(pos + 2);
                        sNames += ",";
                        // each bracketed entry is the length of the next value in sMatters
                        while ((pos = sNames.indexOf(",")) != -1) {
                            String sName = sNames.substring(0, pos);
                            sName = sName.trim();
                            if (sName.length() > 0) {
                                list.addElement(sMatters.substring(0, ByteUtil.parseInt(sName)));
                                sMatters = sMatters.substring(ByteUtil.parseInt(sName));
                            }
                            sNames = sNames.substring(pos + 1);
                        }
                    }
                }
            }
        }
        return list;
    }

    private static String findLineValue(String head, String item0) {
        String value = "";

        // Only the first occurrence of item0 is used. For head "a: 5\r\nb: 6" and item0 "b: ", the
        // result is "6". A missing item0 gives an empty string.
        int pos = head.indexOf(item0);
        if (pos != -1) {
            char chr;
            pos += item0.length();
            while (pos < head.length()) {
                if ((chr = head.charAt(pos)) != '\r') {
                    value += chr;
                    pos++;
                } else {
                    break;
                }
            }
        }
        return value;
    }

    private static String digitFor(byte value) {
        String retValue = "0";

        // The values 0..9 map to their digit, 10..15 map to nothing, and any other value maps to
        // "0".
        switch (value) {
        case 0: {
            retValue = "0";
            break;
        }
        case 1: {
            retValue = "1";
            break;
        }
        case 2: {
            retValue = "2";
            break;
        }
        case 3: {
            retValue = "3";
            break;
        }
        case 4: {
            retValue = "4";
            break;
        }
        case 5: {
            retValue = "5";
            break;
        }
        case 6: {
            retValue = "6";
            break;
        }
        case 7: {
            retValue = "7";
            break;
        }
        case 8: {
            retValue = "8";
            break;
        }
        case 9: {
            retValue = "9";
            break;
        }
        case 10:
            retValue = "";
            break;
        case 11:
            retValue = "";
            break;
        case 12:
            retValue = "";
            break;
        case 13:
            retValue = "";
            break;
        case 14:
            retValue = "";
            break;
        case 15:
            retValue = "";
            break;
        }
        return retValue;
    }

    private String encodeCode(String code) {
        int codeLen = code.length();
        byte b = 0, l = 0;
        String retCode = "";

        byte bt[] = code.getBytes();

        // At most 16 bytes of code are encoded, and digitFor drops the values 10..15, so the
        // result has at most 16 digits.
        if (code.length() > 16) {
            codeLen = 16;
        } else {
            codeLen = bt.length;
        }

        for (int i = 0; i < codeLen; i++) {
            // Each masked or OR-ed operand is non-negative, so l always stays in 0..15 through the
            // steps below.
            l = (byte) ((bt[i] & (i + 255 + 4)) % 16);

            if (i < codeLen - 1) {
                l = (byte) (((l & (255)) * 3 | bt[i + 1] & (255)) % 16);
            }
            if (i > 4) {
                l = (byte) (((l & (255)) << 1 | bt[i - 4] & (255)) % 16);
            }
            if (i > 8) {
                l = (byte) (((l & (255)) << 1 | bt[i - 6] & (255)) % 16);
            }
            if (i == 0) {
                retCode = retCode + digitFor(l);
                b = l;
                continue;
            }
            if (l != b) {
                retCode = retCode + digitFor(l);
                b = l;
            } else {
                // A value equal to the previous one is shifted; for example, i = 3 with l = b = 5
                // gives (5 + 3 + 5) % 16 = 13, which digitFor drops.
                l = (byte) ((l + i + b) % 16);
                retCode = retCode + digitFor(l);
                b = l;
            }
        }
        return retCode;
    }

    private static byte[] deflate(byte[] bData) {
        String ts = new String(bData);

        byte[] baData = new byte[ts.length()];

        for (int i = 0; i < baData.length; i++) {
            // Each char of the platform-decoded string is narrowed to its low byte before hashing.
            // The method returns the digest of those bytes, not compressed data.
            baData[i] = (byte) ts.charAt(i);
        }

        Md5 md;

        md = new Md5();

        try {
            md.update(baData, 0, baData.length);
        } catch (ConnectionException e) {}

        byte[] b = md.digest();

        return b;
    }

    public static String buildKey(String s) {
        String temp = "";
        long x = 0, xx;
        long xxx, r;
        int ol = 0;

        byte[] ba = s.getBytes();
        byte[] bb = temp.getBytes();

        for (int i = 0; i < 5; i++) {
            ol += bb[i];
        }

        // Requires s to have at least 16 bytes: the first 13 are summed, and the sum is multiplied
        // by bytes 13, 14 and 15.
        for (int i = 0; i < 13; i++) {
            x += ba[i];
        }
        x = x * (ba[13] * ba[14] * ba[15]);
        // "+" binds tighter than "^", so this is x XOR (ba[1] + ba[7]), then shifted left by one.
        xx = (x ^ ba[1] + ba[7]) << 1;
        xxx = xx | ba[5];
        r = xxx + ((ol & bb[3]) ^ bb[0]);

        return new String(new Long(r).toString());
    }

    public static final String hashPrefix(String s) {
        String ret;

        String ss1 = "";
        String ss2 = "";

        // Requires s to have at least 10 characters; only those are hashed.
        ss1 += s.substring(0, 10);

        ret = ss1 + ss2;

        return digestHex(ret);
    }

    private static final String digestHex(String s) {
        try {
            Md5 md5 = new Md5();
            byte[] data = s.getBytes();

            md5.update(data, 0, s.length());

            byte[] t = md5.digest();
            String res = "";
            int a = 0;
            // This produces 17 hex digits, each |value| mod 16. Past the end of the digest, the
            // previous digit's value indexes back into t; with a 16-byte digest, the 17th digit
            // comes from t[a], where a is the 16th digit.
            for (byte i = 0; i < 17; i++) {
                if (i < t.length) {
                    a = t[i];
                } else {
                    a = t[a];
                }
                if (a < 0) {
                    a = -a;
                }
                if (a > 15) {
                    a = a % 16;
                }
                res = res + Integer.toHexString(a);
            }
            return res;

        } catch (Exception e) {
            // Any failure while hashing makes the method return null.
            return null;
        }
    }

    public static String scramble(String code) {
        String imei = getHashedImei();
        char[] cCode = new char[code.length()];
        char[] key = new char[]
                     {
                         (char) (imei.charAt(3) ^ "".charAt(4)),
                         (char) ("".charAt(3) | ("".charAt(2))),
                         (char) ("".charAt(1) << 1),
                         (char) 0,
                         (char) (("".charAt(0) & "".charAt(2)) << 1),
                         (char) 0
                     };

        // key[3] depends on key[0] and the tenth char of the hashed IMEI, and key[5] keeps only
        // the bits of key[2] within 0x73, so both are set after the array exists.
        key[3] = (char) (key[0] ^ imei.charAt(9));
        key[5] = (char) (key[2] & 0x73);

        // An 8-char code uses key indices 5,4,3,2,1,0,5,4. XOR-ing twice with the same hashed IMEI
        // restores the input.
        int j = (key.length - 1);

        // XOR with the key, walking it backwards and wrapping around
        for (int i = 0; i < code.length(); i++) {
            cCode[i] = (char) (code.charAt(i) ^ key[j]);
            if (j == 0) {
                j = key.length - 1;
            } else {
                j--;
            }
        }

        return new String(cCode);
    }

    public static String getPlatform() {
        String platform = "";

        try {
            platform = GooerController.getSystemProp("platform");
        } catch (Exception _exce) {}

        // Both a thrown exception and a null property result in an empty string.
        if (platform == null) {
            platform = "";
        }

        return platform;
    }

    public static boolean isSonyEricsson() {
        String platform = getPlatform();
        String platformL = platform.toLowerCase();
        // This is a case-insensitive match anywhere in the platform string.
        if (platformL.indexOf("sonyericsson") != -1) {
            return true;
        } else {
            return false;
        }
    }

    public static boolean checkChecksum(String code) {
        int i = 0;
        i = code.charAt(0);

        for (int k = 4; k < code.length(); k++) {
            // Characters 1..3 must equal (code[0] + the sum over k ≥ 4 of (k + code[k] - 3)) mod
            // 1000, padded to three digits. For "01025": 48 + (4 + 53 - 3) = 102, which matches
            // "102". The code needs at least 4 characters.
            i += k + code.charAt(k) - 3;
        }

        String is = Integer.toString(i % 1000);

        while (is.length() < 3) {
            is = "0" + is;
        }

        return is.equals(code.substring(1, 4));
    }

    public static void openUrl(String url) {
        try {
            String productName = "Gooer Services";
            String productVersion = "1.0.3";

            // The query string is appended with "?", so url is expected to have none yet. The
            // device value is "midp" followed by ByteUtil.cutAt of the platform string.
            url += "?product=" + (productName.toLowerCase()) + "&";
            url += "version=" + productVersion + "&device=midp" + ByteUtil.cutAt(DeviceId.getPlatform(), "/");

            url = ByteUtil.prepareUrl(url);

            DisplayManager.midlet.platformRequest(url);

        } catch (Exception e) {
            // Any failure shows an error message instead of propagating.
            DisplayManager.showMessage(null, GooerController.strings.get(GooerController.errorKey), GooerController.strings.get("CanNotOpenURL"));
        }
    }
}
