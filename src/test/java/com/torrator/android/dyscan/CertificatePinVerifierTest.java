/*
 * Drives CertificatePinVerifier.verifyPins with a mocked HttpsURLConnection and a mocked
 * X509TrustManagerExtensions. It expects one false per pin when no certificate in the chain
 * matches. It also expects a peer that cannot be verified to surface as TrustChainException.
 */
package com.torrator.android.dyscan;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertThrows;
import static org.mockito.ArgumentMatchers.any;
import static org.mockito.ArgumentMatchers.eq;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;

import android.net.http.X509TrustManagerExtensions;

import java.net.URL;
import java.security.KeyPairGenerator;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.Collections;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLPeerUnverifiedException;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CertificatePinVerifierTest {
    private final X509TrustManagerExtensions extensions = mock(X509TrustManagerExtensions.class);
    private final HttpsURLConnection connection = mock(HttpsURLConnection.class);

    @Test
    public void chainMatchingNoPinReportsAllFalse() throws Exception {
        // The certificate's public key is a freshly generated 1024-bit RSA key, so no pinned key
        // can match it and every entry should come back false.
        X509Certificate cert = mock(X509Certificate.class);
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(1024);
        when(cert.getPublicKey()).thenReturn(generator.generateKeyPair().getPublic());
        when(connection.getServerCertificates()).thenReturn(new Certificate[]{cert});
        when(connection.getURL()).thenReturn(new URL("https://pins.test/"));
        // The trust check answers with the one-certificate chain only for auth type "RSA" and host
        // "pins.test", which is the host of the mocked URL.
        when(extensions.checkServerTrusted(any(), eq("RSA"), eq("pins.test"))).thenReturn(Collections.singletonList(cert));

        assertArrayEquals(new boolean[]{false, false, false}, new CertificatePinVerifier().verifyPins(extensions, connection));
    }

    @Test
    public void unverifiedPeerThrows() throws Exception {
        // getServerCertificates failing with SSLPeerUnverifiedException must come out of
        // verifyPins as TrustChainException, not as the original exception.
        when(connection.getServerCertificates()).thenThrow(new SSLPeerUnverifiedException("unverified"));

        assertThrows(CertificatePinVerifier.TrustChainException.class,
                () -> new CertificatePinVerifier().verifyPins(extensions, connection));
    }
}
