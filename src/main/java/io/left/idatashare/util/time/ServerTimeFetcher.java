package io.left.idatashare.util.time;

import cz.msebera.android.httpclient.Header;
import cz.msebera.android.httpclient.HttpResponse;
import cz.msebera.android.httpclient.client.HttpClient;
import cz.msebera.android.httpclient.client.methods.HttpHead;
import cz.msebera.android.httpclient.client.utils.DateUtils;

import io.left.idatashare.R;
import io.left.idatashare.application.App;

import java.io.IOException;
import java.util.Date;

/**
 * Reads the backend's clock: the Date header of its answer at server_url.
 */
public final class ServerTimeFetcher {

    private final HttpClient client;

    public ServerTimeFetcher(HttpClient client) {
        this.client = client;
    }

    /**
     * @return the backend's time in epoch milliseconds
     * @throws IOException when the backend cannot be reached or sends no readable Date header
     */
    public long fetchTime() throws IOException {
        String url = App.getAppContext(null).getString(R.string.server_url);
        HttpResponse response = client.execute(new HttpHead(url));
        Header header = response.getFirstHeader("Date");
        Date date = header == null ? null : DateUtils.parseDate(header.getValue());
        if (date == null) {
            throw new IOException("No Date header from " + url);
        }
        return date.getTime();
    }
}
