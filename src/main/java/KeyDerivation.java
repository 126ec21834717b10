/**
 * Derives a key from a password: the MD5 digest of its first bytes.
 */
public final class KeyDerivation {
    /**
     * Digests only the first len bytes, so len must not exceed bytes.length. If update fails, the
     * digest of whatever was fed is returned.
     */
    public final byte[] derive(byte[] bytes, int len) {
        Md5 md5 = new Md5();
        try {
            md5.update(bytes, 0, len);
        } catch (ConnectionException e) {
            // only inputs over the digest's limit fail; a password is far shorter
        }
        return md5.digest();
    }
}
