package schoolserver;

import static java.nio.charset.StandardCharsets.UTF_8;

import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.util.Base64;
import java.util.Iterator;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * One call to the school server stand-in, and the toolbox its handlers share: the AES of the
 * app's AesJsonCipher (key SHA-256(passphrase), AES/ECB/PKCS5Padding, Base64 with a line break
 * every 76 characters and at the end, as Android's Base64.DEFAULT), the reply envelopes and the
 * session's teacher.
 */
public class Req {
    public final SchoolServer server;
    /** eClassRequest (decrypted for an encrypted call), or the flat body; null if no key decrypts it. */
    public final JSONObject call;
    /** eClassRequest.Request, empty when absent. */
    public final JSONObject request;
    public final String method;
    /** The passphrase an encrypted call was decrypted with (its reply is encrypted with it), else null. */
    public final String passphrase;

    Req(SchoolServer server, JSONObject body) throws JSONException {
        this.server = server;
        JSONObject plain = body;
        String key = null;
        if (body.has("eClassRequestEncrypted")) {
            plain = null;
            for (String p : server.keys.keySet()) {
                String text = decrypt(p, body.getString("eClassRequestEncrypted"));
                if (text == null) {
                    continue;
                }
                try {
                    plain = new JSONObject(text);
                    key = p;
                    break;
                } catch (JSONException e) {
                    // decrypts by chance, but to no JSON: not this passphrase
                }
            }
        }
        passphrase = key;
        call = plain == null ? null : plain.has("eClassRequest") ? plain.getJSONObject("eClassRequest") : plain;
        request = call != null && call.has("Request") ? call.getJSONObject("Request") : new JSONObject();
        method = call == null ? "(encrypted with an unknown key)" : call.has("PublicKey") ? "PublicKey" : call.optString("RequestMethod");
    }

    /** The teacher of the call's SessionID, or of the session its passphrase opened; null if none. */
    public JSONObject teacher() throws JSONException {
        String login = server.sessions.get(call.optString("SessionID"));
        if (login == null && passphrase != null) {
            login = server.sessions.get(server.keys.get(passphrase));
        }
        return login == null ? null : server.teacher(login);
    }

    public static JSONObject ok(JSONObject result) throws JSONException {
        return new JSONObject().put("ReturnResult", "Y").put("Result", result);
    }

    public static JSONObject error(int code) throws JSONException {
        return new JSONObject().put("ReturnResult", "N")
                .put("Result", new JSONObject().put("Error", new JSONObject().put("ErrorCode", code)));
    }

    /** {"k": "v", ...} as the app's flag arrays [{"key": "k", "value": "v"}, ...]. */
    public static JSONArray keyValues(JSONObject map) throws JSONException {
        JSONArray list = new JSONArray();
        for (Iterator<String> keys = map.keys(); keys.hasNext(); ) {
            String k = keys.next();
            list.put(new JSONObject().put("key", k).put("value", map.getString(k)));
        }
        return list;
    }

    public static String encrypt(String passphrase, String plain) {
        try {
            return Base64.getMimeEncoder(76, new byte[] {'\n'}).encodeToString(aes(Cipher.ENCRYPT_MODE, passphrase)
                    .doFinal(plain.getBytes(UTF_8))) + "\n";
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The text, or null when this passphrase does not decrypt it. */
    public static String decrypt(String passphrase, String base64) {
        try {
            return new String(aes(Cipher.DECRYPT_MODE, passphrase).doFinal(Base64.getMimeDecoder().decode(base64)), UTF_8);
        } catch (GeneralSecurityException e) {
            return null;
        }
    }

    static Cipher aes(int mode, String passphrase) throws GeneralSecurityException {
        Cipher aes = Cipher.getInstance("AES/ECB/PKCS5Padding");
        aes.init(mode, new SecretKeySpec(MessageDigest.getInstance("SHA-256").digest(passphrase.getBytes(UTF_8)), "AES"));
        return aes;
    }
}
