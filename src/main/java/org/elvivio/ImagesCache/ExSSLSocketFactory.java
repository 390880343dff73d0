package org.elvivio.ImagesCache;

import java.security.KeyManagementException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;

import javax.net.ssl.SSLContext;

import org.apache.http.conn.ssl.SSLSocketFactory;

/**
 * ExSSLSocketFactory
 * An https socket factory whose sockets come from the given SSLContext.
 */
public class ExSSLSocketFactory extends SSLSocketFactory {

	/**
	 * Hands the context's socket factory to the Apache base class, so https sockets use that
	 * context's key and trust setup.
	 */
	public ExSSLSocketFactory(SSLContext context) throws KeyManagementException, NoSuchAlgorithmException, KeyStoreException, UnrecoverableKeyException {
		super(context.getSocketFactory());
	}
}
