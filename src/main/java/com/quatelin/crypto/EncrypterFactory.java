package com.quatelin.crypto;

/**
 * A factory that creates Encrypters.
 */
public class EncrypterFactory {

  /**
   * Return the <code>Encrypter</code> appropriate for the
   * <code>EncryptionScheme</code> and encryption key. 
   * 
   * @param scheme The scheme.
   * @param encryptionKey The encryption key.
   * @return The Encrypter.
   * @throws Exception on error.
   */
  public static Encrypter getEncrypter(EncryptionScheme scheme, String encryptionKey) 
  throws Exception {
    
    Encrypter ret;
    
    // Return the right encrypter based on the requested encryption scheme
    switch(scheme) {
    case XTEA: ret = new XTEAEncrypter();
          break;
    default: ret = new StandardEncrypter();
    }
    
    // Ok feed the encrypter the scheme and key
    ret.setEncryptionInformation(scheme, encryptionKey);
    
    // Return the appropriate encrypter
    return ret;
  }
}
