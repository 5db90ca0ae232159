package io.left.idatashare.api;

import io.left.idatashare.app.model.AppEvent;
import io.left.idatashare.app.model.MessageEvent;
import io.left.idatashare.app.model.ServiceEvent;
import io.left.idatashare.app.service.AccountInfo;
import io.left.idatashare.model.SessionLimit;
import io.left.idatashare.model.UsageStats;

/**
 * Process-wide hub between the services and the screens. The services report event codes here
 * and the hub hands them to the current listener on the caller's thread; the listeners post to
 * their UI thread themselves.
 */
public final class ApiCallbacks {

    private static ApiCallbacks instance;

    /**
     * The consumer's limits as the sharer last reported them (dataLimit, dataUsed).
     */
    public static AppEvent appEvent;

    /**
     * Bytes the consumer used in the current session, added up from the 10000 events.
     */
    private static long sessionBytes;

    public ShareListener shareListener;
    public ShareEventListener shareEventListener;
    public SharingController sharingController;
    public SessionLimit sessionLimit;

    /**
     * The last service event handed on; connect() gives it again to a screen that comes back.
     */
    private ServiceEvent lastServiceEvent;

    public static synchronized ApiCallbacks getInstance() {
        if (instance == null) {
            instance = new ApiCallbacks();
        }
        return instance;
    }

    private ApiCallbacks() {
    }

    public static long getSessionBytes() {
        return sessionBytes;
    }

    /**
     * Starts a sharing session: the consumer figures are cleared and the sharing controller drops
     * the consumers of the last session (code 1005 to the listeners).
     */
    public static void reset() {
        appEvent = null;
        sessionBytes = 0;
        final ApiCallbacks callbacks = getInstance();
        if (callbacks.sharingController != null) {
            callbacks.sharingController.reset(1005);
        }
    }

    /**
     * Starts a consumer session: no bytes used yet and no limits known.
     */
    public void init() {
        sessionBytes = 0;
        appEvent = null;
        sessionLimit = null;
    }

    /**
     * Gives the last service event again to the listener, so a screen that resumes shows the
     * state the service is in.
     */
    public void connect() {
        final ServiceEvent event = lastServiceEvent;
        if (event != null && shareListener != null) {
            shareListener.onEvent(event);
        }
    }

    public void onEvent(int code) {
        onEvent(code, null);
    }

    /**
     * A service event: its text is the status or service name (10021) or the file path (10012).
     */
    public void onEvent(int code, String message) {
        final ServiceEvent event = new ServiceEvent();
        event.code = code;
        event.serviceName = message;
        event.filePath = message;
        lastServiceEvent = event;
        if (shareListener != null) {
            shareListener.onEvent(event);
        }
    }

    /**
     * Raised by a screen itself, handled like the service's own events.
     */
    public void dispatch(int code, String message) {
        onEvent(code, message);
    }

    /**
     * Called by the sharing controller once its users are cleared.
     */
    public void notifyReset(int code, String message) {
        onEvent(code, message);
    }

    /**
     * A consumer-side event: a MessageEvent carrying the code and its text (for 10000 the bytes
     * used since the last one, which are added to the session's bytes).
     */
    public void sendEvent(int code, String message) {
        if (code == 10000 && message != null) {
            sessionBytes += Long.parseLong(message);
        }
        final MessageEvent event = new MessageEvent();
        event.code = code;
        event.message = message;
        if (shareListener != null) {
            shareListener.onEvent(event);
        }
    }

    public interface ShareListener {
        void onEvent(AppEvent event);
    }

    public interface ShareEventListener {
        void onUserAdded(UsageStats usageStats);

        void onUserUpdated(UsageStats usageStats);
    }

    public interface SharingController {
        void reset(int code);

        void addUser(UsageStats usage);
    }

    /**
     * Answers of the backend calls: onResponse(web token or message, name), onRegistered(account),
     * onError(message).
     */
    public interface ChannelCallback {
        void onResponse(String value, String userName);

        void onRegistered(AccountInfo accountInfo);

        void onError(String message);
    }

    public interface SuccessListener {
        void onComplete(String message);
    }

    public interface DataShareIdListener {
        void onDataShareId(String id);
    }

    public interface DataUsageListener {
    }

    public interface ConsumersListener {
    }
}
