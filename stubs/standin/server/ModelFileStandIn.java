/*
 * Stand-in for the model store of the verification server (the real one is not available here).
 * It answers ThirdPartyTrainingDataDownloadRq with the model's Name and a download URL on this
 * server, and serves GET .../models/<Type> as the SDK's readers expect the file: the AES key,
 * wrapped with the server's RSA private key (256 bytes, RSA/ECB/PKCS1Padding), a 12-byte IV, then
 * the model AES/GCM/NoPadding-encrypted (128-bit tag). The PublicKey the server hands out opens it.
 * Models are what putModel was given, per training data Type; a Type with none gets Status_Code
 * 404 and no URL.
 */
package standin.server;

import com.sun.net.httpserver.HttpExchange;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.security.PrivateKey;
import java.security.SecureRandom;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class ModelFileStandIn {
    private static final SecureRandom RANDOM = new SecureRandom();

    private final PrivateKey privateKey;
    private final Map<String, byte[]> models = new ConcurrentHashMap<>();

    public ModelFileStandIn(PrivateKey privateKey) {
        this.privateKey = privateKey;
    }

    /** The plain model (e.g. a .tflite file's bytes) served for training data Type type. */
    public void putModel(String type, byte[] model) {
        models.put(type, model);
    }

    /** The reply to a ThirdPartyTrainingDataDownloadRq; serverRoot is "http://127.0.0.1:port". */
    String answer(Element root, String serverRoot) {
        String type = text(root, "Type");
        String key = text(root, "KeyUniqueId");
        StringBuilder out = new StringBuilder("<ThirdPartyTrainingDataDownloadRS>");
        if (!models.containsKey(type)) {
            return out.append("<Status><Status_Code>404</Status_Code><Status_Message>No model for ").append(type)
                    .append("</Status_Message></Status></ThirdPartyTrainingDataDownloadRS>").toString();
        }
        return out.append("<Status><Status_Code>000</Status_Code><Status_Message>Success</Status_Message></Status>")
                .append("<TrainingData><Type>").append(type).append("</Type>")
                .append("<Name>").append(type).append("_").append(key).append("</Name>")
                .append("<URL>").append(serverRoot).append("/models/").append(type).append("?key=").append(key)
                .append("&amp;format=enc</URL></TrainingData></ThirdPartyTrainingDataDownloadRS>").toString();
    }

    /** Serves GET .../models/<Type>; returns false for other paths. */
    boolean handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        int at = path.indexOf("/models/");
        if (at < 0) {
            return false;
        }
        byte[] model = models.get(path.substring(at + "/models/".length()));
        if (model == null) {
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
            return true;
        }
        byte[] out;
        try {
            out = encrypt(privateKey, model);
        } catch (Exception e) {
            throw new IOException(e);
        }
        exchange.getResponseHeaders().add("Content-Type", "application/octet-stream");
        exchange.sendResponseHeaders(200, out.length);
        try (OutputStream os = exchange.getResponseBody()) {
            os.write(out);
        }
        return true;
    }

    /** A model file as the server makes it for the holder of privateKey's public key. */
    public static byte[] encrypt(PrivateKey privateKey, byte[] model) throws Exception {
        byte[] aesKey = new byte[16];
        byte[] iv = new byte[12];
        RANDOM.nextBytes(aesKey);
        RANDOM.nextBytes(iv);
        Cipher keyCipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
        keyCipher.init(Cipher.ENCRYPT_MODE, privateKey);
        Cipher dataCipher = Cipher.getInstance("AES/GCM/NoPadding");
        dataCipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(aesKey, "AES"), new GCMParameterSpec(128, iv));
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(keyCipher.doFinal(aesKey));
        out.write(iv);
        out.write(dataCipher.doFinal(model));
        return out.toByteArray();
    }

    private static String text(Element root, String tag) {
        NodeList nodes = root.getElementsByTagName(tag);
        return nodes.getLength() == 0 ? "" : nodes.item(0).getTextContent().trim();
    }
}
