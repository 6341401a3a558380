/*
 * Declares how a JSSE implementation supplies a server socket factory and per-socket SSL support.
 */
package org.drabevio.ssl;

import java.net.Socket;

import org.apache.tomcat.util.net.SSLSupport;
import org.apache.tomcat.util.net.ServerSocketFactory;

interface JSSEFactory {
	ServerSocketFactory getSocketFactory  ();
    SSLSupport          getSSLSupport     (Socket socket);
}
