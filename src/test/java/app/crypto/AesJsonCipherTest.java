/*
 * Checks that AesJsonCipher's envelope can be read by a standard AES setup. One test decrypts a
 * login request with the JDK cipher, keyed by the SHA-256 digest of the passphrase. The other
 * round-trips the same request through decryptResponse. Both tests get their ciphertext from
 * encryptedLogin, so they share one request shape.
 */
package app.crypto;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;

import app.api.request.EClassRequestBuilder;
import app.model.LeaveRecord;

import java.security.MessageDigest;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AesJsonCipherTest {

    /** LoginController.requestLogin: the login envelope encrypted with the login token. */
    private static String encryptedLogin(String passphrase) throws JSONException {
        AesJsonCipher cipher = new AesJsonCipher();
        cipher.setKey(passphrase);
        // The plain text is the login envelope's JSON string, so these tests also check the
        // builder's field names, not just the cipher.
        String plain = new EClassRequestBuilder().loginRequest(new LeaveRecord("t1", "pw", "T", "SC01")).toString();
        return cipher.encryptRequest(plain).getString("eClassRequestEncrypted");
    }

    @Test
    public void serverDecryptsTheLoginRequest() throws Exception {
        Cipher aes = Cipher.getInstance("AES/ECB/PKCS5Padding");
        // AES in ECB mode with PKCS5 padding, keyed by the 32-byte SHA-256 digest of "token". If
        // the app derives its key or picks its mode differently, doFinal fails or yields bytes the
        // JSON parse below rejects.
        aes.init(Cipher.DECRYPT_MODE, new SecretKeySpec(MessageDigest.getInstance("SHA-256").digest("token".getBytes(UTF_8)), "AES"));
        // The MIME decoder tolerates line breaks inside the Base64 text, so this check holds
        // whether or not the cipher wraps its output.
        byte[] plain = aes.doFinal(Base64.getMimeDecoder().decode(encryptedLogin("token")));
        JSONObject request = new JSONObject(new String(plain, UTF_8)).getJSONObject("eClassRequest");
        assertEquals("Login", request.getString("RequestMethod"));
        assertEquals("t1", request.getJSONObject("Request").getString("UserName"));
        assertEquals("pw", request.getJSONObject("Request").getString("Password"));
    }

    @Test
    public void responseDecryptsOnlyWithTheSamePassphrase() throws Exception {
        // The request's ciphertext is placed under the response key, so decryptResponse reads it
        // as if it were a server reply.
        JSONObject response = new JSONObject().put("eClassResponseEncrypted", encryptedLogin("token"));
        assertEquals("t1", new AesJsonCipher("token").decryptResponse(response)
                .getJSONObject("eClassRequest").getJSONObject("Request").getString("UserName"));
        // A wrong passphrase raises no exception here; the check relies on the result having no
        // keys.
        assertEquals(0, new AesJsonCipher("wrong").decryptResponse(response).length()); // bad padding: empty object
    }
}
