/*
 * Builds a server-side TLS SSLContext from a key store file holding the server's private key and
 * certificate. The setters return this for chaining and must all run before getSslContext. The key
 * store password opens the file, and the separate key password unlocks the key inside it.
 */
package com.belvenix.nvs.ssl;

import com.belvenix.utils.StringUtils;

import java.io.File;
import java.io.IOException;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.SecureRandom;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.apache.mina.filter.ssl.KeyStoreFactory;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SSLServerContextGenerator {
    private static final Logger LOG =  LoggerFactory.getLogger(SSLServerContextGenerator.class);
    private String keyStorePassword;
    private String keyPassword;
    private String keystoreFilePath;

    public SSLContext getSslContext(){
        // A blank or unset path returns null at once, without reading any file.
        if(StringUtils.isNullOrEmpty(keystoreFilePath)){
            LOG.error("KEY STORE FILE DOES NOT EXIST");
            return null;
        }
        SSLContext context = null;
        KeyStoreFactory keyStoreFactory = new KeyStoreFactory();
        // set keyStorePassword
        File keyStoreFile = new File(keystoreFilePath);
        try {
            keyStoreFactory.setDataFile(keyStoreFile);
            keyStoreFactory.setPassword(keyStorePassword);
            KeyStore keyStore = keyStoreFactory.newInstance();
            KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            // set keyPassword
            kmf.init(keyStore, keyPassword.toCharArray());
            context = SSLContext.getInstance("TLS");
            // Passing null trust managers makes the context use the installed default trust
            // managers.
            context.init(kmf.getKeyManagers(), null, new SecureRandom());
        } catch (IOException | KeyStoreException | NoSuchProviderException
                | NoSuchAlgorithmException | CertificateException
                | KeyManagementException | UnrecoverableKeyException e) {
            // Checked failures are logged at info level by message only. A failure before
            // SSLContext.getInstance leaves the returned value null.
            LOG.info(e.getMessage());
        }

        return context;
    }

    public SSLServerContextGenerator setKeyStorePassword(String keyStorePassword) {
        this.keyStorePassword = keyStorePassword;
        return this;
    }

    public SSLServerContextGenerator setKeyPassword(String keyPassword) {
        this.keyPassword = keyPassword;
        return this;
    }

    public SSLServerContextGenerator setKeystoreFilePath(String keystoreFilePath) {
        this.keystoreFilePath = keystoreFilePath;
        return this;
    }
}
