/*
 * Tests that a JSSETrustManager accepts a certificate added to its trust store file after it was
 * built, and keeps its last state when the file is gone. It also tests that a Tomcat HTTPS
 * connector using JSSEImplementation accepts a newly trusted client without a restart. keytool
 * makes server, a and b stores once per class in a temporary folder. Before each test the trust
 * file is rebuilt to hold only a.
 */
package org.drabevio.ssl;

import static org.junit.Assert.*;

import java.io.*;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.security.KeyStore;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import javax.net.ssl.*;

import org.apache.coyote.*;
import org.apache.coyote.http11.Http11Protocol;
import org.apache.tomcat.util.buf.ByteChunk;
import org.apache.tomcat.util.net.SSLSupport;
import org.junit.*;
import org.junit.rules.TemporaryFolder;

/**
 * Reloading of the trust store file, through JSSETrustManager and through
 * Tomcat's HTTPS connector.
 */
public class TrustStoreReloadTest {
	private static final String PASS = "changeit";

	@ClassRule
	public static TemporaryFolder dir = new TemporaryFolder();

	@BeforeClass
	public static void makeKeyStores() throws Exception {
		String[] names = { "server", "a", "b" };
		for (int i = 0; i < names.length; i++) {
			Process p = new ProcessBuilder(System.getProperty("java.home")
				+ "/bin/keytool", "-genkeypair", "-alias", names[i],
				"-keyalg", "RSA", "-dname", "CN=" + names[i], "-keystore",
				path(names[i]), "-storepass", PASS).inheritIO().start();
			// keytool must exit 0, or the stores that later steps load would not exist.
			assertEquals(0, p.waitFor());
		}
	}

	/** The trust store file holds A alone. */
	@Before
	public void trustOnlyA() throws Exception {
		// Deleting first makes trust start from an empty store instead of adding a to an earlier
		// test's file that may already hold b.
		new File(path("trust")).delete();
		trust("a");
	}

	@Test
	public void refusedChainIsAcceptedOnceAddedToTheFile() throws Exception {
		JSSETrustManager tm = manager();
		JSSETrustManager server = manager();
		try {
			// b is not yet in the file, so it must be rejected.
			tm.checkClientTrusted(chain("b"), "RSA");
			fail();
		} catch (CertificateException expected) {
		}
		trust("b");
		// After b is written, this manager accepts it. The server manager, built before b was
		// added, also accepts it.
		tm.checkClientTrusted(chain("b"), "RSA");
		server.checkServerTrusted(chain("b"), "RSA");
		// Two issuers, a and b, show the reread store replaced the one held at construction.
		assertEquals(2, tm.getAcceptedIssuers().length);
	}

	@Test
	public void lastManagerStaysWhenTheStoreCannotBeReloaded()
			throws Exception {
		JSSETrustManager tm = manager();
		// With the file gone a reread cannot succeed, so b stays rejected while a, from the store
		// loaded earlier, is still accepted.
		assertTrue(new File(path("trust")).delete());
		try {
			tm.checkServerTrusted(chain("b"), "RSA");
			fail();
		} catch (CertificateException expected) {
		}
		tm.checkServerTrusted(chain("a"), "RSA");
	}

	@Test
	public void connectorAcceptsClientAddedToTheFileWithoutRestart()
			throws Exception {
		// Binding port 0 and closing picks a port that is free at that moment.
		ServerSocket free = new ServerSocket(0);
		int port = free.getLocalPort();
		free.close();
		Http11Protocol http = new Http11Protocol();
		http.setAddress(InetAddress.getByName("127.0.0.1"));
		http.setPort(port);
		http.setSecure(true);
		http.setSSLImplementation("org.drabevio.ssl.JSSEImplementation");
		// Client auth is required, so an untrusted client certificate fails the handshake, which
		// fetch reports as IOException.
		http.setClientauth("true");
		http.setAttribute("keystore", path("server"));
		http.setAttribute("keystoreType", "PKCS12");
		http.setAttribute("truststoreFile", path("trust"));
		http.setAttribute("truststoreType", "PKCS12");
		http.setAttribute("truststorePass", PASS);
		http.setAdapter(new Adapter() {
			public void service(Request req, Response res) throws Exception {
				// Fills the request's SSL attributes, including the client certificate chain and
				// cipher suite read below.
				req.action(ActionCode.ACTION_REQ_SSL_ATTRIBUTE, null);
				X509Certificate[] certs = (X509Certificate[])
					req.getAttribute(SSLSupport.CERTIFICATE_KEY);
				// The body is subject and cipher suite joined by a bar, for example CN=a|followed
				// by the suite name.
				byte[] body = (certs[0].getSubjectX500Principal() + "|"
					+ req.getAttribute(SSLSupport.CIPHER_SUITE_KEY)).getBytes();
				ByteChunk chunk = new ByteChunk();
				chunk.setBytes(body, 0, body.length);
				res.doWrite(chunk);
			}
		});
		http.init();
		http.start();
		try {
			assertEquals("CN=a", fetch(port, "a"));
			try {
				fetch(port, "b");
				fail();
			} catch (IOException expected) {
			}
			trust("b");
			assertEquals("CN=b", fetch(port, "b"));
		} finally {
			http.destroy();
		}
	}

	/** Returns the subject that the connector answers to client name. */
	private String fetch(int port, String name) throws Exception {
		KeyManagerFactory kmf = KeyManagerFactory.getInstance("SunX509");
		kmf.init(load(name), PASS.toCharArray());
		// The client trusts only the server's own self-signed certificate.
		TrustManagerFactory tmf = TrustManagerFactory.getInstance("PKIX");
		tmf.init(load("server"));
		SSLContext ctx = SSLContext.getInstance("TLS");
		ctx.init(kmf.getKeyManagers(), tmf.getTrustManagers(), null);
		SSLSocket s = (SSLSocket)ctx.getSocketFactory()
			.createSocket("127.0.0.1", port);
		try {
			s.getOutputStream().write("GET / HTTP/1.0\r\n\r\n".getBytes());
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			InputStream in = s.getInputStream();
			// HTTP/1.0 makes the server close after responding, so reading to end of stream gets
			// the whole response.
			for (int c = in.read(); c != -1; c = in.read()) {
				out.write(c);
			}
			// The body is what follows the first blank line after the headers.
			String body = out.toString().split("\r\n\r\n")[1];
			String[] parts = body.split("\\|");
			// The suite the connector reports must match the one this client negotiated.
			assertEquals(s.getSession().getCipherSuite(), parts[1]);
			return parts[0];
		} finally {
			s.close();
		}
	}

	private JSSETrustManager manager() throws Exception {
		TrustManagerFactory tmf = TrustManagerFactory.getInstance("PKIX");
		// Builds from the trust file as it is now, and passes the path, type, password and
		// algorithm it needs to reread that file.
		tmf.init(load("trust"));
		return new JSSETrustManager(
			(X509TrustManager)tmf.getTrustManagers()[0], path("trust"),
			"PKCS12", PASS, "PKIX", 0);
	}

	/** Writes the certificate of name into the trust store file. */
	private static void trust(String name) throws Exception {
		// Adds to the current trust file if there is one, else starts from an empty store.
		KeyStore ts = load(new File(path("trust")).exists() ? "trust" : null);
		ts.setCertificateEntry(name, chain(name)[0]);
		OutputStream out = new FileOutputStream(path("trust"));
		ts.store(out, PASS.toCharArray());
		out.close();
	}

	private static X509Certificate[] chain(String name) throws Exception {
		return new X509Certificate[] {
			(X509Certificate)load(name).getCertificate(name) };
	}

	/** Loads the store of name, or makes an empty one for null. */
	private static KeyStore load(String name) throws Exception {
		KeyStore ks = KeyStore.getInstance("PKCS12");
		InputStream in = name == null ? null : new FileInputStream(path(name));
		// A null stream makes an empty store.
		ks.load(in, PASS.toCharArray());
		if (in != null) {
			in.close();
		}
		return ks;
	}

	private static String path(String name) {
		return new File(dir.getRoot(), name + ".p12").getPath();
	}
}
