/*
 * Gives Tomcat a new JSSE 1.4 server socket factory per call, and SSLSupport from Tomcat's JSSE
 * implementation, which is looked up once and reused for later sockets.
 */
package org.drabevio.ssl;

import java.net.Socket;

import org.apache.tomcat.util.net.SSLImplementation;
import org.apache.tomcat.util.net.SSLSupport;
import org.apache.tomcat.util.net.ServerSocketFactory;
import org.apache.tomcat.util.net.jsse.JSSE14SocketFactory;

/**
 * Hands out Tomcat's JSSE 1.4 server socket factory and Tomcat's own
 * SSLSupport.
 */
class JSSE14Factory implements JSSEFactory {

	private SSLImplementation tomcat = null;

	public ServerSocketFactory getSocketFactory() {
		return new JSSE14SocketFactory();
	}

	public SSLSupport getSSLSupport(Socket socket) {
		try {
			if (tomcat == null) {
				tomcat = SSLImplementation.getInstance(
					"org.apache.tomcat.util.net.jsse.JSSEImplementation");
			}
		} catch (ClassNotFoundException e) {
			// getSSLSupport declares no checked exceptions, so a missing class becomes an
			// unchecked error.
			throw new IllegalStateException(e.toString());
		}
		return tomcat.getSSLSupport(socket);
	}
}
