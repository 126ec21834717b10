import java.io.InputStream;
import java.util.Hashtable;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/**
 * Helpers of the application: commands, field lists, numbers, text, bytes,
 * resources, URLs and the error log.
 */
public final class ByteUtil {
    /** Separates the fields of a field list. */
    private static final char SEPARATOR = '\u0001';

    /** Texts kept by name; the error log is "d". */
    private static Hashtable texts = new Hashtable();

    /** A command with the text of key; added to displayable unless it is null. */
    public static Command addCommand(Displayable displayable, String key, int type, int priority) {
        Command command = new Command(GooerController.strings.get(key), type, priority);
        if (displayable != null) {
            displayable.addCommand(command);
        }
        return command;
    }

    /** Adds item at the end of the field list. */
    public static String prepend(String item, String list) {
        return list + item + SEPARATOR;
    }

    /** Field index of the list, or "" when there is none. */
    public static String getField(int index, String list) {
        int start = 0;
        for (int i = 0; i < index; i++) {
            start = list.indexOf(SEPARATOR, start) + 1;
            if (start == 0) {
                return "";
            }
        }
        int end = list.indexOf(SEPARATOR, start);
        return end == -1 ? "" : list.substring(start, end);
    }

    public static String firstItem(String list) {
        return getField(0, list);
    }

    public static String removeFirstItem(String list) {
        return list.substring(list.indexOf(SEPARATOR) + 1);
    }

    /** The number in s, or 0 when s holds none. */
    public static int parseInt(String s) {
        try {
            return Integer.parseInt(s.trim());
        } catch (Exception e) {
            return 0;
        }
    }

    public static String numberToText(int n) {
        return Integer.toString(n);
    }

    /** Replaces every from in s by to. */
    public static String replace(String s, String from, String to) {
        StringBuffer result = new StringBuffer();
        int start = 0;
        int pos;
        while (from.length() > 0 && (pos = s.indexOf(from, start)) != -1) {
            result.append(s.substring(start, pos)).append(to);
            start = pos + from.length();
        }
        return result.append(s.substring(start)).toString();
    }

    /** The part of s before separator. */
    public static String cutAt(String s, String separator) {
        int pos = s.indexOf(separator);
        return pos == -1 ? s : s.substring(0, pos);
    }

    public static byte[] toBytes(String s) {
        try {
            return s.getBytes("UTF-8");
        } catch (Exception e) {
            return s.getBytes();
        }
    }

    public static String fromBytes(byte[] b) {
        try {
            return new String(b, "UTF-8");
        } catch (Exception e) {
            return new String(b);
        }
    }

    /** A byte count as text: bytes below 10 KB, else KB. */
    public static String formatBytes(int count) {
        if (count < 10240) {
            return count + " B";
        }
        return (count / 1024) + " KB";
    }

    /** Reads a little-endian int. */
    public static int readInt(byte[] b, int offset) {
        return (b[offset] & 0xFF) | (b[offset + 1] & 0xFF) << 8 | (b[offset + 2] & 0xFF) << 16 | (b[offset + 3] & 0xFF) << 24;
    }

    /** Image number n of the resources. */
    public static Image loadImage(int n) {
        try {
            return Image.createImage("/" + n + ".png");
        } catch (Exception e) {
            logError("i" + n, e);
            return null;
        }
    }

    /** Image number n, turned right (rotation 1) or left (rotation 2). */
    public static Image loadImage(int n, int rotation) {
        Image image = loadImage(n);
        if (image == null || rotation == 0) {
            return image;
        }
        return Image.createImage(image, 0, 0, image.getWidth(), image.getHeight(), rotation == 1 ? Sprite.TRANS_ROT90 : Sprite.TRANS_ROT270);
    }

    /** At most max bytes of the named resource, or null when there is none. */
    public static byte[] loadResource(String name, int max) {
        if (name.length() == 0) {
            return null;
        }
        try {
            InputStream in = ByteUtil.class.getResourceAsStream("/" + name);
            if (in == null) {
                return null;
            }
            byte[] buffer = new byte[max];
            int length = 0;
            int n;
            while (length < max && (n = in.read(buffer, length, max - length)) > 0) {
                length += n;
            }
            in.close();
            byte[] result = new byte[length];
            System.arraycopy(buffer, 0, result, 0, length);
            return result;
        } catch (Exception e) {
            return null;
        }
    }

    public static boolean classExists(String name) {
        try {
            Class.forName(name);
            return true;
        } catch (Throwable e) {
            return false;
        }
    }

    /** URL-encodes s; characters in keep stay as they are. */
    public static String encodeParam(String s, String keep) {
        byte[] b = toBytes(s);
        StringBuffer result = new StringBuffer();
        for (int i = 0; i < b.length; i++) {
            char c = (char) (b[i] & 0xFF);
            if ((c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') || (c >= '0' && c <= '9') || "-_.~".indexOf(c) != -1
                    || keep.indexOf(c) != -1) {
                result.append(c);
            } else {
                result.append('%').append("0123456789ABCDEF".charAt(c >> 4)).append("0123456789ABCDEF".charAt(c & 15));
            }
        }
        return result.toString();
    }

    /** Encodes what a URL may not hold, keeping its structure. */
    public static String prepareUrl(String url) {
        return encodeParam(url, ":/?&=%#");
    }

    /** Appends the error to the log "d" that the desktop's Log screen shows. */
    public static void logError(String where, Throwable e) {
        System.out.println(where + ": " + e);
        String log = readText("d") + where + ": " + e + "\r\n";
        if (log.length() > 2000) {
            log = log.substring(log.length() - 2000);
        }
        texts.put("d", log);
    }

    /** The text kept under name, or "". */
    public static String readText(String name) {
        String text = (String) texts.get(name);
        return text == null ? "" : text;
    }
}
