package standin;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.net.Uri;

import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.spec.ECGenParameterSpec;
import java.security.spec.X509EncodedKeySpec;
import java.util.Arrays;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.KeyAgreement;
import javax.crypto.Mac;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.java_websocket.WebSocket;
import org.java_websocket.handshake.ClientHandshake;
import org.java_websocket.server.WebSocketServer;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * STAND-IN for a Solana wallet app, the other program that the app's wallet sessions talk to.
 * It is not a wallet: it installs itself in Robolectric's package manager as an app that handles
 * solana-wallet: links and, given an association URI that the app launched at it, listens on
 * 127.0.0.1 at the URI's port and answers the session as a wallet would: it checks the hello's
 * signature with the association key, sends its own P-256 key and an encrypted {"v":"v1"}, then
 * decrypts each JSON-RPC request and answers it encrypted. authorize gives one account, the
 * Base64 of its own Ed25519 public key; sign_messages signs each payload with that key; any other
 * method is a JSON-RPC error -32601.
 */
public final class StandInWallet extends WebSocketServer {
    public static final String PKG = "standin.wallet";
    private static final SecureRandom RNG = new SecureRandom();

    /** The account's Ed25519 key pair; authorize hands out its public key. */
    public final KeyPair account;
    /**
     * "order" or "tag": the next answer goes out with a skipped sequence number or a broken tag;
     * "silent": no request is answered, as while the wallet's user has yet to approve it.
     */
    public volatile String fault;
    private final byte[] assocPub;
    private SecretKeySpec key;
    private int inSeq = 0, outSeq = 0;

    /** Lists the stand-in as an installed app that handles solana-wallet: links. */
    public static void install(Context ctx) {
        ComponentName c = new ComponentName(PKG, PKG + ".Associate");
        ActivityInfo info = shadowOf(ctx.getPackageManager()).addActivityIfNotPresent(c);
        info.nonLocalizedLabel = "Stand-in Wallet";
        IntentFilter f = new IntentFilter(Intent.ACTION_VIEW);
        f.addCategory(Intent.CATEGORY_DEFAULT);
        f.addCategory(Intent.CATEGORY_BROWSABLE);
        f.addDataScheme("solana-wallet");
        shadowOf(ctx.getPackageManager()).addIntentFilterForActivity(c, f);
    }

    /** Waits (up to ~10 s) for the app to launch an association URI, then starts answering it. */
    public static StandInWallet answerNextLaunch(Application app) throws Exception {
        for (int i = 0; i < 1000; i++) {
            Intent it = shadowOf(app).getNextStartedActivity();
            if (it != null && it.getData() != null && "solana-wallet".equals(it.getData().getScheme())) {
                StandInWallet w = new StandInWallet(it.getData());
                w.start();
                return w;
            }
            Thread.sleep(10);
        }
        throw new IllegalStateException("the app launched no association URI");
    }

    private StandInWallet(Uri association) throws Exception {
        super(new InetSocketAddress("127.0.0.1", Integer.parseInt(association.getQueryParameter("port"))));
        setReuseAddr(true);
        setConnectionLostTimeout(0);
        String sub = association.getQueryParameter("association");
        assocPub = Base64.getDecoder().decode(sub.replace('_', '/').replace('-', '+').replace('.', '='));
        account = KeyPairGenerator.getInstance("Ed25519").generateKeyPair();
    }

    @Override public void onMessage(WebSocket conn, ByteBuffer message) {
        byte[] m = new byte[message.remaining()];
        message.get(m);
        try {
            if (key == null) hello(conn, m);
            else if (!"silent".equals(fault)) conn.send(encrypt(answer(new JSONObject(decrypt(m)))));
        } catch (Exception e) {
            conn.close();
        }
    }

    /** Hello: the app's ephemeral P-256 key (65 bytes) and its raw r||s signature by the association key. */
    private void hello(WebSocket conn, byte[] m) throws Exception {
        KeyPairGenerator g = KeyPairGenerator.getInstance("EC");
        g.initialize(new ECGenParameterSpec("secp256r1"));
        KeyPair own = g.generateKeyPair();
        byte[] x509 = own.getPublic().getEncoded();
        byte[] appPub = Arrays.copyOfRange(m, 0, 65);
        Signature sig = Signature.getInstance("SHA256withECDSAinP1363Format");
        sig.initVerify(p256(x509, assocPub));
        sig.update(appPub);
        if (!sig.verify(Arrays.copyOfRange(m, 65, m.length))) throw new SecurityException("bad hello signature");
        KeyAgreement ka = KeyAgreement.getInstance("ECDH");
        ka.init(own.getPrivate());
        ka.doPhase(p256(x509, appPub), true);
        // HKDF-SHA256 salted with the association key; the first 16 bytes are the AES key.
        Mac mac = Mac.getInstance("HmacSHA256");
        mac.init(new SecretKeySpec(assocPub, "HmacSHA256"));
        mac.init(new SecretKeySpec(mac.doFinal(ka.generateSecret()), "HmacSHA256"));
        key = new SecretKeySpec(Arrays.copyOf(mac.doFinal(new byte[] {1}), 16), "AES");
        byte[] status = encrypt(new JSONObject().put("v", "v1"));
        byte[] out = Arrays.copyOf(tail(x509, 65), 65 + status.length);
        System.arraycopy(status, 0, out, 65, status.length);
        conn.send(out);
    }

    private JSONObject answer(JSONObject req) throws Exception {
        JSONObject res = new JSONObject().put("jsonrpc", "2.0").put("id", req.get("id"));
        String method = req.getString("method");
        if ("authorize".equals(method)) {
            byte[] token = new byte[16];
            RNG.nextBytes(token);
            String address = Base64.getEncoder().encodeToString(tail(account.getPublic().getEncoded(), 32));
            return res.put("result", new JSONObject().put("auth_token", Base64.getEncoder().encodeToString(token))
                    .put("accounts", new JSONArray().put(new JSONObject().put("address", address))));
        }
        if ("sign_messages".equals(method)) {
            JSONArray payloads = req.getJSONObject("params").getJSONArray("payloads"), signed = new JSONArray();
            for (int i = 0; i < payloads.length(); i++) {
                Signature s = Signature.getInstance("Ed25519");
                s.initSign(account.getPrivate());
                s.update(Base64.getDecoder().decode(payloads.getString(i)));
                signed.put(Base64.getEncoder().encodeToString(s.sign()));
            }
            return res.put("result", new JSONObject().put("signed_payloads", signed));
        }
        return res.put("error", new JSONObject().put("code", -32601).put("message", "Method not found: " + method));
    }

    /** u32be seq || 12-byte iv || AES-GCM ciphertext and tag, with seq as AAD. */
    private byte[] encrypt(JSONObject json) throws Exception {
        if ("order".equals(fault)) outSeq++;
        byte[] frame = new byte[16];
        ByteBuffer.wrap(frame).putInt(++outSeq);
        byte[] iv = new byte[12];
        RNG.nextBytes(iv);
        System.arraycopy(iv, 0, frame, 4, 12);
        Cipher c = Cipher.getInstance("AES/GCM/NoPadding");
        c.init(Cipher.ENCRYPT_MODE, key, new GCMParameterSpec(128, iv));
        c.updateAAD(frame, 0, 4);
        byte[] sealed = c.doFinal(json.toString(1).getBytes("UTF-8"));
        if ("tag".equals(fault)) sealed[sealed.length - 1] ^= 1;
        fault = null;
        byte[] out = Arrays.copyOf(frame, 16 + sealed.length);
        System.arraycopy(sealed, 0, out, 16, sealed.length);
        return out;
    }

    private String decrypt(byte[] m) throws Exception {
        if (ByteBuffer.wrap(m).getInt() != ++inSeq) throw new SecurityException("bad sequence");
        Cipher c = Cipher.getInstance("AES/GCM/NoPadding");
        c.init(Cipher.DECRYPT_MODE, key, new GCMParameterSpec(128, m, 4, 12));
        c.updateAAD(m, 0, 4);
        return new String(c.doFinal(m, 16, m.length - 16), "UTF-8");
    }

    /** A raw uncompressed P-256 point as a key: in X.509 form it follows a fixed header, taken from x509. */
    private static PublicKey p256(byte[] x509, byte[] point) throws Exception {
        byte[] spec = x509.clone();
        System.arraycopy(point, 0, spec, spec.length - 65, 65);
        return KeyFactory.getInstance("EC").generatePublic(new X509EncodedKeySpec(spec));
    }

    private static byte[] tail(byte[] a, int n) {
        return Arrays.copyOfRange(a, a.length - n, a.length);
    }

    @Override public void onOpen(WebSocket conn, ClientHandshake handshake) {}
    @Override public void onMessage(WebSocket conn, String message) { conn.close(); }
    @Override public void onClose(WebSocket conn, int code, String reason, boolean remote) {}
    @Override public void onError(WebSocket conn, Exception ex) {}
    @Override public void onStart() {}
}
