/*
 * Installs a process-wide default socket factory for HttpsURLConnection whose trust manager
 * forwards every check to the platform's default X509 trust manager. Any exception during setup is
 * swallowed, leaving the previous default in place.
 */
package com.melteto.services;

import java.security.KeyStore;
import java.security.SecureRandom;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

public class NukeSSLCerts {
	protected static final String TAG = "NukeSSLCerts";

	public static void nuke() {
		try {
			// Delegate certificate checks to the platform's default trust manager
			TrustManagerFactory factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
			// A null KeyStore makes the factory use the platform's default trust store.
			factory.init((KeyStore) null);
			X509TrustManager found = null;
			for (TrustManager manager : factory.getTrustManagers()) {
				if (manager instanceof X509TrustManager) {
					found = (X509TrustManager) manager;
					break;
				}
			}
			final X509TrustManager defaultManager = found;

			// Each method forwards to the default manager, so certificates it rejects still fail
			// with CertificateException.
			TrustManager[] trustManagers = new TrustManager[] { new X509TrustManager() {
				public X509Certificate[] getAcceptedIssuers() {
					return defaultManager.getAcceptedIssuers();
				}

				@Override
				public void checkClientTrusted(X509Certificate[] certs, String authType) throws CertificateException {
					defaultManager.checkClientTrusted(certs, authType);
				}

				@Override
				public void checkServerTrusted(X509Certificate[] certs, String authType) throws CertificateException {
					defaultManager.checkServerTrusted(certs, authType);
				}
			} };

			SSLContext sc = SSLContext.getInstance("SSL");
			sc.init(null, trustManagers, new SecureRandom());
			// Only HttpsURLConnection instances created after this call pick up the new factory.
			HttpsURLConnection.setDefaultSSLSocketFactory(sc.getSocketFactory());
		} catch (Exception e) {
		}
	}
}
