/*
 * Registers three socket.io event handlers on a netty-socketio server that the constructor starts
 * at once. authenticate checks the web token against the shared BackendStore and derives an ECDH
 * secret on prime192v1 from the client's point and a fresh server key pair. It then keeps that
 * secret and the user id on the client object. data_usages and client_info answer 401 until that
 * secret is set; once it is, they decrypt the request, act on the store and reply encrypted under
 * the same key. A wrong token also removes a secret set earlier, so later events from that client
 * are refused.
 */
package backend;

import com.corundumstudio.socketio.Configuration;
import com.corundumstudio.socketio.SocketIOClient;
import com.corundumstudio.socketio.SocketIOServer;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.security.Security;
import java.security.spec.ECGenParameterSpec;
import java.util.Base64;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.KeyAgreement;
import javax.crypto.spec.SecretKeySpec;

import org.spongycastle.jce.ECNamedCurveTable;
import org.spongycastle.jce.interfaces.ECPublicKey;
import org.spongycastle.jce.provider.BouncyCastleProvider;
import org.spongycastle.jce.spec.ECParameterSpec;
import org.spongycastle.jce.spec.ECPublicKeySpec;

/**
 * The socket.io half of the backend replacement (see {@link BackendServer}), standing in for the
 * server behind {@code @string/server_web_socket}; served by netty-socketio, crypto by
 * SpongyCastle as in the app (SocketClient, EcdhKeyExchange, AesCrypto).
 *
 * {@code authentication} carries a JSON string {user_id, web_token, public_key} with the app's
 * prime192v1 public point in Base64. A known token gets {@code authenticated}
 * {"message":{"public_key": hex of the server's point}} and the connection keeps the ECDH shared
 * secret; a wrong token gets {@code unauthorized} {"message":401}, an unreadable key
 * {"message":400}. After that, {@code data_usages} and {@code client_info} travel as lower-case
 * hex of AES/ECB/PKCS5Padding under the key MD5(shared secret), both ways.
 */
final class BackendSocket {

    private static final ObjectMapper JSON = new ObjectMapper();
    private static final String CURVE = "prime192v1";

    static {
        Security.addProvider(new BouncyCastleProvider());
    }

    private final BackendStore store;
    private final SocketIOServer server;

    BackendSocket(BackendStore store, String host, int port) {
        this.store = store;
        Configuration config = new Configuration();
        config.setHostname(host);
        config.setPort(port);
        config.getSocketConfig().setReuseAddress(true);
        server = new SocketIOServer(config);
        server.addEventListener("authentication", Object.class, (client, data, ack) -> authenticate(client, data));
        server.addEventListener("data_usages", String.class, (client, data, ack) -> dataUsages(client, data));
        server.addEventListener("client_info", String.class, (client, data, ack) -> clientInfo(client, data));
        server.start();
    }

    void stop() {
        server.stop();
    }

    /** The socket.io clients connected now. */
    int clients() {
        return server.getAllClients().size();
    }

    private void authenticate(SocketIOClient client, Object data) throws Exception {
        Map<?, ?> request = data instanceof Map ? (Map<?, ?>) data : JSON.readValue(String.valueOf(data), Map.class);
        Object userId = request.get("user_id");
        BackendStore.Account account = store.accountByToken((String) request.get("web_token"));
        if (account == null || (userId != null && !account.userId.equals(userId))) {
            client.del("secret");
            client.sendEvent("unauthorized", Collections.singletonMap("message", 401));
            log("authentication", "401");
            return;
        }
        byte[] secret;
        String serverKey;
        try {
            ECParameterSpec params = ECNamedCurveTable.getParameterSpec(CURVE);
            byte[] point = Base64.getMimeDecoder().decode((String) request.get("public_key"));
            KeyFactory factory = KeyFactory.getInstance("ECDH", "SC");
            KeyPairGenerator generator = KeyPairGenerator.getInstance("ECDH", "SC");
            generator.initialize(new ECGenParameterSpec(CURVE), new SecureRandom());
            KeyPair pair = generator.generateKeyPair();
            KeyAgreement agreement = KeyAgreement.getInstance("ECDH", "SC");
            agreement.init(pair.getPrivate());
            agreement.doPhase(factory.generatePublic(new ECPublicKeySpec(params.getCurve().decodePoint(point), params)), true);
            secret = agreement.generateSecret();
            serverKey = hex(((ECPublicKey) pair.getPublic()).getQ().getEncoded(false));
        } catch (Exception e) {
            client.sendEvent("unauthorized", Collections.singletonMap("message", 400));
            log("authentication", "400 " + e);
            return;
        }
        client.set("secret", secret);
        client.set("user_id", account.userId);
        client.sendEvent("authenticated", Collections.singletonMap("message",
                Collections.singletonMap("public_key", serverKey)));
        log("authentication", "authenticated " + account.userId);
    }

    /**
     * {du_id, user_id (consumer), owner_user_id, data (MB), data_share_id}: recorded as used from
     * the authenticated owner's share; the answer names the du_id so the app deletes its row.
     */
    private void dataUsages(SocketIOClient client, String data) throws Exception {
        byte[] secret = client.get("secret");
        if (secret == null) {
            client.sendEvent("unauthorized", Collections.singletonMap("message", 401));
            return;
        }
        Map<?, ?> usage = JSON.readValue(decrypt(data, secret), Map.class);
        String duId = String.valueOf(usage.get("du_id"));
        String consumer = String.valueOf(usage.get("user_id"));
        Object shareId = usage.get("data_share_id");
        boolean recorded = store.addUsage(duId, consumer, (String) client.get("user_id"),
                shareId == null ? null : String.valueOf(shareId), Double.parseDouble(String.valueOf(usage.get("data"))));
        Map<String, Object> message = new LinkedHashMap<>();
        message.put("user_id", consumer);
        message.put("du_id", usage.get("du_id"));
        client.sendEvent("data_usages", encrypt(JSON.writeValueAsString(Collections.singletonMap("message", message)), secret));
        log("data_usages", (recorded ? "recorded " : "repeat ") + duId);
    }

    /** {user_id}: the consumer's allowance against what has been recorded as used by it. */
    private void clientInfo(SocketIOClient client, String data) throws Exception {
        byte[] secret = client.get("secret");
        if (secret == null) {
            client.sendEvent("unauthorized", Collections.singletonMap("message", 401));
            return;
        }
        Map<?, ?> query = JSON.readValue(decrypt(data, secret), Map.class);
        String consumer = String.valueOf(query.get("user_id"));
        BackendStore.Account account = store.account(consumer);
        long limit = account == null ? 0 : account.allowanceMb;
        long used = (long) Math.ceil(store.consumedMb(consumer));
        Map<String, Object> message = new LinkedHashMap<>();
        message.put("user_id", consumer);
        message.put("remaining_data", Math.max(0, limit - used));
        message.put("session_time", BackendSettings.SESSION_MINUTES);
        message.put("current_time", System.currentTimeMillis());
        message.put("data_limit", limit);
        message.put("total_data", used);
        client.sendEvent("client_info", encrypt(JSON.writeValueAsString(Collections.singletonMap("message", message)), secret));
        log("client_info", consumer + " remaining " + Math.max(0, limit - used) + " MB");
    }

    static String encrypt(String text, byte[] secret) throws Exception {
        Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
        cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(MessageDigest.getInstance("MD5").digest(secret), "AES"));
        return hex(cipher.doFinal(text.getBytes(StandardCharsets.UTF_8)));
    }

    static String decrypt(String hex, byte[] secret) throws Exception {
        Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
        cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(MessageDigest.getInstance("MD5").digest(secret), "AES"));
        byte[] bytes = new byte[hex.length() / 2];
        for (int i = 0; i < bytes.length; i++) {
            bytes[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
        }
        return new String(cipher.doFinal(bytes), StandardCharsets.UTF_8);
    }

    static String hex(byte[] bytes) {
        StringBuilder sb = new StringBuilder();
        for (byte b : bytes) {
            sb.append(String.format("%02x", b & 0xff));
        }
        return sb.toString();
    }

    private static void log(String event, String result) {
        System.out.println("backend: socket.io " + event + " -> " + result);
    }
}
