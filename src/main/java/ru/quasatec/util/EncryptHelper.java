/*
 * Encrypts strings with Blowfish under a key built once, in the static initializer, from the bytes
 * of a fixed string, and returns the ciphertext in hex.
 */
package ru.quasatec.util;

import javax.crypto.spec.SecretKeySpec;

import org.jsecurity.codec.CodecSupport;
import org.jsecurity.codec.Hex;
import org.jsecurity.crypto.BlowfishCipher;

public class EncryptHelper {
    private static BlowfishCipher cipher  = null;
    private static final String ALGORITHM = "Blowfish";
    
    static {
        cipher  = new BlowfishCipher();
        byte[] key_bytes = "SECRET_KEY_PLACEHOLDER".getBytes();
        cipher.setKey(new SecretKeySpec(key_bytes, ALGORITHM));
    }
    
    public static String encrypt(String password) {
        String result = null;
        // A null input returns null; otherwise the bytes are encrypted and hex-encoded.
        if(password != null) {
            byte[] einput = CodecSupport.toBytes(password);
            byte[] eoutput = cipher.encrypt(einput, null);
            result =  Hex.encodeToString(eoutput);
        }
        return result;
    }
}
