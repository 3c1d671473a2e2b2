/*
 * Base for the Robolectric tests. Before each test it starts a newly seeded stub portal server and
 * points the portal.url system property at it. After each test it clears Firebase instances, so
 * the next test's application start begins without them. waitUntil pumps the main looper while
 * polling a condition. signIn logs in over HTTP and fills UserPrefs the way a login would.
 * Subclasses share the server and prefs fields.
 */
package com.braravo;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import com.braravo.data.UserPrefs;
import com.google.firebase.FirebaseApp;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.PortalServer;

/** Runs each test against a freshly seeded portal stand-in, which the app reaches by portal.url. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
    /**
     * Static so the next test's setup can stop the previous server before it starts a new one.
     */
    protected static PortalServer server;
    /**
     * Starts at 0, the int default. Each later start asks for the port the previous server used.
     */
    private static int port;

    protected final Context context = RuntimeEnvironment.getApplication();
    protected final UserPrefs prefs = new UserPrefs(context);

    @Before
    public void startPortal() throws Exception {
        // Stopping first frees the port that the next start call asks for again.
        if (server != null) server.stop();
        server = PortalServer.start(port);
        port = server.port();
        // Set before any activity in the test is built, so code that reads portal.url sees this
        // server's address.
        System.setProperty("portal.url", server.baseUrl());
    }

    @After
    public void clearFirebase() {
        FirebaseApp.clearInstancesForTest();
    }

    /** Idles the main looper, where Ion delivers its callbacks, until the condition holds. */
    protected static void waitUntil(BooleanSupplier condition) throws InterruptedException {
        // A 30-second cap, so a condition that never holds fails the test instead of hanging it.
        long end = System.currentTimeMillis() + 30000;
        while (true) {
            // Idling runs every callback already posted to the main looper, so the condition sees
            // their effects.
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) return;
            if (System.currentTimeMillis() > end) fail("timed out");
            // The short sleep gives background network threads time to post results between polls.
            Thread.sleep(20);
        }
    }

    /** Stores a signed-in session as a login would, with tokens the portal issued. */
    protected void signIn(String username, String password) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(server.baseUrl() + "resources/login").openConnection();
        c.setDoOutput(true);
        try (OutputStream out = c.getOutputStream()) {
            // Sent as a form body without URL encoding, so the values must not contain & or =.
            out.write(("username=" + username + "&password=" + password).getBytes(StandardCharsets.UTF_8));
        }
        // Reading the response completes the request, which makes the X-token and refresh-token
        // headers available below.
        c.getInputStream().close();
        PortalServer.User user = server.user(username);
        prefs.setToken(c.getHeaderField("X-token"));
        prefs.setRefreshToken(c.getHeaderField("refresh-token"));
        prefs.setUsername(username);
        prefs.setFullname(user.fullName);
        // The role is wrapped as a one-element JSON array of objects with a role key.
        prefs.setRole("[{\"role\":" + user.role + "}]");
        prefs.setUserLoggedIn(true);
    }
}
