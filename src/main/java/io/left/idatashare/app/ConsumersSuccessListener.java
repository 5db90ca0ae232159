/*
 * Bridges a successful data_usage reply to the loader's ConsumerListListener, handing back the
 * same consumer list the caller supplied when sending.
 */
package io.left.idatashare.app;

import io.left.idatashare.api.ApiCallbacks;

import java.util.ArrayList;

public final class ConsumersSuccessListener implements ApiCallbacks.SuccessListener {

    final ConsumerListLoader loader;

    final ArrayList consumers;

    public ConsumersSuccessListener(final ConsumerListLoader loader, final ArrayList consumers) {
        this.loader = loader;
        this.consumers = consumers;
    }

    @Override
    public final void onComplete(final String msg) {
        // Any message other than "success", or no listener on the loader at reply time, drops the
        // result.
        if ("success".equals(msg) && loader.listener != null) {
            loader.listener.onConsumersLoaded(consumers);
        }
    }

}
