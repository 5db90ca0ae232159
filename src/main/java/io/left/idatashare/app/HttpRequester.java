/*
 * Sends one form-encoded request and returns the body of an HTTP 200 reply, retrying on some error
 * codes. A single static lock serializes every call across threads. With usePost, parameters go in
 * a POST body with 50-second timeouts; otherwise they are appended to a GET URL with 10-second
 * timeouts. Codes 500, 503, 504 and 404 are retried up to maxRetries attempts in all, and any
 * other code or exception ends the loop. Every failure surfaces as a thrown NullPointerException.
 */
package io.left.idatashare.app;

import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Arrays;
import java.util.Collection;
import java.util.Iterator;
import java.util.Map;

public final class HttpRequester {

    /**
     * Counts total attempts, not extra ones: with 3, a server answering 503 each time is contacted
     * three times before the call fails.
     */
    public static int maxRetries = 3;

    /**
     * Held for the whole call including retries, so concurrent ApiTasks on the thread pool wait
     * for each other.
     */
    private static final Object LOCK = new Object();

    /**
     * Line breaks are dropped, so "a\nb" becomes "ab"; bytes are decoded with the platform default
     * charset.
     */
    private static String readStream(InputStream inputStream) throws IOException {
        final StringBuilder sb = new StringBuilder();
        final BufferedReader in = new BufferedReader(new InputStreamReader(inputStream));
        String line;
        while ((line = in.readLine()) != null) {
            sb.append(line);
        }
        return sb.toString();
    }

    public static String request(final String serverUrl, final Map<String, String> params, boolean usePost) {
        if (serverUrl == null || serverUrl.isEmpty()) {
            throw new IllegalArgumentException();
        }

        int retry = 0;

        String result = null;
        String content = null;
        String url;
        HttpURLConnection urlConnection = null;
        // 404 is included, so a missing endpoint is tried maxRetries times before failing.
        final Integer[] retryConditions = new Integer[]{HttpURLConnection.HTTP_INTERNAL_ERROR,
                HttpURLConnection.HTTP_UNAVAILABLE, HttpURLConnection.HTTP_GATEWAY_TIMEOUT,
                HttpURLConnection.HTTP_NOT_FOUND};
        final Collection<Integer> codes = Arrays.asList(retryConditions);

        synchronized (LOCK) {
            try {
                while (true) {
                    if (retry >= maxRetries) {
                        // Out of retries: no result, so the caller gets the error.
                        break;
                    }
                    try {

                        boolean withParam = false;
                        if (params != null && !params.isEmpty()) {
                            withParam = true;
                        }

                        if (withParam) {
                            // Rebuilt on each attempt, after the retry path has cleared it.
                            content = buildQuery(params);
                            if (content == null) {
                                throw new NullPointerException();
                            }
                        }

                        // With usePost but no parameters this branch still sends a GET, though
                        // with the longer timeouts.
                        if (usePost) {
                            url = serverUrl;
                            urlConnection = (HttpURLConnection) new URL(url).openConnection();
                            urlConnection.setReadTimeout(50 * 1000 /* milliseconds */);
                            urlConnection.setConnectTimeout(50 * 1000 /* milliseconds */);
                            if (withParam) {
                                urlConnection.setDoInput(true);
                            }
                            if (withParam) {
                                urlConnection.setDoOutput(true);
                            }

                            if (withParam) {
                                urlConnection.setRequestMethod("POST");
                            } else {
                                urlConnection.setRequestMethod("GET");
                            }
                            if (withParam) {
                                urlConnection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                            }
                            if (withParam) {
                                // URLEncoder output is ASCII, so the byte count equals the
                                // characters PrintWriter writes and the fixed length matches the
                                // body.
                                urlConnection.setFixedLengthStreamingMode(content.getBytes().length);
                            }
                            if (withParam) {
                                urlConnection.setUseCaches(false);
                                final PrintWriter out = new PrintWriter(urlConnection.getOutputStream());
                                out.print(content);
                                out.flush();
                                out.close();
                            }

                            // Sends the request and blocks until the status line arrives or a
                            // timeout throws.
                            final int responseCode = urlConnection.getResponseCode();

                            Log.e("Server", "ResCode: " + responseCode + ", " + "Server Url:" + serverUrl + ",  Times:" + retry);
                            if (responseCode == HttpURLConnection.HTTP_OK) {

                                result = readStream(urlConnection.getInputStream());

                                break;
                            }

                            // Handle response codes from which the server suggest to retry.
                            if (codes.contains(responseCode)) {
                                content = null;
                                urlConnection.disconnect();
                                retry++;
                                continue;
                            } else {
                                break;
                            }
                        } else {
                            // E.g. {user_id=7} gives serverUrl + "?user_id=7".
                            url = withParam ? serverUrl + "?" + content : serverUrl;
                            urlConnection = (HttpURLConnection) new URL(url).openConnection();
                            urlConnection.setRequestMethod("GET");
                            urlConnection.setReadTimeout(10 * 1000 /* milliseconds */);
                            urlConnection.setConnectTimeout(10 * 1000 /* milliseconds */);

                            final int responseCode = urlConnection.getResponseCode();
                            if (responseCode == HttpURLConnection.HTTP_OK) {

                                result = readStream(urlConnection.getInputStream());

                                break;
                            }

                            if (codes.contains(responseCode)) {
                                urlConnection.disconnect();
                                retry++;
                                continue;
                            } else {
                                break;
                            }
                        }

                    } catch (final Exception e) {

                        e.printStackTrace();
                        // Exceptions such as timeouts are not retried: the loop ends with result
                        // still null.
                        break;

                    }
                }
            } finally {
                // Closes the last connection however the loop ended; retried connections were
                // already disconnected.
                if (urlConnection != null) {
                    urlConnection.disconnect();
                }
            }
        }
        if (result != null) {
            return result;
        }
        // ApiTask.doRequest catches this and turns it into a null result.
        throw new NullPointerException();
    }

    /**
     * Joins pairs with "&" in HashMap iteration order, e.g. name "a b" and x "1&2" give
     * "name=a+b&x=1%262" in some order. A null value would throw; ApiTask.putParam never stores
     * one.
     */
    private static String buildQuery(final Map<String, String> params) throws UnsupportedEncodingException {
        final StringBuilder result = new StringBuilder();
        boolean first = true;

        if (params != null) {
            final Iterator<String> iterator = params.keySet().iterator();
            String key;
            while (iterator.hasNext()) {
                key = iterator.next();
                if (!first) {
                    result.append("&");
                }
                result.append(URLEncoder.encode(key, "UTF-8"));
                result.append("=");
                result.append(URLEncoder.encode(params.get(key), "UTF-8"));
                first = false;
            }
        }
        return result.toString();
    }
}
