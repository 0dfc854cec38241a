/*
 * Wraps JSON traffic in AES. The passphrase is hashed with SHA-256 into a 32-byte AES key held in
 * keySpec. encryptRequest encrypts a string and puts its Base64 text under
 * "eClassRequestEncrypted". decryptResponse reverses this for the "eClassResponseEncrypted" field
 * and parses the plaintext as JSON. Both methods read keySpec, so setKey must have run first,
 * either through the one-argument constructor or directly.
 */
package app.crypto;

import android.util.Base64;

import com.ralravik.eclassteacher.includes.MyApplication;

import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONException;
import org.json.JSONObject;

/**
 *  AES cipher for JSON requests and responses
 *
 *  the key is the SHA-256 hash of the given passphrase
 */
public class AesJsonCipher {
    /**
     * Shared key for both directions; it stays null until setKey succeeds.
     */
    public SecretKeySpec keySpec;

    public AesJsonCipher(String key) {
        setKey(key);
    }

    /**
     * Leaves keySpec null, so the caller must call setKey before encrypting or decrypting.
     */
    public AesJsonCipher() {
    }

    public void setKey(String key)
    {
        SecretKeySpec secretKey = null;
        try {
            MessageDigest sha = MessageDigest.getInstance("SHA-256");
            // getBytes uses the platform default charset, so a non-ASCII passphrase hashes to the
            // same key only where both sides encode it the same way.
            sha.update(key.getBytes());
            byte[] key_bytes = new byte[32];
            // A SHA-256 digest is exactly 32 bytes, so this copies the whole hash and yields a
            // 256-bit AES key.
            System.arraycopy(sha.digest(), 0, key_bytes, 0, key_bytes.length);
            secretKey = new SecretKeySpec(key_bytes, "AES");
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
        keySpec = secretKey;
    }

    public JSONObject encryptRequest(String plain) {
        byte[] encrypted = null;
        Cipher cipher = null;
        SecretKeySpec key = keySpec;
        JSONObject response = new JSONObject();

        try {
            // A fresh Cipher is made on every call, so calls share no cipher state.
            cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        } catch (NoSuchPaddingException e) {
            e.printStackTrace();
        }

        try {
            cipher.init(Cipher.ENCRYPT_MODE, key);
        } catch (InvalidKeyException e) {
            e.printStackTrace();
        }

        try {
            // PKCS5 padding rounds up to whole 16-byte blocks, for example 20 plaintext bytes give
            // 32 ciphertext bytes and 32 give 48.
            encrypted = cipher.doFinal(plain.getBytes());
        } catch (IllegalBlockSizeException e) {
            e.printStackTrace();
        } catch (BadPaddingException e) {
            e.printStackTrace();
        }

        // Base64.DEFAULT wraps lines at 76 characters and ends with a newline, so the receiving
        // side must accept embedded line breaks.
        String encoded = Base64.encodeToString(encrypted, Base64.DEFAULT);
        String encrypted_log = "[ENCODED]:\n" +  encoded + "\n";
        MyApplication.isDebugBuild();

        try {
            // The request body becomes a single-field object of the form
            // {"eClassRequestEncrypted": "<base64>"}.
            response.put("eClassRequestEncrypted", encoded);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return response;
    }

    public JSONObject decryptResponse(JSONObject response) {
        byte[] decoded = null;
        Cipher cipher = null;
        SecretKeySpec key = keySpec;
        JSONObject output = new JSONObject();

        String encoded = null;
        try {
            // Replies use a different field name from requests, so a request object cannot be fed
            // back into this method.
            encoded = response.getString("eClassResponseEncrypted");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        byte[] encrypted_bytes = Base64.decode(encoded, Base64.DEFAULT);
        try {
            cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");

            try {
                cipher.init(Cipher.DECRYPT_MODE, key);
            } catch (InvalidKeyException e) {
                e.printStackTrace();
            }

            try {
                decoded = cipher.doFinal(encrypted_bytes);
            } catch (IllegalBlockSizeException e) {
                e.printStackTrace();
            } catch (BadPaddingException e) {
                e.printStackTrace();
            }
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        } catch (NoSuchPaddingException e) {
            e.printStackTrace();
        }

        String decoded_text = decoded != null ? new String(decoded) : new String();

        String decoded_log = "[DECODED]:\n" + decoded_text + "\n";
        MyApplication.isDebugBuild();

        try {
            // output is replaced only on a successful parse, so callers receive an empty
            // JSONObject rather than null when the text is not valid JSON.
            output = new JSONObject (decoded_text);
            decoded_log = "[DECODED]:\n" + output.toString() + "\n";
            MyApplication.isDebugBuild();
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return output;
    }
}
