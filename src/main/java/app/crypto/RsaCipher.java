/*
 * Generates a fresh RSA key pair when constructed and exposes both halves. publicKey is meant to
 * be handed to the other side, and privateKey is used by decrypt. decrypt strips backslashes from
 * Base64 input, decodes it, and decrypts it with RSA/ECB/PKCS1Padding, turning the plaintext bytes
 * into a String with the default charset.
 */
package app.crypto;

import android.util.Base64;

import java.security.InvalidKeyException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.PublicKey;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

/**
 *  RSA cipher
 *  generates a key pair and decrypts with its private key
 */
public class RsaCipher {
    /**
     * Each instance owns its own pair, so text encrypted for one instance's public key can only be
     * decrypted by that same instance.
     */
    public PrivateKey privateKey;
    public PublicKey publicKey;

    public RsaCipher() {
        KeyPairGenerator keyPairGenerator = null;
        try {
            keyPairGenerator = KeyPairGenerator.getInstance("RSA");
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
        // With a 1024-bit modulus, one ciphertext block is 128 bytes and PKCS#1 v1.5 padding
        // leaves room for at most 117 plaintext bytes, so decrypt handles one block only.
        keyPairGenerator.initialize(1024);
        KeyPair keyPair = keyPairGenerator.genKeyPair();
        publicKey = keyPair.getPublic();
        privateKey = keyPair.getPrivate();
    }

    public String decrypt(String cryptic_input) {
        byte[] decrypted = null;

        Cipher encryption_cipher;
        // Backslashes are removed so that JSON-escaped input such as "ab\/cd" decodes as "ab/cd";
        // the Base64 alphabet has no backslash, so no valid character is lost.
        byte[] keyBytes = Base64.decode( cryptic_input.replace("\\",""), Base64.DEFAULT);

        try {
            encryption_cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
            encryption_cipher.init(Cipher.DECRYPT_MODE, privateKey);
            decrypted = encryption_cipher.doFinal(keyBytes);
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        } catch (NoSuchPaddingException e) {
            e.printStackTrace();
        } catch (IllegalBlockSizeException e) {
            e.printStackTrace();
        } catch (BadPaddingException e) {
            e.printStackTrace();
        } catch (InvalidKeyException e) {
            e.printStackTrace();
        }

        return new String(decrypted);
    }
}
