package com.dalrenex.client;

import com.dalrenex.cloud.MainActivity;

import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import javax.net.ssl.X509TrustManager;

/**
 * Certificate pinning: a server chain is trusted only when its leaf certificate's public key, as
 * the hex of its encoded form, equals one of the pins in MainActivity.m_certpins.
 */
public class PubKeyManager implements X509TrustManager {

	@Override
	public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
		byte[] key = chain[0].getPublicKey().getEncoded();
		StringBuilder hex = new StringBuilder(key.length * 2);
		for (byte b : key)
			hex.append(String.format("%02x", b & 0xff));
		String pin = hex.toString();
		for (String p : MainActivity.m_certpins) {
			if (p.equalsIgnoreCase(pin))
				return;
		}
		throw new CertificateException("Server public key does not match a pinned key");
	}

	@Override
	public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException {
		throw new CertificateException("Client certificates are not accepted");
	}

	@Override
	public X509Certificate[] getAcceptedIssuers() {
		return new X509Certificate[0];
	}
}
