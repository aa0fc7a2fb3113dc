// Stands in for the phone's Android Keystore: the JCA provider "AndroidKeyStore" with EC P-256 key
// pairs (KeyPairGenerator "EC") and AES keys (KeyGenerator "AES") made from a KeyGenParameterSpec,
// and KeyStore "AndroidKeyStore" (load(null), containsAlias, getKey, getCertificate, getEntry,
// deleteEntry). Keys are kept in memory for the life of the JVM, as the phone keeps them across app
// starts. stubs/netns-java registers it through -Djava.security.properties, so it is loaded by the
// system class loader: it must not refer to android.* classes (the spec is read reflectively).
package standin.device;

import java.io.InputStream;
import java.io.OutputStream;
import java.security.InvalidAlgorithmParameterException;
import java.security.Key;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyPairGeneratorSpi;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.KeyStoreSpi;
import java.security.PrivateKey;
import java.security.Provider;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.cert.Certificate;
import java.security.cert.CertificateEncodingException;
import java.security.spec.AlgorithmParameterSpec;
import java.security.spec.ECGenParameterSpec;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.crypto.KeyGenerator;
import javax.crypto.KeyGeneratorSpi;
import javax.crypto.SecretKey;

public final class AndroidKeyStoreProvider extends Provider {
    private static final Map<String, Object[]> entries = new ConcurrentHashMap<>(); // alias -> {key, cert, date}

    public AndroidKeyStoreProvider() {
        super("AndroidKeyStore", "1.0", "Stand-in for the Android Keystore (keys in memory)");
        put("KeyStore.AndroidKeyStore", Store.class.getName());
        put("KeyPairGenerator.EC", Pairs.class.getName());
        put("KeyGenerator.AES", Secrets.class.getName());
    }

    /** Reads a getter of android.security.keystore.KeyGenParameterSpec. */
    private static Object spec(AlgorithmParameterSpec spec, String getter) throws InvalidAlgorithmParameterException {
        try {
            if (!spec.getClass().getName().equals("android.security.keystore.KeyGenParameterSpec")) {
                throw new InvalidAlgorithmParameterException("KeyGenParameterSpec required");
            }
            return spec.getClass().getMethod(getter).invoke(spec);
        } catch (ReflectiveOperationException e) {
            throw new InvalidAlgorithmParameterException(e);
        }
    }

    public static final class Pairs extends KeyPairGeneratorSpi {
        private String alias;
        private KeyPairGenerator generator;

        @Override public void initialize(int keysize, SecureRandom random) {
            throw new IllegalArgumentException("KeyGenParameterSpec required");
        }

        @Override public void initialize(AlgorithmParameterSpec params, SecureRandom random)
                throws InvalidAlgorithmParameterException {
            // Only the alias and the curve are read from the spec; purposes, digests, block modes,
            // padding and user-authentication settings are ignored, so the keys work for any
            // operation, while the Android Keystore limits each key to what its spec authorizes.
            alias = (String) spec(params, "getKeystoreAlias");
            Object curve = spec(params, "getAlgorithmParameterSpec");
            try {
                generator = KeyPairGenerator.getInstance("EC"); // the first provider, never this one (it is last)
                generator.initialize(curve != null ? (AlgorithmParameterSpec) curve : new ECGenParameterSpec("secp256r1"));
            } catch (Exception e) {
                throw new InvalidAlgorithmParameterException(e);
            }
        }

        @Override public KeyPair generateKeyPair() {
            if (generator == null) throw new IllegalStateException("Not initialized");
            // The pair comes from the platform's software EC provider, so the private key's
            // getEncoded gives its bytes here, while an Android Keystore private key returns null
            // from getEncoded.
            KeyPair pair = generator.generateKeyPair();
            entries.put(alias, new Object[] {pair.getPrivate(), new KeyCertificate(pair.getPublic()), new Date()});
            return pair;
        }
    }

    public static final class Secrets extends KeyGeneratorSpi {
        private String alias;
        private int size = 256;

        @Override protected void engineInit(SecureRandom random) {
            throw new IllegalArgumentException("KeyGenParameterSpec required");
        }

        @Override protected void engineInit(AlgorithmParameterSpec params, SecureRandom random)
                throws InvalidAlgorithmParameterException {
            alias = (String) spec(params, "getKeystoreAlias");
            int asked = (Integer) spec(params, "getKeySize");
            if (asked > 0) size = asked;
        }

        @Override protected void engineInit(int keysize, SecureRandom random) {
            throw new IllegalArgumentException("KeyGenParameterSpec required");
        }

        @Override protected SecretKey engineGenerateKey() {
            if (alias == null) throw new IllegalStateException("Not initialized");
            try {
                KeyGenerator generator = KeyGenerator.getInstance("AES");
                generator.init(size);
                // As with the pairs, this is a plain software AES key whose getEncoded gives the
                // raw key bytes, unlike an Android Keystore key, which returns null.
                SecretKey key = generator.generateKey();
                entries.put(alias, new Object[] {key, null, new Date()});
                return key;
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        }
    }

    /** The keystore hands out a pair's public key inside a certificate; only getPublicKey is real. */
    static final class KeyCertificate extends Certificate {
        private final PublicKey key;

        KeyCertificate(PublicKey key) { super("X.509"); this.key = key; }

        @Override public byte[] getEncoded() throws CertificateEncodingException {
            throw new CertificateEncodingException("The key store stand-in keeps no certificate encoding");
        }
        @Override public void verify(PublicKey k) { throw new UnsupportedOperationException(); }
        @Override public void verify(PublicKey k, String provider) { throw new UnsupportedOperationException(); }
        @Override public String toString() { return "KeyCertificate[" + key.getAlgorithm() + "]"; }
        @Override public PublicKey getPublicKey() { return key; }
        @Override public boolean equals(Object o) { return o instanceof KeyCertificate && ((KeyCertificate) o).key.equals(key); }
        @Override public int hashCode() { return key.hashCode(); }
    }

    public static final class Store extends KeyStoreSpi {
        @Override public Key engineGetKey(String alias, char[] password) {
            Object[] e = entries.get(alias);
            return e == null ? null : (Key) e[0];
        }
        @Override public Certificate[] engineGetCertificateChain(String alias) {
            Certificate c = engineGetCertificate(alias);
            return c == null ? null : new Certificate[] {c};
        }
        @Override public Certificate engineGetCertificate(String alias) {
            Object[] e = entries.get(alias);
            return e == null ? null : (Certificate) e[1];
        }
        @Override public Date engineGetCreationDate(String alias) {
            Object[] e = entries.get(alias);
            return e == null ? null : (Date) e[2];
        }
        @Override public void engineSetKeyEntry(String alias, Key key, char[] password, Certificate[] chain)
                throws KeyStoreException {
            if (!(key instanceof PrivateKey || key instanceof SecretKey)) throw new KeyStoreException("Unsupported key");
            entries.put(alias, new Object[] {key, chain == null || chain.length == 0 ? null : chain[0], new Date()});
        }
        @Override public void engineSetKeyEntry(String alias, byte[] key, Certificate[] chain) throws KeyStoreException {
            throw new KeyStoreException("Encoded key import is not supported");
        }
        @Override public void engineSetCertificateEntry(String alias, Certificate cert) throws KeyStoreException {
            throw new KeyStoreException("Certificate entries are not supported");
        }
        @Override public void engineDeleteEntry(String alias) { entries.remove(alias); }
        @Override public Enumeration<String> engineAliases() { return Collections.enumeration(entries.keySet()); }
        @Override public boolean engineContainsAlias(String alias) { return entries.containsKey(alias); }
        @Override public int engineSize() { return entries.size(); }
        @Override public boolean engineIsKeyEntry(String alias) { return entries.containsKey(alias); }
        @Override public boolean engineIsCertificateEntry(String alias) { return false; }
        @Override public String engineGetCertificateAlias(Certificate cert) {
            for (Map.Entry<String, Object[]> e : entries.entrySet()) if (cert.equals(e.getValue()[1])) return e.getKey();
            return null;
        }
        /** As on the phone, entries need no password. */
        @Override public KeyStore.Entry engineGetEntry(String alias, KeyStore.ProtectionParameter protection) {
            Object[] e = entries.get(alias);
            if (e == null) return null;
            return e[0] instanceof PrivateKey ? new KeyStore.PrivateKeyEntry((PrivateKey) e[0], engineGetCertificateChain(alias))
                    : new KeyStore.SecretKeyEntry((SecretKey) e[0]);
        }
        @Override public void engineStore(OutputStream stream, char[] password) {
            throw new UnsupportedOperationException("The Android Keystore cannot be stored");
        }
        @Override public void engineLoad(InputStream stream, char[] password) {
            if (stream != null) throw new IllegalArgumentException("The Android Keystore loads from null only");
        }
    }
}
