/*
 * Forwards Tomcat's connector requests for a server socket factory and SSLSupport to one
 * JSSE15Factory held per instance.
 */
package org.drabevio.ssl;

import java.net.Socket;

import org.apache.tomcat.util.net.SSLImplementation;
import org.apache.tomcat.util.net.SSLSupport;
import org.apache.tomcat.util.net.ServerSocketFactory;

/**
 * The SSL implementation that Tomcat's HTTPS connector loads from its
 * <code>SSLImplementation</code> attribute.
 */
public class JSSEImplementation extends SSLImplementation {

	/**
	 * Whichever factory is set here decides everything both methods below return.
	 */
	private JSSEFactory factory = new JSSE15Factory();

	public String getImplementationName() {
		return "JSSE";
	}

	public ServerSocketFactory getServerSocketFactory() {
		return factory.getSocketFactory();
	}

	public SSLSupport getSSLSupport(Socket socket) {
		return factory.getSSLSupport(socket);
	}
}
