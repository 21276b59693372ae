/*
 * Writes CBOR items one after another into a single growing buffer. map(n) writes only the header,
 * so the caller must then write exactly n key-value pairs in order before calling toByteArray.
 */
package lol.peelr.browser.passkey;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;

/**
 * A minimal CBOR encoder: definite-length maps, integers, byte strings and
 * text strings, each head in its shortest form.
 */
public final class Cbor {
    private final ByteArrayOutputStream out = new ByteArrayOutputStream();

    public Cbor map(int pairs)        { head(5, pairs); return this; }
    /**
     * A negative value uses major type 1 with -1 - v, so -1 becomes head(1, 0), the single byte
     * 0x20.
     */
    public Cbor integer(long v)       { if (v >= 0) head(0, v); else head(1, -1 - v); return this; }
    public Cbor bytes(byte[] b)       { head(2, b.length); out.write(b, 0, b.length); return this; }
    public Cbor text(String s) {
        byte[] b = s.getBytes(StandardCharsets.UTF_8);
        head(3, b.length); out.write(b, 0, b.length); return this;
    }
    public byte[] toByteArray() { return out.toByteArray(); }

    private void head(int major, long n) {
        int m = major << 5;
        // A count under 24 fits in the initial byte. Otherwise, 24 to 27 say that a 1-, 2-, 4- or
        // 8-byte big-endian value follows, e.g. 500 with major 0 becomes 0x19 0x01 0xF4.
        if (n < 24)          { out.write(m | (int) n); }
        else if (n < 0x100)  { out.write(m | 24); out.write((int) n); }
        else if (n < 0x10000){ out.write(m | 25); out.write((int) (n >>> 8)); out.write((int) n & 0xff); }
        else if (n < 1L << 32) {
            out.write(m | 26);
            for (int i = 24; i >= 0; i -= 8) out.write((int) (n >>> i) & 0xff);
        } else {
            out.write(m | 27);
            for (int i = 56; i >= 0; i -= 8) out.write((int) (n >>> i) & 0xff);
        }
    }
}
