/*
 * Encodes bytes as base64 in two ways: the URL-safe alphabet without padding, or the standard
 * alphabet with padding. It also checks that a string has the shape of unpadded base64url, and
 * decodes base64url back to bytes. Encoding packs three input bytes into a 24-bit integer and
 * emits four 6-bit indices. Decoding feeds 6-bit values into an accumulator and emits bytes from
 * it.
 */
package lol.peelr.browser.passkey;

/**
 * Base64url without padding (RFC 4648 §5), plus standard base64 with padding
 * for encoding.
 */
public final class B64 {
    private static final char[] STD = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/".toCharArray();
    private static final char[] URL = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789-_".toCharArray();

    private B64() {}

    public static String url(byte[] in) { return enc(in, URL, false); }
    public static String std(byte[] in) { return enc(in, STD, true); }

    private static String enc(byte[] in, char[] alpha, boolean pad) {
        // The capacity is the padded output length, e.g. 5 bytes gives ((5+2)/3)*4 = 8 characters,
        // which is enough for either mode.
        StringBuilder sb = new StringBuilder(((in.length + 2) / 3) * 4);
        int i = 0;
        // Only full three-byte groups are handled here; the 1 or 2 leftover bytes go through the
        // tail below.
        for (; i + 2 < in.length; i += 3) {
            int v = ((in[i] & 0xff) << 16) | ((in[i + 1] & 0xff) << 8) | (in[i + 2] & 0xff);
            sb.append(alpha[v >>> 18]).append(alpha[(v >>> 12) & 63])
              .append(alpha[(v >>> 6) & 63]).append(alpha[v & 63]);
        }
        int rem = in.length - i;
        // One leftover byte yields two characters, since its 8 bits need two 6-bit indices; e.g.
        // 0xFF gives indices 63 and 48.
        if (rem == 1) {
            int v = (in[i] & 0xff) << 16;
            sb.append(alpha[v >>> 18]).append(alpha[(v >>> 12) & 63]);
            if (pad) sb.append("==");
        } else if (rem == 2) {
            int v = ((in[i] & 0xff) << 16) | ((in[i + 1] & 0xff) << 8);
            sb.append(alpha[v >>> 18]).append(alpha[(v >>> 12) & 63]).append(alpha[(v >>> 6) & 63]);
            if (pad) sb.append('=');
        }
        return sb.toString();
    }

    /**
     * Whether {@code s} is non-empty unpadded base64url: only its alphabet,
     * and a length that encoding can produce.
     */
    public static boolean isUrl(String s) {
        // A length of 4k+1 cannot come from encoding, because a single leftover byte already takes
        // two characters.
        if (s == null || s.isEmpty() || s.length() % 4 == 1) return false;
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            boolean ok = (c >= 'A' && c <= 'Z') || (c >= 'a' && c <= 'z')
                    || (c >= '0' && c <= '9') || c == '-' || c == '_';
            if (!ok) return false;
        }
        return true;
    }

    /** Decodes base64url, tolerating trailing padding and also accepting the
     *  standard alphabet's {@code +} and {@code /}. */
    public static byte[] fromUrl(String s) {
        if (s == null) throw new IllegalArgumentException("null base64url");
        int end = s.length();
        while (end > 0 && s.charAt(end - 1) == '=') end--;
        String t = s.substring(0, end);
        if (t.length() % 4 == 1) throw new IllegalArgumentException("bad base64url length");
        // The output is sized at three bytes per four characters, rounded down, e.g. 6 characters
        // size it at 4 bytes.
        byte[] out = new byte[(t.length() * 3) / 4];
        int acc = 0, bits = 0, o = 0;
        for (int i = 0; i < t.length(); i++) {
            int v = val(t.charAt(i));
            if (v < 0) throw new IllegalArgumentException("bad base64url char at " + i);
            acc = (acc << 6) | v;
            bits += 6;
            if (bits >= 8) {
                bits -= 8;
                out[o++] = (byte) (acc >>> bits);
                acc &= (1 << bits) - 1;
            }
        }
        return out;
    }

    /**
     * Maps one character to its 6-bit value, treating '+' like '-' and '/' like '_'. It returns -1
     * for anything else, including an '=' left inside the string.
     */
    private static int val(char c) {
        if (c >= 'A' && c <= 'Z') return c - 'A';
        if (c >= 'a' && c <= 'z') return c - 'a' + 26;
        if (c >= '0' && c <= '9') return c - '0' + 52;
        if (c == '-' || c == '+') return 62;
        if (c == '_' || c == '/') return 63;
        return -1;
    }
}
