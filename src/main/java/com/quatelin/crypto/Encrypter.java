package com.quatelin.crypto;

import java.io.InputStream;
import java.io.OutputStream;

/**
 * <p>
 * An Encrypter instance performs a task involving encryption/decryption. Methods for executing this functionality often have
 * InputStream and OutputStream arguments, but are not limited to that pattern.
 * </p>
 */
public interface Encrypter {
    /**
     * The default buffer size will be 2048 bytes.
     */
    public static final int BUFFER = 2048;

    /**
     * <p>
     * Returns the string with the specified key string in encrypted form.
     * </p>
     * 
     * @param data
     *            Information to encrypt.
     * @return String representing the encrypted data.
     * @throws Exception
     */
    String encrypt(String data) throws Exception;

    /**
     * <p>
     * Writes the data of the InputStream in encrypted form to the OutputStream.
     * </p>
     * 
     * @param in
     *            InputStream containing data to encrypt.
     * @param out
     *            OutputStream containing data encrypted.
     * @throws Exception
     */
    void encrypt(InputStream in, OutputStream out) throws Exception;

    /**
     * <p>
     * Returns the byte array of data in encrypted form.
     * </p>
     * 
     * @param data
     *            Byte array of data to be encrypted.
     * @return Byte array of data encrypted.
     * @throws Exception
     */
    byte[] encrypt(byte[] data) throws Exception;

    /**
     * <p>
     * Returns the string with the specified key string in clear text form.
     * </p>
     * 
     * @param data
     *            String containing encrypted data.
     * @return data decrypted.
     * @throws Exception
     */
    String decrypt(String data) throws Exception;

    /**
     * <p>
     * Writes the data of the InputStream in clear text form to the OutputStream.
     * </p>
     * 
     * @param in
     *            InputStream containing encrypted data.
     * @param out
     *            OutputStream containing data decrypted.
     * @throws Exception
     */
    void decrypt(InputStream in, OutputStream out) throws Exception;

    /**
     * <p>
     * Returns the byte array of data in clear text form.
     * </p>
     * 
     * @param data
     *            Byte array of data to be decrypted.
     * @return Byte array of data decrypted.
     * @throws Exception
     */
    byte[] decrypt(byte[] data) throws Exception;

    /**
     * <p>
     * Sets the key and encryption scheme used by the Encrypter instance.
     * </p>
     * 
     * @param encryptionScheme
     *            The Encryption scheme to use.
     * @param key
     *            A string encryption key.
     * @throws Exception
     */
    void setEncryptionInformation(EncryptionScheme encryptionScheme, String key) throws Exception;
}
