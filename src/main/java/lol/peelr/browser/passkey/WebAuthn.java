/*
 * Assembles the byte structures a WebAuthn authenticator returns. These are authenticatorData with
 * optional attested credential data, a COSE EC2 key for ES256, a "none"-format attestationObject,
 * and a raw r||s signature converted from DER. They chain in that order: coseEs256 turns a P-256
 * public key into CBOR, padding each coordinate through coord. authenticatorData then embeds that
 * key after the AAGUID and credential id, and attestationObjectNone wraps the result.
 */
package lol.peelr.browser.passkey;

import java.io.ByteArrayOutputStream;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.interfaces.ECPublicKey;

/**
 * WebAuthn byte-format assembly: authenticatorData, the COSE key that goes in
 * attestedCredentialData, and the attestationObject CBOR.
 */
public final class WebAuthn {

    private WebAuthn() {}

    // ---- authenticatorData flags ------------------------------------------------------------

    public static final int FLAG_UP = 0x01;   // UserPresent
    public static final int FLAG_UV = 0x04;   // UserVerified
    public static final int FLAG_BE = 0x08;   // BackupEligible
    public static final int FLAG_BS = 0x10;   // BackupState
    public static final int FLAG_AT = 0x40;   // AttestedCredentialData present
    public static final int FLAG_ED = 0x80;   // ExtensionData present
    public static final String AAGUID_STR = "abe31cdc-dd3d-4b0a-a943-c1df4aca3392";
    /**
     * AAGUID_STR is parsed once at class load into 16 bytes, in the order the hex digits are
     * written.
     */
    public static final byte[] AAGUID = uuidBytes(AAGUID_STR);

    private static byte[] uuidBytes(String uuid) {
        String hex = uuid.replace("-", "");
        byte[] b = new byte[16];
        // Each pair of hex digits becomes one byte, so the string must give at least 32 hex digits
        // once the dashes are removed.
        for (int i = 0; i < 16; i++) b[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
        return b;
    }

    /**
     * UP is always set, and BE, BS and ED are never set here. For uv=true and at=true the flags
     * byte is 0x01|0x04|0x40 = 0x45.
     */
    public static int flags(boolean uv, boolean at) {
        int f = FLAG_UP | (uv ? FLAG_UV : 0);
        if (at) f |= FLAG_AT;
        return f;
    }

    public static byte[] sha256(byte[] data) {
        try {
            return MessageDigest.getInstance("SHA-256").digest(data);
        } catch (Exception e) {
            // SHA-256 is a required algorithm on Java platforms, so the checked exception is only
            // rethrown unchecked.
            throw new IllegalStateException(e);
        }
    }

    /**
     * authenticatorData = rpIdHash || flags || signCount, then attestedCredentialData when
     * AT is set:
     * AAGUID(16) || credentialIdLength(2, BE) || credentialId || credentialPublicKey(COSE CBOR)
     */
    public static byte[] authenticatorData(String rpId, boolean uv, byte[] credentialId, byte[] coseKey) {
        // A null credentialId leaves out the attested data, and coseKey is then never read.
        boolean hasAttested = credentialId != null;
        ByteArrayOutputStream o = new ByteArrayOutputStream();
        // The rp id is hashed exactly as given, so two spellings of one id produce different
        // hashes.
        byte[] rpIdHash = sha256(rpId.getBytes(StandardCharsets.UTF_8));
        o.write(rpIdHash, 0, rpIdHash.length);
        o.write(flags(uv, hasAttested));
        // signCount is always zero.
        o.write(0); o.write(0); o.write(0); o.write(0);
        if (hasAttested) {
            // Attested Credential Data
            o.write(AAGUID, 0, 16);
            // The length is written as two big-endian bytes; a 16-byte id gives 0x00 0x10. Only
            // the low 16 bits of the length are kept.
            o.write((credentialId.length >>> 8) & 0xFF);
            o.write(credentialId.length & 0xFF);
            o.write(credentialId, 0, credentialId.length);
            o.write(coseKey, 0, coseKey.length);
        }
        return o.toByteArray();
    }

    // ---- COSE (P-256 ECDSA) -----------------------------------------------------------------
    //   { 1:2, 3:-7, -1:1, -2:x, -3:y }  as CBOR map(5)

    public static final int ES256 = -7;

    public static byte[] coseEs256(byte[] x32, byte[] y32) {
        // The map keys are 1 kty=2 (EC2), 3 alg=-7 (ES256), -1 crv=1 (P-256), -2 x and -3 y,
        // written in that order.
        return new Cbor().map(5)
                .integer(1L).integer(2L)
                .integer(3L).integer(ES256)
                .integer(-1L).integer(1L)
                .integer(-2L).bytes(x32)
                .integer(-3L).bytes(y32)
                .toByteArray();
    }

    public static byte[] coseEs256(ECPublicKey pub) {
        // COSE needs fixed-length x and y, so coord pads each affine coordinate to 32 bytes.
        return coseEs256(coord(pub.getW().getAffineX()), coord(pub.getW().getAffineY()));
    }

    public static byte[] attestationObjectNone(byte[] authData) {
        // attStmt is an empty map, as the "none" format requires.
        return new Cbor()
                .map(3)
                .text("fmt").text("none")
                .text("attStmt").map(0)
                .text("authData").bytes(authData)
                .toByteArray();
    }

    /** BigInteger → exactly 32 bytes, big-endian, left-padded. */
    public static byte[] coord(BigInteger v) {
        // toByteArray gives signed two's complement, so a value with its top bit set gains a
        // leading zero byte. A 33-byte result starting with 0 is trimmed to 32 bytes, and a
        // 31-byte value is left-padded with one zero byte.
        byte[] b = v.toByteArray();
        byte[] out = new byte[32];
        if (b.length == 33 && b[0] == 0) {
            System.arraycopy(b, 1, out, 0, 32);
        } else if (b.length <= 32) {
            System.arraycopy(b, 0, out, 32 - b.length, b.length);
        } else {
            throw new IllegalArgumentException("coordinate too long: " + b.length);
        }
        return out;
    }

    /** DER ECDSA (SEQUENCE{INTEGER r, INTEGER s}) → fixed 64 bytes (r||s). */
    public static byte[] derToRaw(byte[] der) {
        int p = 0;
        if (der[p++] != 0x30) throw new IllegalArgumentException("not a SEQUENCE");
        // A length byte of 0x81 means the real length follows in the next byte. Either way, the
        // length must cover exactly the rest of the input.
        int len = der[p++] & 0xFF;
        if (len == 0x81) len = der[p++] & 0xFF;
        if (len != der.length - p) throw new IllegalArgumentException("bad SEQUENCE length");
        byte[] raw = new byte[64];
        for (int i = 0; i < 2; i++) {
            if (der[p++] != 0x02) throw new IllegalArgumentException("not an INTEGER");
            // Each INTEGER may carry a leading 0x00 sign byte or be shorter than 32 bytes.
            // BigInteger(1, v) followed by coord brings both cases to exactly 32 bytes.
            int l = der[p++] & 0xFF;
            byte[] v = new byte[l];
            System.arraycopy(der, p, v, 0, l);
            p += l;
            // r fills bytes 0-31 of the result and s fills bytes 32-63.
            System.arraycopy(coord(new BigInteger(1, v)), 0, raw, i * 32, 32);
        }
        if (p != der.length) throw new IllegalArgumentException("trailing bytes");
        return raw;
    }

    public static byte[] concat(byte[] a, byte[] b) {
        byte[] out = new byte[a.length + b.length];
        System.arraycopy(a, 0, out, 0, a.length);
        System.arraycopy(b, 0, out, a.length, b.length);
        return out;
    }
}
