package com.quatelin.crypto;

import net.iharder.Base64;

import java.io.InputStream;
import java.io.OutputStream;
import java.security.spec.KeySpec;

import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;
import javax.crypto.CipherOutputStream;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.DESedeKeySpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Implements {@link Encrypter} using the {@link Cipher}. 
 */
public class StandardEncrypter implements Encrypter {

  private static final String UNICODE_FORMAT = "UTF-8";
  
  private KeySpec keySpec = null;
  private SecretKey key = null;
  private SecretKeyFactory keyFactory = null;
  private Cipher cipherE = null;
  private Cipher cipherD = null;

  public StandardEncrypter() {
    
  }
  
  public StandardEncrypter(EncryptionScheme encryptionScheme, String encryptionKey) throws Exception {
    setEncryptionInformation(encryptionScheme, encryptionKey);
  }
  
  public void setEncryptionInformation(EncryptionScheme encryptionScheme, String encryptionKey) throws Exception {
      
    if(encryptionScheme == null)
      throw new IllegalArgumentException("Null encryption scheme.");
      
    // Check for valid encryption key
    if(encryptionKey.trim().length() < 24)
      throw new IllegalArgumentException("encryption key was less than 24 characters");
      
    // Get bytes for encryption key
    byte[] keyAsBytes = encryptionKey.getBytes(UNICODE_FORMAT);
      
    // Translate keyAsBytes into key spec
    switch(encryptionScheme) {
    case DESEDE: keySpec = new DESedeKeySpec(keyAsBytes);
      break;
    case DES: keySpec = new DESKeySpec(keyAsBytes);
      break;
    // AES takes the first 32 bytes of the key, or the first 24 of a shorter key, as DESede
    // takes its first 24
    case AES: keySpec = new SecretKeySpec(keyAsBytes, 0, keyAsBytes.length < 32 ? 24 : 32, EncryptionScheme.AES.toString());
      break;
    default: throw new IllegalArgumentException("Encryption scheme not supported: " + encryptionScheme) ;
    }
      
    // Translate key spec into Secret key; an AES SecretKeySpec is already one, and no AES key
    // factory exists
    if(keySpec instanceof SecretKey) {
      key = (SecretKey) keySpec;
    } else {
      keyFactory = SecretKeyFactory.getInstance(encryptionScheme.toString());
      key = keyFactory.generateSecret(keySpec);
    }
      
    // Setup encrypt cyphers
    cipherE = Cipher.getInstance(encryptionScheme.toString());
    cipherD = Cipher.getInstance(encryptionScheme.toString());
  
    // Initialize encrypter to produce encrypted data
    cipherE.init(Cipher.ENCRYPT_MODE, key);
  
    // Initialize encrypter to produce decrypted data
    cipherD.init(Cipher.DECRYPT_MODE, key);
      
  }
    
  /* (non-Javadoc)
   * @see com.quatelin.crypto.Encrypter#encrypt(byte[])
   */
  public byte[] encrypt(byte[] data) throws Exception {
    return cipherE.doFinal(data);
  }
  
  /* (non-Javadoc)
   * @see com.quatelin.crypto.Encrypter#encrypt(java.lang.String)
   */
  public String encrypt(String unencryptedString) throws Exception {
    if(unencryptedString == null || unencryptedString.trim().equals(""))
      throw new Exception("Unencrypted string was null or empty");
      
    byte[] cleartext = unencryptedString.getBytes(UNICODE_FORMAT);      
    byte[] ciphertext = encrypt(cleartext);      
    return Base64.encodeBytes(ciphertext);   
  }

  /* (non-Javadoc)
   * @see com.quatelin.crypto.Encrypter#decrypt(byte[])
   */
  public byte[] decrypt(byte[] data) throws Exception {
    return cipherD.doFinal(data);
  }
  
  /* (non-Javadoc)
   * @see com.quatelin.crypto.Encrypter#decrypt(java.io.InputStream, java.io.OutputStream)
   */
  public void decrypt(InputStream in, OutputStream out) throws Exception {
    try {
      byte[] buf = new byte[BUFFER];

      // bytes at this stream are first decrypted
      in = new CipherInputStream(in, cipherD);
   
      // read in the decrypted bytes and write the cleartext to out
      int numRead = 0;
      while ((numRead = in.read(buf)) >= 0) {
        out.write(buf, 0, numRead);
        Thread.yield();
      }
    }
    finally {
       if(in != null)
         in.close();
       
       if(out != null) {
         out.flush();
         out.close();
       }
    }
   
  }
  
  /* (non-Javadoc)
   * @see com.quatelin.crypto.Encrypter#encrypt(java.io.InputStream, java.io.OutputStream)
   */
  public void encrypt(InputStream in, OutputStream out) throws Exception {
      
    try {
      byte[] buf = new byte[BUFFER];

      // bytes written to out will be encrypted
      out = new CipherOutputStream(out, cipherE);

      // read in the cleartext bytes and write to out to encrypt
      int numRead = 0;
      while ((numRead = in.read(buf)) >= 0) {
        out.write(buf, 0, numRead);
        Thread.yield();
      }
    }
    finally {
     if(in != null)
       in.close();
     
     if(out != null) {
       out.flush();
       out.close();
     }
    }

  }

  /* (non-Javadoc)
   * @see com.quatelin.crypto.Encrypter#decrypt(java.lang.String)
   */
  public String decrypt(String encryptedString) throws Exception {
      
    if(encryptedString == null || encryptedString.length() == 0)
      throw new Exception("Encrypted string was null or empty");
      
    byte[] ciphertext = Base64.decode(encryptedString);      
    byte[] cleartext = cipherD.doFinal(ciphertext);      
    return new String(cleartext, UNICODE_FORMAT);   
  }

}
