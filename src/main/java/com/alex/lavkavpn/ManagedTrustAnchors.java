/*
 * Builds an order-independent PEM bundle from the platform's default X.509 trust store.
 * platformPem initializes the default TrustManagerFactory with no keystore and passes the accepted
 * issuers of the first X509TrustManager it finds to encode. encode validates each certificate and
 * re-parses its DER to confirm the bytes are canonical. It drops duplicates by SHA-256 fingerprint
 * and emits the rest sorted by the Base64 form of that fingerprint. Caps on certificate count,
 * per-certificate DER length and total PEM length bound both the work done and the output size.
 */
package com.alex.lavkavpn;

import java.io.ByteArrayInputStream;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.Base64;
import java.util.Map;
import java.util.TreeMap;

import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

final class ManagedTrustAnchors {
    /**
     * These are the limits encode checks: the number of input certificates, the DER length of one
     * certificate, and the total PEM characters, which are checked both while estimating and after
     * building.
     */
    static final int MAX_CERTIFICATES = 1024;
    static final int MAX_DER_BYTES = 65536;
    static final int MAX_PEM_BYTES = 2 * 1024 * 1024;

    private ManagedTrustAnchors() {
        // Нельзя создавать.
    }

    static String platformPem() throws Exception {
        TrustManagerFactory factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        // A null KeyStore makes the factory load the platform's default trust anchors.
        factory.init((KeyStore) null);
        for (TrustManager manager : factory.getTrustManagers()) {
            if (manager instanceof X509TrustManager) {
                return encode(((X509TrustManager) manager).getAcceptedIssuers());
            }
        }
        // This is reached only when none of the returned trust managers is an X509TrustManager.
        throw new IllegalStateException("Platform certificate trust unavailable");
    }

    /**
     * Собирает якоря в порядке, не зависящем от порядка сертификатов на
     * телефоне. DER берётся из канонического сертификата и обе границы
     * записываются стандартным PEM-кодированием с окончанием LF. Дубликаты
     * проверяются по SHA-256 DER.
     */
    static String encode(X509Certificate[] certificates) throws Exception {
        if (certificates == null || certificates.length == 0 || certificates.length > MAX_CERTIFICATES) {
            throw new IllegalArgumentException("Invalid platform trust store size");
        }
        CertificateFactory certificateFactory = CertificateFactory.getInstance("X.509");
        MessageDigest sha256 = MessageDigest.getInstance("SHA-256");
        // The TreeMap is keyed by the Base64 fingerprint, so values() iterates in sorted key
        // order. The first DER seen for a fingerprint is the one kept.
        Map<String, byte[]> byFingerprint = new TreeMap<>();
        int estimatedSize = 0;
        for (X509Certificate certificate : certificates) {
            if (certificate == null) throw new IllegalArgumentException("Invalid platform trust certificate");
            byte[] der = certificate.getEncoded();
            if (der == null || der.length == 0 || der.length > MAX_DER_BYTES) {
                throw new IllegalArgumentException("Invalid platform trust certificate size");
            }
            // Публикуем только точные канонические X.509-байты без хвоста.
            ByteArrayInputStream parsedDer = new ByteArrayInputStream(der);
            X509Certificate parsed = (X509Certificate) certificateFactory.generateCertificate(parsedDer);
            // A nonzero available() means the parser stopped before the end of the buffer, so
            // trailing bytes followed the certificate.
            if (parsedDer.available() != 0 || !Arrays.equals(der, parsed.getEncoded())) {
                throw new IllegalArgumentException("Invalid platform trust certificate encoding");
            }
            String fingerprint = Base64.getEncoder().encodeToString(sha256.digest(der));
            if (!byFingerprint.containsKey(fingerprint)) {
                // Размер MIME/PEM-блока: padded base64 + переводы строк по 64 символа +
                // заголовок/хвост с LF.
                int base64Size = ((der.length + 2) / 3) * 4;
                // Example: a 1000-byte DER gives base64Size (1002/3)*4 = 1336 and (1336+63)/64 =
                // 21 lines, so pemSize = 1336+21+54 = 1411. This equals the 20 inner newlines plus
                // the 55 header and footer characters appended below, so the estimate is exact.
                int pemSize = base64Size + ((base64Size + 63) / 64) + 54;
                estimatedSize += pemSize;
                if (estimatedSize > MAX_PEM_BYTES) {
                    throw new IllegalArgumentException("Platform trust store is too large");
                }
                byFingerprint.put(fingerprint, der);
            }
        }
        if (byFingerprint.isEmpty()) throw new IllegalArgumentException("Platform trust store is empty");
        StringBuilder builder = new StringBuilder(estimatedSize);
        Base64.Encoder encoder = Base64.getMimeEncoder(64, new byte[] { '\n' });
        for (byte[] der : byFingerprint.values()) {
            builder.append("-----BEGIN CERTIFICATE-----\n");
            builder.append(encoder.encodeToString(der));
            builder.append("\n-----END CERTIFICATE-----\n");
        }
        if (builder.length() > MAX_PEM_BYTES) {
            throw new IllegalArgumentException("Platform trust store is too large");
        }
        return builder.toString();
    }
}
