/*
 * Wraps an X509TrustManager and rebuilds it from the trust store file when a certificate check
 * fails, then repeats the check against the rebuilt manager. preProcessRequest loads the store
 * through getStore, builds a TrustManagerFactory for the stored algorithm and replaces the shared
 * _tm with the manager at the stored index. getAcceptedIssuers reloads on every call before asking
 * the delegate, so each caller sees the file's current contents.
 */
package org.drabevio.ssl;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.security.KeyStore;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * X509TrustManager that reloads the trust store from file when a check
 * fails and retries the check.
 * 
 */
public class JSSETrustManager implements X509TrustManager {
	private static Log log = LogFactory.getLog(JSSETrustManager.class);

	private String trustStoreFile = null;
	private String trustStoreType = null;
	private String trustStorePass = null;
	private String _alg = null;
	/**
	 * Selects which of the factory's trust managers replaces _tm on reload; it stays -1 until the
	 * constructor sets it.
	 */
	private int _index = -1;
	private X509TrustManager _tm = null;
	
	public JSSETrustManager(X509TrustManager tm,String tsf, String tst, 
			String tsp, String alg, int index) {
		
		log.debug("Instanciating DefaultTrustManager...");
		
		trustStoreFile = tsf;
		trustStoreType = tst;
		trustStorePass = tsp;
		_alg = alg;
		_tm = tm;
		_index = index;

	}
	
	public void checkClientTrusted(X509Certificate[] chain, String authType) 
	throws CertificateException {
		
		log.debug("Checking client cert: " +
			chain[0].toString());
		
		// Any exception from the first check triggers a reload, and the check after the try block
		// runs in every case, so its CertificateException is what the caller sees.
		try {
			_tm.checkClientTrusted(chain,authType);
		} catch (Exception e) {
			// if we failed, try reloading certificates
			preProcessRequest();
		} 
		
		// try again with reloaded certificates
		_tm.checkClientTrusted(chain,authType);
	}
	
	public void checkServerTrusted(X509Certificate[] chain, String authType) 
	throws CertificateException {
		
		// Follows the same reload-then-recheck sequence as the client check.
		try {
			_tm.checkServerTrusted(chain,authType);
		} catch (Exception e) {
			preProcessRequest();
		}
		
		// check trusted again
		_tm.checkServerTrusted(chain,authType);
		
	}
	
	public X509Certificate[] getAcceptedIssuers() {
		preProcessRequest();
		
		X509Certificate[] certs = _tm.getAcceptedIssuers();

		if (log.isDebugEnabled()) {
			log.debug("Accepted issuers:");
			for (int i = 0; i < certs.length; i++) {
				log.debug("Cert: " + certs[i].toString());
			}
		}
		return certs;
	}
	
	protected void preProcessRequest() {
		log.debug("Reloading KeyStore from file: " +
			trustStoreFile);
		
		KeyStore ks = null;
		TrustManagerFactory tmf = null;
		
		// reload store
		try {
			ks = getStore(trustStoreType,trustStoreFile,trustStorePass); 
			tmf = TrustManagerFactory.getInstance(_alg);
			tmf.init(ks);
		} catch (Exception e) {
			log.error("Could not reload keystore.");
		}
		
		try {
			// _index must lie within the array returned for this algorithm; otherwise the error is
			// logged and the old _tm stays in use.
			_tm = (X509TrustManager)tmf.getTrustManagers()[_index];
		} catch (Exception e) {
			log.error("org.drabevio.ssl.JSSETrustManager has errors. " + 
				"Check org.drabevio.ssl.JSSETrustManager.preProcessRequest().");
		}
		
		log.debug("KeyStore reloaded.");
	}
	
	private KeyStore getStore(String type, String path, String pass)
	throws IOException {
		KeyStore ks = null;
		InputStream istream = null;

		try {
			ks = KeyStore.getInstance(type);
			// PKCS11 stores are not file-based, so load receives a null stream.
			if(!"PKCS11".equalsIgnoreCase(type)) {
				File keyStoreFile = new File(path);
		        // Relative paths resolve against the catalina.base system property, so
		        // conf/truststore.jks becomes that directory plus conf/truststore.jks.
		        if (!keyStoreFile.isAbsolute()) {
		            keyStoreFile = 
		                new File(System.getProperty("catalina.base"), path);
		        }
		        istream = new FileInputStream(keyStoreFile);
			}
			// pass must be non-null, since its characters are used as the store password.
			ks.load(istream, pass.toCharArray());
		} catch (FileNotFoundException fnfe) {
			throw fnfe;
		}  catch (IOException ioe) {
			throw ioe;
		} catch (Exception ex) {
			String msg = "Exception trying to load keystore "+ path +": "+ ex.getMessage();
			throw new IOException(msg);
		} finally {
			// The stream is closed whether loading succeeded or not, and close errors are ignored.
			if (istream != null) {
				try {
					istream.close();
				} catch (IOException ioe) {}
			}
		}

		return ks;
	}
}
