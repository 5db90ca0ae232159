package io.left.idatashare.util;

/**
 * Holds the screen that shows the sharing session. ServerService calls notifyChanged() when a
 * consumer is bound or its info arrives, and the screen shows the consumers again.
 */
public final class AppStateRegistry {

    private static AppStateRegistry instance;
    public AppStateListener listener;

    public static synchronized AppStateRegistry getInstance() {
        if (instance == null) {
            instance = new AppStateRegistry();
        }
        return instance;
    }

    /**
     * Called on the caller's thread; the listener posts to its UI thread itself.
     */
    public static void notifyChanged() {
        final AppStateListener listener = getInstance().listener;
        if (listener != null) {
            listener.onAppStateChanged();
        }
    }

    public interface AppStateListener {
        void onAppStateChanged();
    }
}
