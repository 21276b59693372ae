/*
 * Stands in, under Robolectric, for the device's AndroidKeyStore: the provider whose keys live in
 * secure hardware. Robolectric has none, so this JCA provider named "AndroidKeyStore" keeps keys
 * in memory and hands out ordinary JDK keys (SecretKeySpec, SunEC EC private keys), which the
 * platform's own Cipher, Signature and Mac (Conscrypt under Robolectric) accept without a
 * provider being named. Every key is reported as software-backed, StrongBox is never available,
 * and user-authentication or unlocked-device settings are recorded but not enforced. Only the
 * services the app calls are provided: KeyStore; KeyGenerator AES and HmacSHA256;
 * KeyPairGenerator EC; SecretKeyFactory AES and HmacSHA256 and KeyFactory EC, which answer
 * getKeySpec(key, KeyInfo.class) and nothing else.
 */
package lol.peelr.browser.stubs;

import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyInfo;
import android.security.keystore.KeyProperties;
import android.security.keystore.StrongBoxUnavailableException;

import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Constructor;
import java.math.BigInteger;
import java.security.*;
import java.security.cert.Certificate;
import java.security.interfaces.ECKey;
import java.security.spec.AlgorithmParameterSpec;
import java.security.spec.ECGenParameterSpec;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.KeySpec;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.*;
import java.util.concurrent.ConcurrentHashMap;

import javax.crypto.KeyGeneratorSpi;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactorySpi;
import javax.crypto.spec.SecretKeySpec;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;

public final class KeystoreProvider extends Provider {

    private static final long serialVersionUID = 1L;
    public static final String NAME = "AndroidKeyStore";

    /** One stored key: the key, its chain (private keys only), when it was made, and its spec. */
    private static final class Item {
        final Key key; final Certificate[] chain; final Date created; final KeyGenParameterSpec spec;
        final int bits;
        Item(Key key, Certificate[] chain, KeyGenParameterSpec spec, int bits) {
            this.key = key; this.chain = chain; this.spec = spec; this.bits = bits;
            this.created = new Date();
        }
    }

    /** Shared by every KeyStore instance, as the device keystore is; lives as long as this class. */
    private static final Map<String, Item> STORE = new ConcurrentHashMap<>();

    private KeystoreProvider() {
        super(NAME, "1.0", "In-memory AndroidKeyStore stand-in for Robolectric tests");
        add("KeyStore", NAME, KeyStoreImpl::new);
        add("KeyGenerator", "AES", () -> new SecretGen("AES", 128));
        add("KeyGenerator", "HmacSHA256", () -> new SecretGen("HmacSHA256", 256));
        add("KeyPairGenerator", "EC", EcGen::new);
        add("SecretKeyFactory", "AES", SecretInfoFactory::new);
        add("SecretKeyFactory", "HmacSHA256", SecretInfoFactory::new);
        add("KeyFactory", "EC", EcInfoFactory::new);
    }

    /**
     * Registers the provider once. Robolectric may load this class again in another sandbox, and
     * java.security.Security is shared across sandboxes, so a copy of the provider loaded by a
     * different class loader is replaced.
     */
    public static synchronized void install() {
        Provider p = Security.getProvider(NAME);
        if (p instanceof KeystoreProvider) return;
        if (p != null) Security.removeProvider(NAME);
        Security.addProvider(new KeystoreProvider());
    }

    /** Forgets every stored key (for tests that need an empty keystore). */
    public static void reset() {
        STORE.clear();
    }

    private interface Factory { Object make(); }

    private void add(String type, String algorithm, Factory f) {
        putService(new Service(this, type, algorithm, type + "." + algorithm, null, null) {
            @Override public Object newInstance(Object ignored) { return f.make(); }
        });
    }

    private static KeyGenParameterSpec spec(AlgorithmParameterSpec params)
            throws InvalidAlgorithmParameterException {
        if (!(params instanceof KeyGenParameterSpec)) {
            throw new InvalidAlgorithmParameterException("KeyGenParameterSpec required, got " + params);
        }
        return (KeyGenParameterSpec) params;
    }

    private static void refuseStrongBox(KeyGenParameterSpec spec) {
        if (spec.isStrongBoxBacked()) {
            throw new StrongBoxUnavailableException("no StrongBox in the test keystore");
        }
    }

    // ---- KeyStore ----

    private static final class KeyStoreImpl extends KeyStoreSpi {
        /**
         * Both load forms ignore their arguments here, while the platform's AndroidKeyStore throws
         * IllegalArgumentException for a non-null stream or password.
         */
        @Override public void engineLoad(InputStream in, char[] password) {}
        @Override public void engineLoad(KeyStore.LoadStoreParameter param) {}
        @Override public void engineStore(OutputStream out, char[] password) {
            throw new UnsupportedOperationException();
        }

        /**
         * Returns the stored SecretKeySpec or SunEC private key, whose getEncoded gives the raw
         * key bytes; keys from a device's AndroidKeyStore give null from getEncoded.
         */
        @Override public Key engineGetKey(String alias, char[] password) {
            Item i = STORE.get(alias);
            return i == null ? null : i.key;
        }
        @Override public Certificate[] engineGetCertificateChain(String alias) {
            Item i = STORE.get(alias);
            return i == null || i.chain == null ? null : i.chain.clone();
        }
        @Override public Certificate engineGetCertificate(String alias) {
            Item i = STORE.get(alias);
            return i == null || i.chain == null ? null : i.chain[0];
        }
        @Override public Date engineGetCreationDate(String alias) {
            Item i = STORE.get(alias);
            return i == null ? null : new Date(i.created.getTime());
        }
        @Override public KeyStore.Entry engineGetEntry(String alias, KeyStore.ProtectionParameter p) {
            Item i = STORE.get(alias);
            if (i == null) return null;
            if (i.key instanceof SecretKey) return new KeyStore.SecretKeyEntry((SecretKey) i.key);
            return new KeyStore.PrivateKeyEntry((PrivateKey) i.key, i.chain.clone());
        }

        /**
         * Importing always throws in this stub, whereas the platform's AndroidKeyStore can import
         * private and secret keys through setEntry with a KeyProtection.
         */
        @Override public void engineSetKeyEntry(String alias, Key key, char[] pw, Certificate[] chain)
                throws KeyStoreException {
            throw new KeyStoreException("the test keystore only stores keys it generated");
        }
        @Override public void engineSetKeyEntry(String alias, byte[] key, Certificate[] chain)
                throws KeyStoreException {
            throw new KeyStoreException("the test keystore only stores keys it generated");
        }
        /**
         * Always throws here, unlike the platform's AndroidKeyStore, which stores trusted
         * certificate entries.
         */
        @Override public void engineSetCertificateEntry(String alias, Certificate cert)
                throws KeyStoreException {
            throw new KeyStoreException("the test keystore only stores keys it generated");
        }

        @Override public void engineDeleteEntry(String alias) { STORE.remove(alias); }
        @Override public Enumeration<String> engineAliases() {
            return Collections.enumeration(new ArrayList<>(STORE.keySet()));
        }
        @Override public boolean engineContainsAlias(String alias) { return STORE.containsKey(alias); }
        @Override public int engineSize() { return STORE.size(); }
        @Override public boolean engineIsKeyEntry(String alias) { return STORE.containsKey(alias); }
        /**
         * Always false because this stub cannot hold certificate entries; the platform's
         * AndroidKeyStore reports true for a trusted certificate entry.
         */
        @Override public boolean engineIsCertificateEntry(String alias) { return false; }
        @Override public String engineGetCertificateAlias(Certificate cert) {
            for (Map.Entry<String, Item> e : STORE.entrySet()) {
                Certificate[] c = e.getValue().chain;
                if (c != null && c[0].equals(cert)) return e.getKey();
            }
            return null;
        }
    }

    // ---- Key generation ----

    /** AES or HMAC key from a KeyGenParameterSpec; key size -1 in the spec means the default. */
    private static final class SecretGen extends KeyGeneratorSpi {
        private final String algorithm;
        private final int defaultBits;
        private KeyGenParameterSpec spec;
        private SecureRandom random;

        SecretGen(String algorithm, int defaultBits) {
            this.algorithm = algorithm;
            this.defaultBits = defaultBits;
        }

        @Override protected void engineInit(SecureRandom r) {
            throw new InvalidParameterException("KeyGenParameterSpec required");
        }
        @Override protected void engineInit(int bits, SecureRandom r) {
            throw new InvalidParameterException("KeyGenParameterSpec required");
        }
        @Override protected void engineInit(AlgorithmParameterSpec params, SecureRandom r)
                throws InvalidAlgorithmParameterException {
            KeyGenParameterSpec s = spec(params);
            int bits = s.getKeySize() == -1 ? defaultBits : s.getKeySize();
            boolean ok = algorithm.equals("AES")
                    ? bits == 128 || bits == 192 || bits == 256
                    : bits >= 64 && bits <= 512 && bits % 8 == 0;
            if (!ok) throw new InvalidAlgorithmParameterException(algorithm + " key size " + bits);
            spec = s;
            random = r != null ? r : new SecureRandom();
        }
        @Override protected SecretKey engineGenerateKey() {
            if (spec == null) throw new IllegalStateException("not initialised");
            refuseStrongBox(spec);
            int bits = spec.getKeySize() == -1 ? defaultBits : spec.getKeySize();
            byte[] raw = new byte[bits / 8];
            random.nextBytes(raw);
            SecretKey key = new SecretKeySpec(raw, algorithm);
            STORE.put(spec.getKeystoreAlias(), new Item(key, null, spec, bits));
            return key;
        }
    }

    /** EC key pair (SunEC) plus a self-signed certificate made with BouncyCastle. */
    private static final class EcGen extends KeyPairGeneratorSpi {
        private KeyGenParameterSpec spec;
        private SecureRandom random;

        @Override public void initialize(int bits, SecureRandom r) {
            throw new InvalidParameterException("KeyGenParameterSpec required");
        }
        @Override public void initialize(AlgorithmParameterSpec params, SecureRandom r)
                throws InvalidAlgorithmParameterException {
            spec = spec(params);
            random = r != null ? r : new SecureRandom();
        }
        @Override public KeyPair generateKeyPair() {
            if (spec == null) throw new IllegalStateException("not initialised");
            refuseStrongBox(spec);
            AlgorithmParameterSpec curve = spec.getAlgorithmParameterSpec();
            if (curve == null) {
                int bits = spec.getKeySize() == -1 ? 256 : spec.getKeySize();
                curve = new ECGenParameterSpec(bits == 521 ? "secp521r1" : "secp" + bits + "r1");
            }
            try {
                // The default generator is SunEC on a plain JVM and Conscrypt under Robolectric
                // (SunEC's generator cannot be built there), so the private key is re-read as
                // SunEC's own key class; the public key is the certificate's, as on a device.
                KeyPairGenerator g = KeyPairGenerator.getInstance("EC");
                g.initialize(curve, random);
                KeyPair made = g.generateKeyPair();
                PrivateKey priv = KeyFactory.getInstance("EC", "SunEC")
                        .generatePrivate(new PKCS8EncodedKeySpec(made.getPrivate().getEncoded()));
                X500Name subject = X500Name.getInstance(spec.getCertificateSubject().getEncoded());
                BigInteger serial = spec.getCertificateSerialNumber();
                Certificate cert = new JcaX509CertificateConverter().getCertificate(
                        new JcaX509v3CertificateBuilder(subject, serial,
                                spec.getCertificateNotBefore(), spec.getCertificateNotAfter(),
                                subject, made.getPublic())
                                .build(new JcaContentSignerBuilder("SHA256withECDSA").build(priv)));
                int bits = ((ECKey) priv).getParams().getOrder().bitLength();
                STORE.put(spec.getKeystoreAlias(), new Item(priv, new Certificate[] {cert}, spec, bits));
                return new KeyPair(cert.getPublicKey(), priv);
            } catch (Exception e) {
                throw new ProviderException("EC key generation failed", e);
            }
        }
    }

    // ---- KeyInfo ----

    /** A software-level KeyInfo for a stored key; the KeyInfo constructor is hidden, hence reflection. */
    private static KeyInfo keyInfo(Key key, Class<?> type) throws InvalidKeySpecException {
        if (type != KeyInfo.class) throw new InvalidKeySpecException("only KeyInfo is supported");
        Item item = null;
        String alias = null;
        for (Map.Entry<String, Item> e : STORE.entrySet()) {
            if (e.getValue().key.equals(key)) { alias = e.getKey(); item = e.getValue(); }
        }
        if (item == null) throw new InvalidKeySpecException("not a key from this keystore");
        KeyGenParameterSpec s = item.spec;
        try {
            for (Constructor<?> c : KeyInfo.class.getDeclaredConstructors()) {
                if (c.getParameterCount() != 23) continue;
                c.setAccessible(true);
                return (KeyInfo) c.newInstance(alias, false, KeyProperties.ORIGIN_GENERATED, item.bits,
                        s.getKeyValidityStart(), s.getKeyValidityForOriginationEnd(),
                        s.getKeyValidityForConsumptionEnd(), s.getPurposes(),
                        s.getEncryptionPaddings(), s.getSignaturePaddings(),
                        s.isDigestsSpecified() ? s.getDigests() : new String[0], s.getBlockModes(),
                        s.isUserAuthenticationRequired(), s.getUserAuthenticationValidityDurationSeconds(),
                        s.getUserAuthenticationType(), false, s.isUserAuthenticationValidWhileOnBody(),
                        s.isUnlockedDeviceRequired(), s.isUserPresenceRequired(),
                        s.isInvalidatedByBiometricEnrollment(), s.isUserConfirmationRequired(),
                        KeyProperties.SECURITY_LEVEL_SOFTWARE, s.getMaxUsageCount());
            }
        } catch (ReflectiveOperationException e) {
            throw new InvalidKeySpecException("cannot build KeyInfo", e);
        }
        throw new InvalidKeySpecException("no KeyInfo constructor with 23 parameters");
    }

    private static final class SecretInfoFactory extends SecretKeyFactorySpi {
        @Override protected KeySpec engineGetKeySpec(SecretKey key, Class<?> type)
                throws InvalidKeySpecException {
            return keyInfo(key, type);
        }
        @Override protected SecretKey engineGenerateSecret(KeySpec spec) throws InvalidKeySpecException {
            throw new InvalidKeySpecException("not supported");
        }
        @Override protected SecretKey engineTranslateKey(SecretKey key) throws InvalidKeyException {
            throw new InvalidKeyException("not supported");
        }
    }

    private static final class EcInfoFactory extends KeyFactorySpi {
        @Override protected <T extends KeySpec> T engineGetKeySpec(Key key, Class<T> type)
                throws InvalidKeySpecException {
            return type.cast(keyInfo(key, type));
        }
        @Override protected PublicKey engineGeneratePublic(KeySpec spec) throws InvalidKeySpecException {
            throw new InvalidKeySpecException("not supported");
        }
        @Override protected PrivateKey engineGeneratePrivate(KeySpec spec) throws InvalidKeySpecException {
            throw new InvalidKeySpecException("not supported");
        }
        @Override protected Key engineTranslateKey(Key key) throws InvalidKeyException {
            throw new InvalidKeyException("not supported");
        }
    }
}
