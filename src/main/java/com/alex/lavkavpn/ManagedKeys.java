/*
 * Holds two kinds of Android Keystore keys: a per-account P-256 signing key pair and one shared
 * AES-256 key that seals the account store. The signing alias comes from a SHA-256 of the public
 * id, and the pair is created on first use by publicKey or sign; forgetDevice deletes it. encrypt
 * and decrypt share one blob layout (a version byte 1, a 12-byte GCM nonce, then ciphertext with
 * its tag) and bind the same fixed AAD string, so a blob opens only under the vault key and label
 * it was sealed with.
 */
package com.alex.lavkavpn;

import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.ECGenParameterSpec;
import java.util.Base64;
import java.util.Locale;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;

final class ManagedKeys {
    /**
     * Alias of the shared AES key; every encrypt and decrypt call goes through this one entry.
     */
    private static final String VAULT = "ppvpn.account.v1";

    /**
     * Returns a freshly loaded handle to the keystore provider; load(null) must run before any
     * lookup, since this provider takes no stream or password.
     */
    private static KeyStore store() throws Exception {
        KeyStore value = KeyStore.getInstance("AndroidKeyStore");
        value.load(null);
        return value;
    }

    /**
     * Maps any id to a fixed-length alias: the prefix plus 64 lowercase hex characters, two per
     * digest byte.
     */
    private static String alias(String publicId) throws Exception {
        byte[] digest = MessageDigest.getInstance("SHA-256")
                .digest(publicId.getBytes(StandardCharsets.UTF_8));
        StringBuilder value = new StringBuilder("ppvpn.device.v1.");
        // The & 0xff keeps negative bytes from formatting as sign-extended values, so a byte of -1
        // gives "ff".
        for (byte item : digest) value.append(String.format(Locale.ROOT, "%02x", item & 0xff));
        return value.toString();
    }

    /**
     * Synchronized so two threads cannot both find the alias missing and each generate a pair, the
     * second replacing the first.
     */
    private static synchronized KeyStore device(String publicId) throws Exception {
        KeyStore value = store();
        String name = alias(publicId);
        if (!value.containsAlias(name)) {
            KeyPairGenerator generator = KeyPairGenerator.getInstance(
                    KeyProperties.KEY_ALGORITHM_EC, "AndroidKeyStore");
            generator.initialize(new KeyGenParameterSpec.Builder(name,
                    KeyProperties.PURPOSE_SIGN | KeyProperties.PURPOSE_VERIFY)
                    .setAlgorithmParameterSpec(new ECGenParameterSpec("secp256r1"))
                    .setDigests(KeyProperties.DIGEST_SHA256)
                    .setUserAuthenticationRequired(false)
                    .build());
            generator.generateKeyPair();
        }
        return value;
    }

    static String publicKey(String publicId) throws Exception {
        KeyStore value = device(publicId);
        // The public half is read from the certificate the keystore stores with the generated
        // pair, then Base64-encoded in its X.509 encoding.
        PublicKey key = value.getCertificate(alias(publicId)).getPublicKey();
        return Base64.getEncoder().encodeToString(key.getEncoded());
    }

    static String sign(String publicId, String canonical) throws Exception {
        Signature signer = Signature.getInstance("SHA256withECDSA");
        KeyStore value = device(publicId);
        // Keystore entries have no password, so null is passed; the cast holds because device()
        // creates an EC pair under this alias.
        signer.initSign((PrivateKey) value.getKey(alias(publicId), null));
        signer.update(canonical.getBytes(StandardCharsets.UTF_8));
        return Base64.getEncoder().encodeToString(signer.sign());
    }

    static void forgetDevice(String publicId) throws Exception {
        // Only the signing entry goes; the next publicKey or sign for the same id generates a new
        // pair, so the published key changes.
        store().deleteEntry(alias(publicId));
    }

    /**
     * Synchronized for the same reason as device(): one check-then-generate at a time.
     */
    private static synchronized SecretKey vaultKey() throws Exception {
        KeyStore value = store();
        if (!value.containsAlias(VAULT)) {
            KeyGenerator generator = KeyGenerator.getInstance(
                    KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore");
            generator.init(new KeyGenParameterSpec.Builder(VAULT,
                    KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
                    .setKeySize(256)
                    .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
                    .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
                    .setRandomizedEncryptionRequired(true)
                    .build());
            generator.generateKey();
        }
        return (SecretKey) value.getKey(VAULT, null);
    }

    static byte[] encrypt(byte[] value) throws Exception {
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        // Randomized encryption is required on this key, so no IV is passed and the keystore picks
        // the nonce, read back with getIV below.
        cipher.init(Cipher.ENCRYPT_MODE, vaultKey());
        // Must match decrypt's AAD byte for byte, or doFinal there fails authentication.
        cipher.updateAAD("PPVPN account store v1".getBytes(StandardCharsets.US_ASCII));
        byte[] encrypted = cipher.doFinal(value);
        byte[] nonce = cipher.getIV();
        // The layout fixes the nonce at bytes 1 to 12 and the ciphertext at offset 13, so any
        // other length would corrupt the blob.
        if (nonce.length != 12) throw new GeneralSecurityException("Unexpected nonce length");
        // Example: 100 bytes of plaintext give 116 bytes of ciphertext with a 16-byte tag, so the
        // blob is 1 + 12 + 116 = 129 bytes.
        byte[] stored = new byte[1 + nonce.length + encrypted.length];
        stored[0] = 1;
        System.arraycopy(nonce, 0, stored, 1, nonce.length);
        System.arraycopy(encrypted, 0, stored, 13, encrypted.length);
        return stored;
    }

    static byte[] decrypt(byte[] stored) throws Exception {
        // 30 is one more than version, nonce and tag together (29), so at least one plaintext byte
        // must be present; 64 KiB matches the read limit ManagedSession uses.
        if (stored.length < 30 || stored.length > 64 * 1024 || stored[0] != 1) {
            throw new GeneralSecurityException("Invalid account store");
        }
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        // The nonce is read in place from bytes 1 to 12 with a 128-bit tag; a changed byte or a
        // different AAD makes doFinal throw.
        cipher.init(Cipher.DECRYPT_MODE, vaultKey(),
                new GCMParameterSpec(128, stored, 1, 12));
        cipher.updateAAD("PPVPN account store v1".getBytes(StandardCharsets.US_ASCII));
        return cipher.doFinal(stored, 13, stored.length - 13);
    }
}
