package io.left.idatashare.app.service;

import android.content.Context;

import io.left.idatashare.app.service.socket.SocketClient;
import io.left.idatashare.model.UsageStats;
import io.left.idatashare.net.message.MessageBuilder;
import io.left.idatashare.net.message.MessageParser;

/**
 * Passes decrypted client info from SocketClient on to the listener.
 */
public final class ResponseRelay implements SocketClient.UserInfoListener {

    public ModelListener listener;
    public Context context;

    public ResponseRelay(Context context) {
        this.context = context;
        // This replaces any earlier user info listener on the singleton.
        SocketClient.getInstance( this.context ).userInfoListener = this;
    }

    /**
     * Called when the user Info is received from the server
     * @param message
     */
    @Override
    public final void onUserInfo(String message) {

        // The listener gets the parser's result without a null check.
        UsageStats usageStats = MessageParser.parseDataUsage(message);
        if (listener != null) {
            listener.onModel( usageStats );
        }
    }

    /**
     * Asks the server for a consumer's limits; the answer comes back through onUserInfo.
     */
    public final void queryUserInfo(String userId) {
        SocketClient.getInstance(context).queryUserInfo(MessageBuilder.buildUserIdMessage(userId));
    }

    public final void setListener(ModelListener listener) {
        this.listener = listener;
    }

    public interface ModelListener {
        void onModel( UsageStats stats );
    }

}
