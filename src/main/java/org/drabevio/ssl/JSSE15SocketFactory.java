package org.drabevio.ssl;

import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

import org.apache.tomcat.util.net.jsse.JSSE14SocketFactory;

/**
 * Tomcat's JSSE 1.4 server socket factory, whose X509 trust managers are
 * wrapped in <code>JSSETrustManager</code> so that the trust store file is
 * reloaded when a check fails.
 */
class JSSE15SocketFactory extends JSSE14SocketFactory {

	/**
	 * Wraps each X509TrustManager that the superclass returns; the store is
	 * resolved as Tomcat resolves it, so a reload reads the same file.
	 */
	protected TrustManager[] getTrustManagers(String keystoreType,
			String algorithm) throws Exception {
		TrustManager[] tms = super.getTrustManagers(keystoreType, algorithm);
		if (tms == null) {
			return null;
		}

		String file = (String)attributes.get("truststoreFile");
		if (file == null) {
			file = System.getProperty("javax.net.ssl.trustStore");
		}
		String pass = (String)attributes.get("truststorePass");
		if (pass == null) {
			pass = System.getProperty("javax.net.ssl.trustStorePassword");
		}
		if (pass == null) {
			pass = getKeystorePassword();
		}
		String type = (String)attributes.get("truststoreType");
		if (type == null) {
			type = keystoreType;
		}

		for (int i = 0; i < tms.length; i++) {
			if (tms[i] instanceof X509TrustManager) {
				tms[i] = new JSSETrustManager((X509TrustManager)tms[i],
					file, type, pass, algorithm, i);
			}
		}
		return tms;
	}
}
