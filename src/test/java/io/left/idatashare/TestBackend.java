package io.left.idatashare;

import android.content.Context;
import android.net.Uri;

import org.robolectric.RuntimeEnvironment;

import backend.BackendServer;

/**
 * Starts the backend replacement in-process on the ports of the app's own server_url and
 * server_web_socket resources.
 */
public final class TestBackend {

    private TestBackend() {
    }

    public static BackendServer start() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        return BackendServer.start(Uri.parse(context.getString(R.string.server_url)).getPort(),
                Uri.parse(context.getString(R.string.server_web_socket)).getPort());
    }
}
