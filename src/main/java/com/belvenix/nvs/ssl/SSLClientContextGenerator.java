/*
 * Builds a client-side TLS SSLContext. The setters return this for chaining and store the
 * truststore path and password, and getSslContext then loads that truststore to decide which
 * server certificates are trusted. No key managers are supplied, so the context presents no client
 * certificate.
 */
package com.belvenix.nvs.ssl;

import com.belvenix.utils.StringUtils;

import java.io.File;
import java.security.KeyStore;
import java.security.SecureRandom;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

import org.apache.mina.filter.ssl.KeyStoreFactory;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SSLClientContextGenerator {
    private static final Logger LOG =  LoggerFactory.getLogger(SSLClientContextGenerator.class);
    private String trustStorePassword;
    private String truststoreFilePath;

    public SSLContext getSslContext(){
        SSLContext context = null;
        KeyStore trustStore = null;
        try {
            //set truststore
            if(!StringUtils.isNullOrEmpty(truststoreFilePath)){
                // With no path set, trustStore stays null and tmf.init(null) falls back to the
                // JVM's default trust store.
                KeyStoreFactory trustStoreFactory = new KeyStoreFactory();
                File trustStoreFile = new File(truststoreFilePath);
                trustStoreFactory.setDataFile(trustStoreFile);
                trustStoreFactory.setPassword(trustStorePassword);
                trustStore = trustStoreFactory.newInstance();
            }

            context = SSLContext.getInstance("TLS");
            TrustManagerFactory tmf = TrustManagerFactory
                    .getInstance(TrustManagerFactory.getDefaultAlgorithm());

            tmf.init(trustStore);

            context.init(null, tmf.getTrustManagers(), new SecureRandom());
        } catch (Exception e) {
            // Any failure is logged by message only and not rethrown. A failure before
            // SSLContext.getInstance leaves the returned value null.
            LOG.error(e.getMessage());
        }

        return context;
    }

    public SSLClientContextGenerator setTrustStorePassword(
            String trustStorePassword) {
        this.trustStorePassword = trustStorePassword;
        return this;
    }

    public SSLClientContextGenerator setTruststoreFilePath(String truststoreFilePath) {
        this.truststoreFilePath = truststoreFilePath;
        return this;
    }

}
