/*
 * Keeps one socket.io connection for usage and client info traffic, protected by an EC key
 * exchange. connect opens the socket to the address in resources and registers the handlers. On
 * connect, sendAuthentication emits a fresh public key with the stored user id and web token, and
 * the server's authenticated event supplies its public key, from which the shared secret is
 * computed. Only then is connected true, and the two send methods encrypt with that secret;
 * answers are decrypted with it and passed to the single registered listener. An unauthorized
 * event may trigger one sign-in retry, and disconnect drops the singleton.
 */
package io.left.idatashare.app.service.socket;

import android.content.Context;
import android.os.AsyncTask;
import android.text.TextUtils;

import io.left.idatashare.R;
import io.left.idatashare.app.ApiTask;
import io.left.idatashare.app.AppSession;
import io.left.idatashare.app.UploadRequest;
import io.left.idatashare.app.model.ServerRequest;
import io.left.idatashare.model.ClientInfo;
import io.left.idatashare.net.message.MessageParser;
import io.left.idatashare.crypto.AesCrypto;
import io.left.idatashare.encoding.Base64Codec;
import io.left.idatashare.encoding.EcdhKeyExchange;
import io.left.idatashare.settings.SettingsStore;
import io.socket.client.IO;
import io.socket.client.Socket;
import io.socket.emitter.Emitter;

import java.net.URISyntaxException;
import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;
import org.spongycastle.jce.interfaces.ECPrivateKey;
import org.spongycastle.jce.interfaces.ECPublicKey;

/**
 * Socket.io based WebSocket client. It acts as a singleton and connects to the
 * server address configured in the resources.
 *
 * On connect it sends an authentication message carrying the user id, the web
 * token and a freshly generated EC public key. Once the server answers with its
 * public key, a shared secret is derived and used to encrypt the data usage and
 * client info messages in transit.
 */
public class SocketClient {

    /**
     * Cleared by disconnect, so the next getInstance builds a new client whose listener fields
     * start empty.
     */
    private static SocketClient instance;

    private Socket socket;
    /**
     * Set true only by the authenticated event and set false by disconnect, error and unauthorized
     * events; it gates both sending methods.
     */
    private boolean connected;
    private Context context;
    private final String authenticatedEvent = "authenticated";
    private final String unauthorizedEvent = "unauthorized";

    private final String dataUsageEvent = "data_usages";
    private final String clientInfoEvent = "client_info";
    private final String authenticationEvent = "authentication";
    private final String dataUsageTopic = "data_usages";
    private final String clientInfoTopic = "client_info";

    /**
     * Connection timeout passed to the socket.io options, in milliseconds as that library takes
     * it.
     */
    private final long timeout = 10000;
    private Emitter.Listener connectListener = new Emitter.Listener() {
        @Override
        public void call(Object... args) {
            // Each connection generates a new key pair, so the shared secret from an earlier
            // session is replaced once the server answers again.
            sendAuthentication(SocketClient.this);
        }
    };
    private Emitter.Listener disconnectListener = new Emitter.Listener() {
        @Override
        public void call(Object... args) {
            // While connected is false, sendDataUsage and queryUserInfo drop their messages and
            // return false.
            connected = false;
        }
    };
    private Emitter.Listener errorListener = new Emitter.Listener() {
        @Override
        public void call(Object... args) {
            // Shared by connect_error and connect_timeout; either one marks the client
            // unauthenticated, so sends stop until a later authenticated event.
            connected = false;
            String message = "";
            final int length = args.length;
            for (int index = 0; index < length; index++) {
                message = message + args[index];
            }
        }
    };
    private Emitter.Listener authenticatedListener = new Emitter.Listener() {
        @Override
        public void call(Object... args) {
            // Status 0 tells the status listener that authentication succeeded.
            connected = true;
            if ( statusListener != null ) {
                statusListener.onStatusChanged( 0 );
            }
            // The first argument must be a JSONObject carrying the server's public key; when
            // parsing yields nothing, the shared secret is not recomputed.
            final ClientInfo clientInfo = MessageParser.parsePublicKey( (JSONObject) args[0] );
            if ( clientInfo != null ) {
                EcdhKeyExchange.getInstance().computeSharedSecret( clientInfo.publicKey );
            }
        }
    };
    private Emitter.Listener unauthorizedListener = new Emitter.Listener() {
        @Override
        public void call(Object... args) {
            final String message = args[0].toString();
            connected = false;
            // Only the first rejection triggers a sign-in retry, later ones disconnect
            if ( unauthorizedCount++ <= 0 ) {
                // The post-increment compares the old count, so with a fresh client the first
                // rejection sees 0 and goes on to the retry, and the second sees 1 and
                // disconnects.
                try {
                    final JSONObject jsonObject = new JSONObject(message);
                    new StringBuilder()
                        .append( "onAUnuthenticated()::" )
                        .append( jsonObject.getString("message") );

                    // The "message" field holds a numeric code. 400 ends the session, 401 and 406
                    // start a sign-in, and any other code leaves the socket open but
                    // unauthenticated.
                    switch ( jsonObject.getInt("message") ) {
                        case 400: {
                            if ( null != statusListener ) {
                                statusListener.onStatusChanged( -1 );
                            }
                            // Because disconnect reports its code as well, the status listener
                            // receives -1 twice on this path.
                            SocketClient.this.disconnect( -1 );
                            break;
                        }
                        case 401:
                        case 406: {
                            final AppSession session = AppSession.getInstance( context );
                            // The callback replaces any earlier one on the shared session. An
                            // empty error message reports -1 and then disconnects with 1, while
                            // any other text reconnects, which resends authentication with the
                            // credentials the sign-in left in the settings store.
                            session.callback = new AppSession.StringCallback() {
                                @Override
                                public void onError(String errorMessage) {
                                    if ( TextUtils.isEmpty( errorMessage ) ) {
                                        if ( null != statusListener ) {
                                            statusListener.onStatusChanged( -1 );
                                        }
                                        SocketClient.this.disconnect( 1 );
                                    } else {
                                        // connect() closes the refused socket first, so it does
                                        // not stay open beside the new one.
                                        SocketClient.this.connect( );
                                    }
                                }
                            };
                            // The sign-in posts the stored password and user id to users/signin,
                            // and the task runs on the thread pool executor rather than the
                            // socket's event thread.
                            final ServerRequest serverRequest = new ServerRequest();
                            serverRequest.password = SettingsStore.getPassword();
                            serverRequest.userAccountId = SettingsStore.getUserId();

                            final UploadRequest request = new UploadRequest();
                            request.callback = session;
                            request.user = serverRequest;
                            request.userId = SettingsStore.getUserId();
                            request.usePost = true;
                            request.endpoint = "users/signin";
                            request.context = session.context;
                            new ApiTask( request, session.context ).executeOnExecutor( AsyncTask.THREAD_POOL_EXECUTOR, new Void[0] );
                            break;
                        }
                        default:
                            break;
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            } else {
                // A second or later rejection for this instance disconnects with -1 without
                // looking at the code.
                SocketClient.this.disconnect( -1 );
            }
        }
    };
    private Emitter.Listener dataUsageResponseListener = new Emitter.Listener() {
        @Override
        public void call(Object... args) {
            new StringBuilder()
                .append( "onDataUsageResponseEnc()::" )
                .append( args[0] );

            // Without a registered listener the answer is dropped without being decrypted.
            if ( dataUsageListener != null ) {
                try {
                    // The server sends hex ciphertext, which is decrypted with the secret from the
                    // last authenticated event; any failure is printed and the answer is dropped.
                    final String clearJson = AesCrypto.decryptHex( args[0].toString(),
                            EcdhKeyExchange.getInstance().sharedSecret );
                    dataUsageListener.onDataUsage( clearJson );
                } catch ( final GeneralSecurityException e) {
                    e.printStackTrace();
                } catch ( final Exception exception) {
                    exception.printStackTrace();
                }
            }
        }
    };
    private Emitter.Listener userInfoResponseListener = new Emitter.Listener() {
        @Override
        public void call(Object... args) {
            new StringBuilder()
                .append( "onUserInfoResponseEnc()::" )
                .append( args[0] );

            if ( userInfoListener != null ) {
                try {
                    // Same handling as the data usage answer, but for client info replies, which
                    // go to the user info listener.
                    final String clearJson = AesCrypto.decryptHex( args[0].toString(),
                            EcdhKeyExchange.getInstance().sharedSecret );
                    userInfoListener.onUserInfo( clearJson );
                } catch ( final GeneralSecurityException e) {
                    e.printStackTrace();
                } catch ( final Exception exception) {
                    exception.printStackTrace();
                }
            }
        }
    };
    /**
     * Holds what each on() call returns; socket.io's on returns the socket itself, so every entry
     * is the same emitter.
     */
    private List<Emitter> listeners;
    public StatusListener statusListener;
    public DataUsageListener dataUsageListener;
    public UserInfoListener userInfoListener;

    private final String tag = getClass().getSimpleName();
    private final int maxAttempts = 1;
    /**
     * Starts at zero for each new instance and only grows, so a retry is offered once per client
     * until disconnect replaces the singleton.
     */
    private int unauthorizedCount;


    private SocketClient( Context ctx ) {
        this.context = ctx;
        this.listeners = new ArrayList<>();
    }

    /**
     * The context from the call that creates the instance is kept; contexts passed later are
     * ignored until disconnect clears the instance.
     */
    public static SocketClient getInstance(Context ctx) {
            if (instance == null) {
                synchronized (SocketClient.class) {
                    if (instance == null) {
                        instance = new SocketClient(ctx);
                    }
                }
            }
        return instance;
    }

    /**
     * Generates a new key pair and sends the authentication message with the
     * user id, the web token and the encoded public key.
     */
    static void sendAuthentication(SocketClient client) {
        // Nothing is emitted when the settings store yields no instance.
        if (SettingsStore.getInstance(client.context) != null) {
            final EcdhKeyExchange keyExchange = EcdhKeyExchange.getInstance();
            final KeyPair pair = keyExchange.keyPairGenerator.generateKeyPair();
            // The public key is the uncompressed EC point encoding, and the private key is the
            // scalar in BigInteger's big-endian two's-complement bytes.
            keyExchange.publicKey = ((ECPublicKey) pair.getPublic()).getQ().getEncoded(false);
            keyExchange.privateKey = ((ECPrivateKey) pair.getPrivate()).getD().toByteArray();
            final String userId = SettingsStore.getUserId();
            final String webToken = SettingsStore.getWebToken();
            final JSONObject authMessage = new JSONObject();
            try {
                authMessage.put("user_id", userId);
                authMessage.put("web_token", webToken);
                // Only the public key leaves the device, Base64-encoded; the private key stays in
                // the key exchange object for computeSharedSecret.
                authMessage.put("public_key", Base64Codec.encode(keyExchange.publicKey));
                client.socket.emit(client.authenticationEvent, authMessage.toString()).toString();
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Does nothing without a context. Each call builds a new socket from the server_web_socket
     * resource, so calling it again starts a fresh session and a fresh key exchange.
     */
    public final void connect() {
        if (context != null) {
            try {
                IO.Options options = new IO.Options();
                options.timeout = timeout;
                // A socket left open by an earlier connect is closed and its handles dropped.
                if (this.socket != null) {
                    // off() with no arguments removes every handler from the old socket, so its
                    // late events cannot reach this client.
                    this.socket.disconnect();
                    this.socket.off();
                    this.listeners.clear();
                }
                this.socket = IO.socket(context.getString(R.string.server_web_socket), options);
                // connect_error and connect_timeout both go to errorListener.
                this.listeners.add(socket.on("connect", connectListener));
                this.listeners.add(socket.on("disconnect", disconnectListener));
                this.listeners.add(socket.on("connect_error", errorListener));
                this.listeners.add(socket.on("connect_timeout", errorListener));
                this.listeners.add(socket.on(authenticatedEvent, authenticatedListener));
                this.listeners.add(socket.on(unauthorizedEvent, unauthorizedListener));
                this.listeners.add(socket.on(dataUsageEvent, dataUsageResponseListener));
                this.listeners.add(this.socket.on(clientInfoEvent, userInfoResponseListener));
            } catch ( final URISyntaxException exception) {
                exception.printStackTrace();
            }
            // Handlers are attached before connecting, so the connect event that starts
            // authentication cannot be missed.
            this.socket.connect();
        }
    }

    /**
     *
     * @param errorCode
     * @return
     */
    public final boolean disconnect( final int errorCode ) {
        boolean isDone = false;
        // Returns true only when a socket existed. The errorCode is passed unchanged to the status
        // listener, for example -1 after a rejection or 1 after a failed sign-in.
        if ( socket != null ) {
            socket.disconnect();
            if ( null != listeners && listeners.size() > 0 ) {
                // Every entry refers to the same socket, so off() on the first one removes all of
                // its handlers.
                listeners.get( 0 ).off();
                listeners.clear();
            }
            // The next getInstance builds a client without the listener fields set on this one, so
            // the listeners must register again; the status listener here is still called just
            // below.
            instance = null;
            socket = null;

            if (statusListener != null) {
                statusListener.onStatusChanged( errorCode );
            }
            isDone = true;
        }
        return isDone;
    }



    /**
     * @param message
     * @return
     */
    public final boolean sendDataUsage( final String message ) {
        boolean isSuccess = false;
        // Returns false without sending while unauthenticated; true means only that the emit was
        // issued, not that the server received it.
        if ( connected) {
            StringBuilder builder = new StringBuilder()
            .append(tag).append("sendDataUsage()");
            try {
                // Encrypted with the shared secret from the last authenticated event; any
                // exception is printed and false is returned.
                final String encData = AesCrypto.encrypt(
                        message, EcdhKeyExchange.getInstance().sharedSecret );
                socket.emit( dataUsageEvent, encData);
                isSuccess = true;
            } catch ( final GeneralSecurityException e) {
                e.printStackTrace();
            } catch ( final Exception exception) {
                exception.printStackTrace();
            }
        }
        return isSuccess;
    }

    /**
     * @param message
     * @return
     */
    public final boolean queryUserInfo( final String message ) {
        // Same rules as sendDataUsage, but sent on the client info event.
        boolean isSuccess = false;
        // Returns false while unauthenticated; the answer arrives later through
        // userInfoResponseListener.
        if ( connected) {
            StringBuilder builder = new StringBuilder()
                .append(tag).append("queryUserInfo()");
            try {
                final String encData = AesCrypto.encrypt(
                        message, EcdhKeyExchange.getInstance().sharedSecret );
                socket.emit( clientInfoEvent, encData);
                isSuccess = true;
            } catch ( final GeneralSecurityException e) {
                e.printStackTrace();
            } catch ( final Exception exception) {
                exception.printStackTrace();
            }
        }
        return isSuccess;
    }


    /**
     * There is one status listener per client, and setting it replaces the previous one.
     */
    public final void setStatusListener(final StatusListener listener) {
        this.statusListener = listener;
    }

    /**
     * Codes passed in this class are 0 on authentication, -1 on a rejection, and whatever code
     * disconnect receives.
     */
    public interface StatusListener {
        void onStatusChanged(final int errorCode);
    }

    public interface DataUsageListener {
        void onDataUsage(final String message);
    }

    public interface UserInfoListener {
        void onUserInfo(final String message );
    }

}
