package standin.server;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Stand-in for the backend's LLM configuration: the llm_config string of the SynUserInfo reply.
 * The app reads it with Helper/LlmConfigHolder.setFromEncrypted, which decrypts it with
 * Helper/AESHelper: Base64 (standard alphabet) of a 16-byte IV followed by the AES/CBC/PKCS5
 * ciphertext, under AESHelper's key. That scheme is a protocol between the app and its server, so
 * this side encrypts with the same key and a random IV.
 * <p>
 * The plain text is LlmConfigHolder's JSON: {"basic":[{model_name, api_url, key, weight}],
 * "advanced":[...]}. Every entry points at this server's own OpenAI-compatible endpoint,
 * {@link #BASE_URL} (the app calls BASE_URL + "/chat/completions", which Llm serves), with
 * the key "standin-" + the account's phone, so that the endpoint can tell who asks.
 */
public final class LlmConfig {

    /** Helper/AESHelper.KEY: the app's side of the protocol. */
    private static final String AES_KEY = "12345678901234567890123456789032";

    /** api_url of every entry: LlmConfigHolder.Config.getChatCompletionsUrl() appends "/chat/completions". */
    public static final String BASE_URL = "https://api-server.example/v1";
    public static final String BASIC_MODEL = "standin-basic";
    public static final String ADVANCED_MODEL = "standin-advanced";
    public static final String KEY_PREFIX = "standin-";

    private static final SecureRandom RANDOM = new SecureRandom();

    private LlmConfig() {
    }

    /** The plain JSON handed to the account with this phone. */
    public static String plainJson(String phone) {
        JSONObject root = new JSONObject(true);
        root.put("basic", tier(BASIC_MODEL, phone));
        root.put("advanced", tier(ADVANCED_MODEL, phone));
        return root.toJSONString();
    }

    private static JSONArray tier(String model, String phone) {
        JSONObject c = new JSONObject(true);
        c.put("model_name", model);
        c.put("api_url", BASE_URL);
        c.put("key", KEY_PREFIX + phone);
        c.put("weight", 1);
        JSONArray a = new JSONArray();
        a.add(c);
        return a;
    }

    /** Base64(IV + AES/CBC/PKCS5(plain)), as AESHelper.decrypt reads it. */
    public static String encrypt(String plain) {
        try {
            byte[] iv = new byte[16];
            RANDOM.nextBytes(iv);
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5PADDING");
            cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(AES_KEY.getBytes(StandardCharsets.UTF_8), "AES"),
                    new IvParameterSpec(iv));
            byte[] ct = cipher.doFinal(plain.getBytes(StandardCharsets.UTF_8));
            byte[] out = new byte[16 + ct.length];
            System.arraycopy(iv, 0, out, 0, 16);
            System.arraycopy(ct, 0, out, 16, ct.length);
            return Base64.getEncoder().encodeToString(out);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
