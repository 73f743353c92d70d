package com.quatelin.crypto;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.quatelin.io.VerifiableDataObject;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

public class CryptographyTest {
    /**
     * 34 characters, enough for the 24 bytes DESede needs; the 5-character key in
     * shortKeysAreRefused is not.
     */
    private static final String KEY = "a key of twenty-four or more chars";

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void encryptsAndDecryptsFilesStreamsBytesAndBase64Text() throws Exception {
        Cryptography crypto = new Cryptography(EncryptionScheme.DESEDE);
        byte[] plain = "secret file content".getBytes(StandardCharsets.UTF_8);

        File f = tmp.newFile("f.txt");
        Files.write(f.toPath(), plain);
        // Encryption and decryption rewrite the file in place and report success as a boolean.
        assertTrue(crypto.encrypt(f, KEY));
        byte[] sealed = Files.readAllBytes(f.toPath());
        // ISO-8859-1 maps every byte to one char, so contains searches the raw sealed bytes.
        assertFalse(new String(sealed, StandardCharsets.ISO_8859_1).contains("secret"));
        assertTrue(crypto.decrypt(f, KEY));
        assertArrayEquals(plain, Files.readAllBytes(f.toPath()));
        // The working file named with a "tmp" suffix is gone after a successful run.
        assertFalse(new File(f.getPath() + "tmp").exists());
        tmp.newFolder("f.txttmp"); // a leftover the rename cannot replace leaves the file as it is
        assertFalse(crypto.decrypt(f, KEY));
        assertFalse(crypto.encrypt(f, KEY));
        assertArrayEquals(plain, Files.readAllBytes(f.toPath()));

        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // The sealed file decrypts through the stream method, so both share one format.
        crypto.decrypt(new ByteArrayInputStream(sealed), out, KEY);
        assertArrayEquals(plain, out.toByteArray());

        assertArrayEquals(plain, crypto.decrypt(crypto.encrypt(plain, KEY), KEY));
        String text = crypto.encryptToBase64("héllo", KEY);
        assertTrue(text.matches("[A-Za-z0-9+/=]+"));
        assertEquals("héllo", crypto.decryptFromBase64(text, KEY));
        // 32 characters. DES also accepts this key.
        String aesSizedKey = "thirty-two bytes make an AES key";
        for (EncryptionScheme scheme : new EncryptionScheme[] { EncryptionScheme.DES, EncryptionScheme.AES }) {
            Cryptography other = new Cryptography(scheme);
            assertEquals("plain", other.decrypt(other.encrypt("plain", aesSizedKey), aesSizedKey));
        }
        Cryptography aes = new Cryptography(EncryptionScheme.AES); // takes 32 bytes of a longer key, 24 of a shorter
        for (String key : new String[] { KEY, "twenty-eight bytes of a key." }) {
            assertEquals("plain", aes.decrypt(aes.encrypt("plain", key), key));
        }

        // A missing file gives false rather than an exception.
        assertFalse(crypto.encrypt(new File(tmp.getRoot(), "missing"), KEY));
    }

    @Test
    public void hashesTextBytesAndInMemoryFiles() throws Exception {
        // The SHA-1 digest of "abc" in lowercase hex.
        String abc = "a9993e364706816aba3e25717850c26c9cd0d89d";
        assertEquals(abc, Cryptography.getHash(HashType.SHA1, "abc"));
        // The name is not a path on disk; the hash must come from the bytes set in memory.
        VerifiableDataObject data = new VerifiableDataObject("not-on-disk");
        data.setData("abc".getBytes(StandardCharsets.UTF_8));
        assertEquals(abc, Cryptography.getHash(HashType.SHA1, data));

        String hidden = Cryptography.obfuscateString("text", "salt");
        assertEquals("c2FsdHRleHQ=", hidden);
        assertEquals("text", Cryptography.revealString(hidden, "salt"));
    }

    @Test
    public void shortKeysAreRefused() throws Exception {
        try {
            new Cryptography(EncryptionScheme.DESEDE).encrypt(new byte[1], "short");
            // AssertionError is no IllegalArgumentException, so it passes the catch and fails the
            // test.
            throw new AssertionError();
        } catch (IllegalArgumentException expected) {
        }
    }
}
