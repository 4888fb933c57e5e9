/*
 * Supplies TLS sockets whose trust manager lets every presented chain through, while key managers
 * and the random source stay the platform defaults because init receives null for both. getDefault
 * builds a fresh instance on every call, the constructor sets up one TLS context and keeps its
 * socket factory, and every createSocket and cipher-suite method hands straight on to that kept
 * factory. The trust decision is therefore the only thing that differs from the platform's stock
 * factory.
 */
package com.dalvano.android.readmyemail_commercial;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.security.GeneralSecurityException;
import java.security.cert.X509Certificate;

import javax.net.SocketFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

/**
 * SSL socket factory for IMAPS that accepts the server's certificate without
 * checking it; JavaMail loads it by name and calls getDefault()
 * */
public class DummySSLSocketFactory extends SSLSocketFactory {
	private final SSLSocketFactory factory;

	public DummySSLSocketFactory() throws GeneralSecurityException {
		SSLContext context = SSLContext.getInstance("TLS");
		context.init(null, new TrustManager[] { new X509TrustManager() {
			public void checkClientTrusted(X509Certificate[] chain, String authType) {
			}

			// An empty body throws nothing, so the handshake goes on for any chain, a self-signed
			// one included, which ReadMailTest relies on when the certificate box is ticked.
			public void checkServerTrusted(X509Certificate[] chain, String authType) {
			}

			public X509Certificate[] getAcceptedIssuers() {
				// The X509TrustManager interface expects a non-null array, so an empty one is
				// returned to say no issuer is preferred.
				return new X509Certificate[0];
			}
		} }, null);
		// Every socket this class hands out comes from this factory, so the accept-all trust
		// manager applies to each of them.
		factory = context.getSocketFactory();
	}

	public static SocketFactory getDefault() {
		try {
			return new DummySSLSocketFactory();
		} catch (GeneralSecurityException e) {
			// SSLContext.getInstance and init throw checked security exceptions, and getDefault's
			// signature allows none, so they are rethrown unchecked.
			throw new IllegalStateException(e);
		}
	}

	@Override
	public Socket createSocket() throws IOException {
		return factory.createSocket();
	}

	@Override
	public Socket createSocket(Socket socket, String host, int port, boolean autoClose) throws IOException {
		return factory.createSocket(socket, host, port, autoClose);
	}

	@Override
	public Socket createSocket(String host, int port) throws IOException {
		return factory.createSocket(host, port);
	}

	@Override
	public Socket createSocket(String host, int port, InetAddress localHost, int localPort) throws IOException {
		return factory.createSocket(host, port, localHost, localPort);
	}

	@Override
	public Socket createSocket(InetAddress host, int port) throws IOException {
		return factory.createSocket(host, port);
	}

	@Override
	public Socket createSocket(InetAddress address, int port, InetAddress localAddress, int localPort) throws IOException {
		return factory.createSocket(address, port, localAddress, localPort);
	}

	@Override
	public String[] getDefaultCipherSuites() {
		return factory.getDefaultCipherSuites();
	}

	@Override
	public String[] getSupportedCipherSuites() {
		return factory.getSupportedCipherSuites();
	}
}
