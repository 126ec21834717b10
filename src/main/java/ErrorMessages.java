/**
 * Holds fixed string tables indexed by integer code; three of them are read through getters that
 * return entry 0 for a negative or too-large code instead of throwing. buildSupportMessage does
 * not use these tables: it reads text from GooerController.strings under keys made of "RR" and the
 * code, and falls back to the "RR-2" entry. For positive codes it appends the "RR-1" text and puts
 * the code in place of a "[]" marker. Every result of the builder also has its "<>" marker
 * replaced by a fixed contact string.
 */
public final class ErrorMessages {
    /**
     * Read through getErrorText by index 0..81; index 0 is also what every other code gets.
     */
    private static final String[] errorMessages = {
        "Unknown Id",
        "Information unavailable",
        "Server: Disconnect initiated",
        "Server: Logoff initiated",
        "Server: Idle timeout",
        "Server: Logon timeout",
        "Another user connected to the session",
        "Server: Out of memory",
        "Server: Connection denied",
        "Server: Connection denied for security reason",
        "Internal licensing error",
        "No license server available",
        "No valid license available",
        "Invalid licensing message",
        "Software license doesn't match hardware Id",
        "Error of client license",
        "Licensing protocol failed by network error",
        "Licensing protocol was not completed",
        "Client license encryption error",
        "Can't upgrade the license",
        "Server: Not licensed to accept RDP connections",
        "Internal protocol error",
        "Unknown reason",
        "Invalid user key",
        "User key length error",
        "Max input length exceeded",
        "Order parsing error",
        "Not end",
        "Too long",
        "Bitmap decompression error. Height: ",
        "Invalid decompression opcode",
        "Put color map error. cache_id: ",
        "Get bitmap error",
        "Put bitmap error",
        "Cursor gone",
        "Put cursor error",
        "Put font error",
        "Get font error:",
        "Get text error:",
        "Put text error:",
        "Expected CC, but: ",
        "No end mark",
        "Expected DT, but: ",
        "Expected data, but: ",
        "Transmission end",
        "MCS connect error: ",
        "Successful",
        "Merging domains",
        "Not hierarchical domains",
        "Unknown channel",
        "Unknown domain",
        "Unknown user",
        "Not admitted",
        "Other UID",
        "Unacceptable parameters",
        "Token unavailable",
        "Token not possessed",
        "Too many channels",
        "Too many tokens",
        "Too many users",
        "Unexpected failure",
        "User login was rejected",
        "Expected CJCF, but: ",
        "Expected CJRQ, but: ",
        "Expected AUCF, but: ",
        "Expected AURQ, but: ",
        "Unexpected tag: ",
        "inLen less zero",
        "Unknown type: ",
        "Memory out of range",
        "TThe mark greater than size",
        "Invalid header",
        "Tag not supported: ",
        "Random size is invalid: ",
        "Decrypt tag unsupported ",
        "Invalid sign",
        "Invalid magic number",
        "Invalid key modulus size",
        "there is a small problem with disconnection",
        "Connection terminated: ",
        "The terminal server disconnected before licence negotiation completed.",
        "Possible cause - Terminal Server could not issue a license."
    };

    /**
     * Read through getProtocolText by index 0..9, with entry 0 as the fallback.
     */
    private static final String[] protocolStrings = {
        "Cookie: mstshash=",
        "127.0.0.1",
        "C:\\WINNT\\System32\\mstscax.dll",
        "GTB, normaltid",
        "Registration Key",
        "Digest",
        "Error Code",
        "Notice",
        "Commercial",
        "Received disconnect"
    };

    /**
     * Read through getLicenseText by index 0..6; the first five entries repeat entries 4 to 8 of
     * protocolStrings.
     */
    private static final String[] licenseStrings = {
        "Registration Key",
        "Digest",
        "Error Code",
        "Notice",
        "Commercial",
        "Incopmlet data",
        "Time of trial has expired"
    };

    private static final String[] someStrings = {
        "-2=",
        "-1=",
        "0=",
        "2=",
        "30=",
        "4=",
        "4000="
    };

    /**
     * Example: for code 5 the "RR5" text is used, or the "RR-2" text if that key has no entry;
     * buildSupportMessage(-1) is appended after a space, "[]" becomes ByteUtil.numberToText(5),
     * and "<>" is replaced last. Codes of zero or below skip the appending and the "[]" step,
     * which keeps the recursive calls with -2 and -1 from recursing again.
     */
    public static String buildSupportMessage(int errorCode) {
        String s = GooerController.strings.get("RR" + errorCode);
        // The lookup hands back the key itself when there is no entry
        if (s.equals("RR" + errorCode))
            s = GooerController.strings.get("RR-2");
        if (errorCode > 0) {
            // An entry that exists but is empty falls back to the generic -2 message, which
            // arrives with its "<>" marker already substituted.
            if (s.length() == 0)
                s = buildSupportMessage(-2);
            s = ByteUtil.replace(s + " " + buildSupportMessage(-1), "[]", ByteUtil.numberToText(errorCode));
        }
        // Runs on every path, so the recursive parts are substituted before concatenation and the
        // joined string is substituted once more here.
        return ByteUtil.replace(s, "<>", "support@vendor.example");
    }

    public static String getLicenseText(int code) {
        if (code < 0 || code >= licenseStrings.length)
            return licenseStrings[0];
        else
            return licenseStrings[code];
    }

    public static String getErrorText(int code) {
        if (code < 0 || code >= errorMessages.length)
            return errorMessages[0];
        else
            return errorMessages[code];
    }

    public static String getProtocolText(int code) {
        if (code < 0 || code >= protocolStrings.length)
            return protocolStrings[0];
        else
            return protocolStrings[code];
    }
}
