/*
 * Lets commons-httpclient open TLS sockets through the SSL context DCCommonUtil supplies; each
 * createSocket form gets a socket factory from factory() and passes the call on.
 */
package com.calvodex.servicedesk.ssl.util;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;

import javax.net.ssl.SSLSocketFactory;

import org.apache.commons.httpclient.params.HttpConnectionParams;
import org.apache.commons.httpclient.protocol.SecureProtocolSocketFactory;

import com.adventnet.servicedesk.setup.util.DCCommonUtil;

/**
 * Sockets for the "dchttps" protocol of commons-httpclient: TLS to the UEM server, trusting the
 * certificate pinned in the UEM keystore (DCCommonUtil.handleKeystoreFile).
 */
public class DCSSLProtocolSocketFactory implements SecureProtocolSocketFactory
{
	/**
	 * Called for each socket, so every connection uses the context as it is then; a failure to
	 * build it reaches callers as an IOException.
	 */
	private SSLSocketFactory factory() throws IOException
	{
		try
		{
			return DCCommonUtil.getInstance().getSSLContext().getSocketFactory();
		}
		catch(Exception ex)
		{
			throw new IOException("Cannot set up TLS to the UEM server", ex);
		}
	}

	public Socket createSocket(String host, int port, InetAddress localAddress, int localPort) throws IOException
	{
		return factory().createSocket(host, port, localAddress, localPort);
	}

	public Socket createSocket(String host, int port, InetAddress localAddress, int localPort, HttpConnectionParams params) throws IOException
	{
		// An unconnected socket is bound to the local address, then connected with the configured
		// timeout (0 waits without limit); the TLS handshake follows on first use.
		Socket socket = factory().createSocket();
		socket.bind(new InetSocketAddress(localAddress, localPort));
		socket.connect(new InetSocketAddress(host, port), params.getConnectionTimeout());
		return socket;
	}

	public Socket createSocket(String host, int port) throws IOException
	{
		return factory().createSocket(host, port);
	}

	/**
	 * Layers TLS over an already connected socket; autoClose true closes that socket along with
	 * the TLS one.
	 */
	public Socket createSocket(Socket socket, String host, int port, boolean autoClose) throws IOException
	{
		return factory().createSocket(socket, host, port, autoClose);
	}
}
