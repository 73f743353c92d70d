/*
 * Builds key stores and TLS socket factories from certificates, key store streams and passwords.
 * createKeyStore turns parsed X.509 certificates into an in-memory JKS store, and getKeyStore
 * loads an existing store from a stream. The getSocketFactory variants feed such stores into key
 * and trust manager factories to produce an SSLSocketFactory. getNaiveSocketFactory needs no store
 * and takes the platform's default trust material.
 */
package com.quatelin.net;

import com.quatelin.io.VerifiableDataObject;
import com.quatelin.log.Log;

import java.io.BufferedInputStream;
import java.io.InputStream;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.util.List;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManagerFactory;

public class SSL {
	
	private static final KeyStoreType defaultType = KeyStoreType.JKS;

    public enum KeyStoreType {
        JKS, X509, PKCS12, SHA1RSA
    }
    
    public static KeyStore createKeyStore(List<CertificateEntry<VerifiableDataObject>> certificates) throws Exception {
        // initialize key store
        KeyStore ks = KeyStore.getInstance("JKS");
        // Loading with a null stream initializes an empty store; setCertificateEntry fails on a
        // store that was never loaded.
        ks.load(null, null);

        // Generate the certificates and add them to the keystore
        // X.509 is a standard format
        BufferedInputStream bin = null;
        CertificateFactory factory = CertificateFactory.getInstance("X.509");
        for (CertificateEntry<VerifiableDataObject> cert : certificates) {
        	try {
	        	bin = new BufferedInputStream(cert.certificate.getInputStream());
	        	int count = 0;
		        // One stream may hold several certificates, so parsing repeats while bytes remain;
		        // entry 'ca' holding three certificates yields aliases 'ca', 'ca-1' and 'ca-2'.
		        while(bin.available() > 0) {
		            Certificate certificate = factory.generateCertificate(bin);
		            ks.setCertificateEntry((count > 0 ? cert.entryName + "-" + count : cert.entryName), certificate);
		            count++;
		        }
        	} finally {
                if(bin!=null) {
                    try {
                    	bin.close();
                    } catch(Exception e) {}
                }
        	}
        }
        
		return ks;
    }    

    // initiate SSLSocketFactory
    public static SSLSocketFactory getSocketFactory(KeyStore keyStore, String keyStorePwd) throws Exception {
    	KeyManagerFactory kmf = KeyManagerFactory.getInstance("SunX509");
        // A null password is passed to the factory as null instead of failing on toCharArray.
        kmf.init(keyStore, keyStorePwd == null ? null : keyStorePwd.toCharArray());

        SSLContext ctx = SSLContext.getInstance("TLS");
        // Null trust managers and a null random source make the context use its defaults for both.
        ctx.init(kmf.getKeyManagers(), null, null);
        
        return ctx.getSocketFactory();
    }

    // initiate key store
    public static KeyStore getKeyStore(InputStream in, char[] password) throws Exception {
    	return getKeyStore(in, "JKS", password);
    }
    
    // initiate key store
    public static KeyStore getKeyStore(InputStream in, String type, char[] password) throws Exception {
    	if (in == null) {
    		throw new Exception("Null inputstream");
    	}
    	
    	KeyStore ks = null;
        try {            
            ks = KeyStore.getInstance(type.toString());
            ks.load(in, password);
        } catch (Exception e) {
            Log.globalLog(e);
            throw e;
        } finally {
            // The stream is closed whether loading succeeds or fails, so callers cannot reuse it;
            // failures are logged and then rethrown.
            if(in!=null) {
                in.close();
            }
        }
        
        return ks;
    }
    
    public static SSLSocketFactory getSocketFactory(KeyStore keyStore, KeyStore trustStore, String keyStorePwd) throws Exception {
		KeyManagerFactory kmf = KeyManagerFactory.getInstance("SunX509");
		// Unlike the two-argument overload, this one needs a non-null password, since toCharArray
		// is called on it directly.
		kmf.init(keyStore, keyStorePwd.toCharArray());
		TrustManagerFactory tmf = TrustManagerFactory.getInstance("SunX509");
		tmf.init(trustStore);
		SSLContext ctx = SSLContext.getInstance("TLS");
		ctx.init(kmf.getKeyManagers(), tmf.getTrustManagers(), null);
		
		return ctx.getSocketFactory();
    }
    
    public static SSLSocketFactory getNaiveSocketFactory() throws Exception {        
        TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        // A null store makes the factory use the platform's default trust store; no key managers
        // are given, so no client certificate is offered.
        tmf.init((KeyStore) null);

        // Install the platform's default trust managers
        SSLContext sc = SSLContext.getInstance("SSL");
        sc.init(null, tmf.getTrustManagers(), new SecureRandom());
        
        return sc.getSocketFactory();
    }
}
