package com.quatelin.crypto;

/**
 * Encryption schemes that are supported by this encrypter.
 */
public enum EncryptionScheme {
  
	DESEDE("DESede"), DES("DES"), AES("AES"), XTEA("XTEA"), NONE("NONE");	
	
	private String scheme = null;
	
	private EncryptionScheme(String scheme) {
		this.scheme = scheme;
	}
	
	@Override
	public String toString() {
		return scheme;
	}
	
  /**
   * Convert from string to EncrytionScheme.
   * 
   * @param scheme the scheme as string.
   * @return The encryption scheme.
   */
	public static EncryptionScheme getScheme(String scheme) {
		return 
		   (scheme.equalsIgnoreCase(EncryptionScheme.DESEDE.toString())) ? 
				              EncryptionScheme.DESEDE : 
				               (scheme.equalsIgnoreCase(EncryptionScheme.DES.toString())) ? EncryptionScheme.DES : 
				              (scheme.equalsIgnoreCase(EncryptionScheme.AES.toString())) ? EncryptionScheme.AES  :
				           (scheme.equalsIgnoreCase(EncryptionScheme.XTEA.toString())) ? EncryptionScheme.XTEA : EncryptionScheme.NONE;
	}
}
