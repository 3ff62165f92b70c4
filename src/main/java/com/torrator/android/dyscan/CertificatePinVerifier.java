/*
 * Checks an HTTPS connection's certificate chain against the platform's default trust store and
 * reports which of three fixed SHA-256 public-key pins occur in the validated chain.
 * createTrustManagerExtensions builds the checker. verifyPins then uses it with a connection whose
 * handshake has completed, because the server certificates are read from that connection. Failures
 * to set up the trust manager or validate the chain are logged and rethrown as
 * TrustChainException. The caller decides what the returned flags mean.
 */
package com.torrator.android.dyscan;

import android.net.http.X509TrustManagerExtensions;
import android.util.Base64;

import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.List;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLPeerUnverifiedException;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

public final class CertificatePinVerifier {
    public final class TrustChainException extends Exception {}

    /**
     * Casts the peer certificates to an X509Certificate array and validates them for the
     * connection's host with the RSA auth type; the returned list is the chain the platform built,
     * which can differ from what the server sent.
     */
    private List<X509Certificate> getTrustedChain(X509TrustManagerExtensions x509, HttpsURLConnection urlConnection) throws TrustChainException {
        try {
            Certificate[] serverCerts = urlConnection.getServerCertificates();
            String host = urlConnection.getURL().getHost();
            return x509.checkServerTrusted(Arrays.copyOf(serverCerts, serverCerts.length, X509Certificate[].class), "RSA", host);
        } catch (CertificateException | SSLPeerUnverifiedException e) {
            DebugLog.error("Failed to get trusted chain", e);
            throw new TrustChainException();
        }
    }

    final X509TrustManagerExtensions createTrustManagerExtensions() throws TrustChainException {
        try {
            TrustManagerFactory trustManagerFactory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            // A null KeyStore makes the factory use the system's default trust anchors.
            trustManagerFactory.init((KeyStore) null);
            X509TrustManager x509TrustManager = null;
            // The first X509TrustManager the factory returns is the one wrapped.
            for (TrustManager trustManager: trustManagerFactory.getTrustManagers()) {
                if (trustManager instanceof X509TrustManager) {
                    x509TrustManager = (X509TrustManager)trustManager;
                    break;
                }
            }
            return new X509TrustManagerExtensions(x509TrustManager);
        } catch (NoSuchAlgorithmException | KeyStoreException e) {
            DebugLog.error("Failed to get trust manager extension", e);
            throw new TrustChainException();
        }
    }

    /**
     * Reports which of the pinned public keys appear in the trusted certificate chain of the connection
     */
    final boolean[] verifyPins(X509TrustManagerExtensions x509, HttpsURLConnection urlConnection) throws TrustChainException {
        // Each slot matches one pin below in the same order; a slot stays false when no chain
        // certificate has that key, and all stay false if SHA-256 is unavailable.
        boolean[] reports = {false, false, false};

        try {
            MessageDigest messageDigest = MessageDigest.getInstance("SHA-256");
            List<X509Certificate> certs = getTrustedChain(x509, urlConnection);

            for (X509Certificate cert: certs) {
                messageDigest.reset();
                // Hashing only the encoded public key ties a pin to the key rather than the
                // certificate, so a reissued certificate with the same key still matches.
                messageDigest.update(cert.getPublicKey().getEncoded());

                String pin = Base64.encodeToString(messageDigest.digest(), Base64.NO_WRAP);
                DebugLog.trace();

                // One certificate sets at most one flag, but several certificates in the chain can
                // set different ones.
                if ("++MBgDH5WGvL9Bcn5Be30cRcL0f5O+NyoXuWtQdX1aI=".equals(pin)) {
                    reports[0] = true;
                } else if ("JSMzqOOrtyOT1kmau6zKhgT676hGgczD5VMdRMyJZFA=".equals(pin)) {
                    reports[1] = true;
                } else if ("NhZyTVrX1ThW8ONkLJQAsDwQzbJ5mrGmzaeyb2jU4OM=".equals(pin)) {
                    reports[2] = true;
                }
            }
        } catch (NoSuchAlgorithmException e) {
            DebugLog.error("Failed to verify", e);
        }

        return reports;
    }
}
