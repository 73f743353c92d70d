package com.quatelin.crypto;

import net.iharder.Base64;
import com.quatelin.io.VerifiableDataObject;
import com.quatelin.utils.Utils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.MessageDigest;
import java.util.regex.Pattern;

/**
 * <p>This class provides various methods to encrypt/decrypt information and create hashcodes.</p>
 */
public class Cryptography {
    /**
     * Lazily created shared instance; getInstance has no synchronization, so concurrent first
     * calls may create separate instances.
     */
    private static Cryptography instance = null;
    protected static String ENCODING = "UTF-8";
    /**
     * Scheme used for every operation unless changed; it is read anew on each call.
     */
    private EncryptionScheme encryptionScheme = EncryptionScheme.XTEA;
    
    public Cryptography(){
    }

    public Cryptography(EncryptionScheme scheme){
        setEncryptionScheme(scheme);
    }
    
    public void setEncryptionScheme(EncryptionScheme scheme){
        encryptionScheme = scheme;
    }
    
    public EncryptionScheme getEncryptionScheme(){
        return encryptionScheme;
    }
    
    /**
     * Encrypts a file in place through a temporary copy named with the suffix "tmp". Returns false
     * when the file is missing or a step fails.
     */
    public boolean encrypt(File fileName, String key){
        boolean success = false;
        
        InputStream in = null;
        OutputStream out = null;
        File tmpFile = null;
        
        try{
            //Verify we have a file to encrypt.
            if(fileName.exists()){
                tmpFile = new File(fileName.getPath()+"tmp");
                // A failed rename, e.g. onto a leftover temporary file, returns false before the
                // original is opened for writing.
                if(!fileName.renameTo(tmpFile)) return false;
                
                in = new FileInputStream(tmpFile);
                // Opening the output truncates or recreates the original path, so the plaintext
                // now exists only in tmpFile.
                out = new FileOutputStream(fileName);
                
                encrypt(in,out,key);
                success = true;
            }
        }catch(Exception e){
            //Restore the original file on failure.
            try{
                if(in!=null)in.close();
                if(out!=null)out.close();
            }catch(Exception ee){}
            // Streams must be closed before delete and rename, which can fail on open files on
            // some platforms.
            if(tmpFile!=null && tmpFile.exists()){
                fileName.delete();
                tmpFile.renameTo(fileName);
            }
        }finally{
            try{
                if(in!=null)in.close();
                if(out!=null)out.close();
                // Only after success; after a restore the temporary file has already been moved
                // back, and one still there (a failed restore, or a leftover the rename could not
                // replace) is kept.
                if(success)tmpFile.delete();
            }catch(Exception e){}
        }
        
        return success;
    }
    
    /**
     * Mirror of encrypt(File, String), with the same temporary-file and restore rules.
     */
    public boolean decrypt(File fileName, String key){
        boolean success = false;
        
        InputStream in = null;
        OutputStream out = null;
        File tmpFile = null;
        
        try{
            //Verify we have a file to decrypt.
            if(fileName.exists()){
                tmpFile = new File(fileName.getPath()+"tmp");
                if(!fileName.renameTo(tmpFile)) return false;
                
                in = new FileInputStream(tmpFile);
                out = new FileOutputStream(fileName);
                
                decrypt(in,out,key);
                success = true;
            }
        }catch(Exception e){
            //Restore the original file on failure.
            try{
                if(in!=null)in.close();
                if(out!=null)out.close();
            }catch(Exception ee){}
            if(tmpFile!=null && tmpFile.exists()){
                fileName.delete();
                tmpFile.renameTo(fileName);
            }
        }finally{
            try{
                if(in!=null)in.close();
                if(out!=null)out.close();
                if(success)tmpFile.delete();
            }catch(Exception e){}
        }
        
        return success;
    }
    
    public void encrypt(InputStream in, OutputStream out, String key) throws Exception{
        // A new encrypter is built for each call from the current scheme and key.
        Encrypter myEncrypter = EncrypterFactory.getEncrypter(encryptionScheme, key);
        myEncrypter.encrypt(in, out);
    }
    
    public void decrypt(InputStream in, OutputStream out, String key) throws Exception{
        Encrypter myEncrypter = EncrypterFactory.getEncrypter(encryptionScheme, key);
        myEncrypter.decrypt(in, out);
    }
    
    /**
     * <p>This method encrypts a byte array of data using the specified key. The encryption scheme used is based on the value
     * provided by EncryptionScheme: {@link EncryptionScheme}</p>
     * @param data bytes of data to be encrypted.
     * @param key encryption key.
     * @return encrypted data.
     * @throws Exception
     */
    public byte[] encrypt(byte[] data, String key) throws Exception{
            Encrypter myEncrypter = EncrypterFactory.getEncrypter(encryptionScheme, key);
            return myEncrypter.encrypt(data);
    }
    
    /**
     * <p>This method encrypts a String of data using the specified key. The encryption scheme used is based on the value
     * provided by EncryptionScheme: {@link EncryptionScheme}</p>
     * @param data to be encrypted.
     * @param key encryption key.
     * @return encrypted data.
     * @throws Exception
     */
    public String encrypt(String data, String key) throws Exception{
            Encrypter myEncrypter = EncrypterFactory.getEncrypter(encryptionScheme, key);
            return myEncrypter.encrypt(data);
    }

    /**
     * <p>This method encrypts a String of data using the specified key. The encryption scheme used is based on the value
     * provided by EncryptionScheme: {@link EncryptionScheme}</p>
     * @param data to be encrypted.
     * @param key encryption key.
     * @return encrypted data in base 64 format.
     * @throws Exception
     */
    public String encryptToBase64(String data, String key) throws Exception{
            Encrypter myEncrypter = EncrypterFactory.getEncrypter(encryptionScheme, key);
            // The text is encoded as UTF-8 bytes before encryption; decryptFromBase64 decodes with
            // the same charset.
            return Base64.encodeBytes(myEncrypter.encrypt(data.getBytes(ENCODING)));
    }
    
    /**
     * <p>This method decrypts a byte array of data using the specified key. The encryption scheme used is based on the value
     * provided by EncryptionScheme: {@link EncryptionScheme}</p>
     * @param data bytes of data to be decrypted.
     * @param key encryption key.
     * @return decrypted data.
     * @throws Exception
     */
    public byte[] decrypt(byte[] data, String key) throws Exception{
            Encrypter myDecrypter = EncrypterFactory.getEncrypter(encryptionScheme, key);
            return myDecrypter.decrypt(data);
    }
    
    /**
     * <p>This method decrypts a String of data using the specified key. The encryption scheme used is based on the value
 provided by EncryptionScheme: {@link EncryptionScheme}</p>
     * @param data to be decrypted.
     * @param key encryption key.
     * @return decrypted data.
     * @throws Exception
     */
    public String decrypt(String data, String key) throws Exception{
            Encrypter myDecrypter = EncrypterFactory.getEncrypter(encryptionScheme, key);
            return myDecrypter.decrypt(data);
    }

    /**
     * <p>This method decrypts a String of base64 data using the specified key. The encryption scheme used is based on the value
     * provided by EncryptionScheme: {@link EncryptionScheme}</p>
     * @param data to be decoded from base64 and decrypted.
     * @param key encryption key.
     * @return decrypted data.
     * @throws Exception
     */
    public String decryptFromBase64(String data, String key) throws Exception{
            Encrypter myEncrypter = EncrypterFactory.getEncrypter(encryptionScheme, key);
            return new String(myEncrypter.decrypt(Base64.decode(data)),ENCODING);
    }
    
    /**
     * <p>Returns the shared cryptography object.</p>
     * @return Cryptography
     */
    public static Cryptography getInstance(){
        if(instance==null){
            instance = new Cryptography();
        }
        return instance;
    }
    
    /**
     * <p>Sets the shared cryptography object.</p>
     * @param crypto
     */
    public static void setInstance(Cryptography crypto){
        instance = crypto;
    }
    
    /**
     * <p> 
Prepends the salt and encodes the result in Base64. It can be used in order to
hide strings from casual viewers. However it's cryptographically weak and does
nothing to protect the confidentiality of the information this function hides.
</p>
     * @param str
     * @param salt
     * @return obfuscated string
     * @throws Exception
     */
    public static String obfuscateString(String str, String salt) throws Exception{
        // For example salt "ab" and str "x" encode "abx". This gives no confidentiality.
        return Base64.encodeBytes((salt+str).getBytes(ENCODING));
    }
    
    /**
     * <p>Reverses {@link #obfuscateString(String, String)}.</p>
     * @param str
     * @param salt
     * @return revealed string
     * @throws Exception
     */
    public static String revealString(String str, String salt) throws Exception{
        // Removes only the first occurrence of the salt, matched literally because of quote; the
        // Base64 input is read with the platform charset.
        return (new String(Base64.decode(str.getBytes()),ENCODING).replaceFirst(Pattern.quote(salt), ""));
    }
    
    /**
     * <p>Gets the hex representation of the given byte array.</p>
     * @param data byte array containing a string.
     * @return hexidecimal representation of the byte array.
     */
    public static String convertToHex(byte[] data) { 
        // Two lowercase hex digits per byte, high nibble first; for example byte 0xA3 gives "a3".
        // A null array throws.
        StringBuffer buf = new StringBuffer();
        for (int i = 0; i < data.length; i++) { 
            // The mask clears the sign bits that >>> keeps for negative bytes, which are widened
            // to int first.
            int halfbyte = (data[i] >>> 4) & 0x0F;
            int two_halfs = 0;
            do { 
                if ((0 <= halfbyte) && (halfbyte <= 9)) 
                    buf.append((char) ('0' + halfbyte));
                else 
                    buf.append((char) ('a' + (halfbyte - 10)));
                halfbyte = data[i] & 0x0F;
            } while(two_halfs++ < 1);
        } 
        return buf.toString();
    } 
    
    /**
     * <p>Creates a raw hash of the given bytes.</p>
     * @param type hashing algorithm to use.
     * @param data to be hashed.
     * @return digest bytes of the hash, otherwise null.
     */
    public static byte[] getRawHash(HashType type, byte[] data){
        byte[] bs = null;
        
        try{
            // The enum's toString must be an algorithm name MessageDigest accepts; otherwise the
            // error is swallowed and null is returned.
            MessageDigest md = MessageDigest.getInstance(type.toString());
            md.update(data);
            bs = md.digest();
        }catch(Throwable e){
        }
        
        return bs;
    }
    
    /**
     * <p>Creates an SHA, or MD5 hash first converting the text to a byte array.</p>
     * @param type hashing algorithm to use.
     * @param text to be hashed.
     * @return hexadecimal string value of the hash, otherwise null.
     */
    public static String getHash(HashType type, String text){
        String s = null;
        
        try{
            s = getHash(type,text.getBytes("UTF-8"));
        }catch(Exception e){
        }
        
        return s;
    }
    
    /**
     * <p>Creates an SHA, or MD5 hash.</p>
     * @param type hashing algorithm to use.
     * @param Data to be hashed.
     * @return hexadecimal string value of the hash.
     */
    public static String getHash(HashType type, byte[] data){
        // A null raw hash, from an unknown algorithm, makes convertToHex throw
        // NullPointerException.
        return convertToHex(getRawHash(type,data));
    }
    
    /**
     * <p>Creates an SHA, or MD5 hash.</p>
     * @param type hashing algorithm to use.
     * @param Data to be hashed.
     * @return hexadecimal string value of the hash.
     */
    public static String getHash(HashType type, InputStream in) throws Exception{
        MessageDigest md = MessageDigest.getInstance(type.toString());

        byte[] dataBytes = new byte[Encrypter.BUFFER];

        int nread = 0;

        // Reads in BUFFER-sized chunks and hashes only the nread bytes actually filled. The stream
        // is not closed here.
        while ((nread = in.read(dataBytes)) != -1) {
            md.update(dataBytes, 0, nread);
            Thread.yield();
        };
        Utils.freeMemory();
        return convertToHex(md.digest());
    }
    
    /**
     * <p>Creates an SHA, or MD5 hash.</p>
     * @param type hashing algorithm to use.
     * @param file to be hashed.
     * @return hexadecimal string value of the hash.
     */
    public static String getHash(HashType type, File file) throws Exception{
        InputStream in = null;
        try{
            // A VerifiableDataObject supplies its own stream instead of being read as a plain
            // file.
            if(file instanceof VerifiableDataObject){
                in = ((VerifiableDataObject)file).getInputStream();
            }else{
                in = new FileInputStream(file);
            }

            return getHash(type,in);
        }finally{
            if(in!=null)in.close();
        }
    }
}
