package ru.quasatec.data;

import java.io.IOException;
import java.net.Socket;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;

import javax.net.ssl.SSLContext;

import org.apache.http.conn.ssl.SSLSocketFactory;

/**
 * The https socket factory of the search requests: its sockets come from the given SSL context,
 * and the host name check is the one set on the factory. It builds on the constructor that both
 * Android's own http classes and httpclient 4 have.
 */
public class MySSLSocketFactory extends SSLSocketFactory {

	private SSLContext mSslContext;

	public MySSLSocketFactory(SSLContext sslContext) throws NoSuchAlgorithmException,
			KeyManagementException, KeyStoreException, UnrecoverableKeyException {
		super((KeyStore) null);
		mSslContext = sslContext;
	}

	@Override
	public Socket createSocket() throws IOException {
		return mSslContext.getSocketFactory().createSocket();
	}
}
