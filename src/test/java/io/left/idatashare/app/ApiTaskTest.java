/*
 * Drives ApiTask and HttpRequester against a local HTTP backend that is started fresh for each
 * test and stopped after it, and checks which ApiCallbacks method fires and with what values.
 * Requests go through call(), which fills an UploadRequest as the sign-in and registration callers
 * do, runs the task on the thread pool and then requires exactly one recorded callback. Results
 * come back through the main looper, so every wait here sleeps and then drains the Robolectric
 * main looper through idle() and await(). Two tests replace the backend with a bare HttpServer on
 * the same port to force one fixed status and body.
 */
package io.left.idatashare.app;

import android.content.Context;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

import backend.BackendServer;
import backend.BackendStore;
import io.left.idatashare.R;
import io.left.idatashare.TestBackend;
import io.left.idatashare.api.ApiCallbacks;
import io.left.idatashare.app.model.ServerRequest;
import io.left.idatashare.app.service.AccountInfo;
import io.left.idatashare.settings.SettingsStore;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** ApiTask against the backend replacement, with requests set up as the app's callers do. */
@RunWith(RobolectricTestRunner.class)
public class ApiTaskTest {

    private final Context context = RuntimeEnvironment.getApplication();
    /** Each callback call as {method, value, name}; onRegistered gives {method, webToken, password}. */
    private final List<String[]> calls = new ArrayList<>();
    /**
     * Turns each callback into a row of calls so that tests can compare its kind and values as
     * strings; onError rows have two entries, the others three.
     */
    private final ApiCallbacks.ChannelCallback callback = new ApiCallbacks.ChannelCallback() {
        @Override
        public void onResponse(String value, String userName) {
            calls.add(new String[]{"onResponse", value, userName});
        }

        @Override
        public void onRegistered(AccountInfo info) {
            calls.add(new String[]{"onRegistered", info.webToken, info.password});
        }

        @Override
        public void onError(String message) {
            calls.add(new String[]{"onError", message});
        }
    };
    private BackendServer server;

    @Before
    public void setUp() throws Exception {
        server = TestBackend.start();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void signInGivesTheNewWebTokenAndName() {
        // The account is registered straight in the store, so only the sign-in goes over HTTP; the
        // value handed back must be a token the store maps to uid-1.
        server.store.register("uid-1", "Ann", "secret", "google", null, null, null);
        String[] call = signIn("uid-1", "secret");
        assertEquals("onResponse", call[0]);
        assertEquals("uid-1", server.store.tokens.get(call[1]));
        assertEquals("Ann", call[2]);
    }

    @Test
    public void registrationAsSignInActivitySendsItGivesTheAccount() {
        ServerRequest user = new ServerRequest();
        user.name = "Bob";
        user.idToken = "id-token";
        user.userType = "google";
        user.userAccountId = "uid-2";
        user.registrationToken = "fcm";
        // These are the fields the sign-in screen fills for a new account; the asserts check that
        // each one reached the stored account unchanged and that onRegistered got the password the
        // backend stored for it.
        String[] call = call("users/registration", user);
        BackendStore.Account account = server.store.account("uid-2");
        assertEquals("onRegistered", call[0]);
        assertEquals("uid-2", server.store.tokens.get(call[1]));
        assertEquals(account.password, call[2]);
        assertEquals("Bob|google|id-token|fcm",
                account.name + "|" + account.userType + "|" + account.idToken + "|" + account.registrationToken);
    }

    @Test
    public void refusedTokenSignsInAgainAndReplaysTheRequestOnce() {
        server.store.register("uid-3", "Cy", "pw3", "google", null, null, null);
        // SettingsStore is set up with this context before its static editor and setters are used.
        SettingsStore.getInstance(context);
        SettingsStore.editor.putString("user_id", "uid-3").commit();
        SettingsStore.setPassword("pw3");
        // The backend does not know this token, so the loader's first request is refused and the
        // client has to sign in again with the stored id and password.
        SettingsStore.setWebToken("expired");
        new ConsumerListLoader(context).initialData();
        // The data usage id appears only after the replayed request succeeded; the extra second of
        // idling gives a second replay time to land, so a single data share shows the replay
        // happened once.
        await(() -> SettingsStore.getDataUsageId() != null);
        idle(1000);
        assertEquals("uid-3", server.store.tokens.get(SettingsStore.getWebToken()));
        assertEquals(1, server.store.dataShares.size());
        assertEquals("uid-3", server.store.dataShares.get(SettingsStore.getDataUsageId()));
    }

    @Test
    public void errorStatusesGiveTheirMessageToOnError() {
        server.store.register("uid-4", "Di", "pw4", "google", null, null, null);
        // A wrong password and a registration without a user id come back as the backend's message
        // text through onError; calls is cleared in between because call() requires exactly one
        // entry.
        assertEquals("onError|Wrong password", String.join("|", signIn("uid-4", "nope")));
        calls.clear();
        ServerRequest noId = new ServerRequest();
        noId.name = "Ed";
        assertEquals("onError|user_id is required", String.join("|", call("users/registration", noId)));
    }

    @Test
    public void signInRefusedAsUnauthorizedGivesTheErrorInsteadOfSigningInAgain() throws Exception {
        AtomicInteger requests = new AtomicInteger();
        // HTTP 200 with a body whose own status is 401 on the signin api; since every answer is
        // the same refusal, signing in again cannot succeed, so the message must reach onError
        // after exactly two requests.
        HttpServer http = answering(200, "{\"status\":\"401\",\"api\":\"signin\",\"message\":\"Unauthorized\"}", requests);
        try {
            assertEquals("onError|Unauthorized", String.join("|", signIn("uid-5", "pw5")));
            assertEquals(2, requests.get());
        } finally {
            http.stop(0);
        }
    }

    @Test
    public void failedRequestsGiveNoResultRatherThanTheQueryString() throws Exception {
        String url = context.getString(R.string.server_url) + "users/signin";
        Map<String, String> params = Collections.singletonMap("user_id", "uid-6");
        // With nothing listening the connection fails outright; in each of the three cases request
        // is expected to end in a NullPointerException rather than hand back a value.
        server.stop();
        assertThrows(NullPointerException.class, () -> HttpRequester.request(url, params, false));
        AtomicInteger requests = new AtomicInteger();
        HttpServer http = answering(503, "busy", requests);
        try {
            assertThrows(NullPointerException.class, () -> HttpRequester.request(url, params, false));
            // A 503 is retried, so one call counts maxRetries requests; the 401 phase reuses the
            // same counter but does not check it.
            assertEquals(HttpRequester.maxRetries, requests.get());
        } finally {
            http.stop(0);
        }
        http = answering(401, "denied", requests);
        try {
            assertThrows(NullPointerException.class, () -> HttpRequester.request(url, params, false));
        } finally {
            http.stop(0);
        }
    }

    /** Stops the backend replacement and answers every request on its port with one status and body. */
    private HttpServer answering(int status, String body, AtomicInteger requests) throws IOException {
        // The backend is stopped first because the new server binds the very port in server_url,
        // so the app's unchanged URL now reaches this handler.
        server.stop();
        HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1",
                Uri.parse(context.getString(R.string.server_url)).getPort()), 0);
        http.createContext("/", exchange -> {
            // Counts the request, then sends the status with the body's exact byte length before
            // writing it; closing the exchange ends the response.
            requests.incrementAndGet();
            byte[] bytes = body.getBytes("UTF-8");
            exchange.sendResponseHeaders(status, bytes.length);
            exchange.getResponseBody().write(bytes);
            exchange.close();
        });
        http.start();
        return http;
    }

    /** A sign-in as the app sends it: the account id and its password. */
    private String[] signIn(String userId, String password) {
        ServerRequest user = new ServerRequest();
        user.userAccountId = userId;
        user.password = password;
        return call("users/signin", user);
    }

    /**
     * Sends one POST on the thread pool, waits up to 20 s for the first callback, then 300 ms more
     * so that a stray second callback makes the size check fail.
     */
    private String[] call(String endpoint, ServerRequest user) {
        UploadRequest request = new UploadRequest();
        request.callback = callback;
        request.user = user;
        request.usePost = true;
        request.context = context;
        request.endpoint = endpoint;
        new ApiTask(request, context).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        await(() -> !calls.isEmpty());
        idle(300);
        assertEquals(1, calls.size());
        return calls.get(0);
    }

    /**
     * Up to 200 rounds of idle(100), about 20 s, then fails if the condition is still false.
     */
    static void await(BooleanSupplier done) {
        for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
            idle(100);
        }
        assertTrue(done.getAsBoolean());
    }

    /**
     * The sleep lets background threads make progress; idling the main looper afterwards runs
     * whatever they posted to it, such as AsyncTask results.
     */
    static void idle(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }
}
