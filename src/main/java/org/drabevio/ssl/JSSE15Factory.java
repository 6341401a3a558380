package org.drabevio.ssl;

import org.apache.tomcat.util.net.ServerSocketFactory;

/**
 * Differs from JSSE14Factory only in the server socket factory it hands out.
 */
class JSSE15Factory extends JSSE14Factory {

	// -------------------------------------------------------- Public Methods

	/**
	 * Returns a <code>ServerSocketFactory</code> configured to produce SSL
	 * servers.
	 */
	public ServerSocketFactory getSocketFactory() {
		return new JSSE15SocketFactory();
	}
}
