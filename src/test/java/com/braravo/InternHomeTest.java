/*
 * Tests the intern home and the update screen against the stub portal, with the intern signed in
 * before each test. The tests cover the welcome text, the registration-period message, posting of
 * the push key, access-token refresh and its failure cases, and the menu's share, about and logout
 * items. They also cover the version check, which either shows an update dialog or sends the app
 * to UpdateActivity. Started screens are read from Robolectric's record of started activities.
 */
package com.braravo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.DatabaseUtils;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.braravo.config.Endpoints;
import com.braravo.data.DatabaseHelper;
import com.braravo.intern.InternMainActivity;

import java.util.ArrayList;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import stubs.PortalServer;

public class InternHomeTest extends AppTest {

    @Before
    public void signInIntern() throws Exception {
        signIn(PortalServer.INTERN, "intern123");
    }

    private static InternMainActivity home() {
        // Each call builds a fresh activity, so a second call runs onCreate's checks again with
        // whatever the first one stored.
        return Robolectric.buildActivity(InternMainActivity.class).setup().get();
    }

    private static UpdateActivity update() {
        return Robolectric.buildActivity(UpdateActivity.class).setup().get();
    }

    /**
     * Waits because some starts happen only inside a server callback on the main looper.
     * peekNextStartedActivity leaves the intent in place, while getNextStartedActivity removes it
     * so a later call sees the following start.
     */
    private static Intent next(Activity activity) throws Exception {
        ShadowActivity shadow = shadowOf(activity);
        waitUntil(() -> shadow.peekNextStartedActivity() != null);
        return shadow.getNextStartedActivity();
    }

    private static String screen(Intent intent) {
        return intent.getComponent().getClassName();
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void homeWelcomesShowsThePeriodAndPostsThePushKey() throws Exception {
        // The push key is stored before the home is built, so the home can read it and post it to
        // the server.
        prefs.setFcmToken("push-key-1");
        // The server sends 24-hour times, and the message shows them with a weekday, an
        // abbreviated month and AM/PM, so 17:00 appears as 05:00 PM.
        server.setRegistrationPeriod("2030-03-01 08:00:00", "2030-03-31 17:00:00");
        InternMainActivity activity = home();
        assertEquals("Hi, Ama Serwaa Owusu. Welcome to your internship portal.", text(activity, R.id.txtInternMainText));
        waitUntil(() -> text(activity, R.id.txtRegDurationMessage).contains("Starts on"));
        String period = text(activity, R.id.txtRegDurationMessage);
        assertTrue(period, period.contains("Starts on Fri 01 Mar, 08:00 AM"));
        assertTrue(period, period.contains("Ends on Sun 31 Mar, 05:00 PM"));
        waitUntil(() -> "push-key-1".equals(server.fcmKey(PortalServer.INTERN)));
    }

    @Test
    public void noPeriodSaysRegistrationHasNotStarted() throws Exception {
        server.clearRegistrationPeriod();
        InternMainActivity activity = home();
        waitUntil(() -> text(activity, R.id.txtRegDurationMessage).startsWith("Registration has not yet started"));
    }

    @Test
    public void expiredTokenIsRefreshed() throws Exception {
        String old = prefs.getToken();
        // With the access token expired, the first home's requests are refused and a refresh
        // stores a new token. The second home then shows that requests made with the new token go
        // through, since the push key reaches the server.
        server.expireAccessTokens();
        home();
        waitUntil(() -> !old.equals(prefs.getToken()));
        prefs.setFcmToken("push-key-2");
        home();
        waitUntil(() -> "push-key-2".equals(server.fcmKey(PortalServer.INTERN)));
    }

    @Test
    public void refreshThatFailsOtherwiseKeepsTheToken() throws Exception {
        // The URL is saved and restored in finally because Endpoints.refreshTokenUrl is a static
        // field, and later tests depend on its real value.
        String old = prefs.getToken(), url = Endpoints.refreshTokenUrl;
        server.expireAccessTokens();
        // Pointing the refresh at a different path makes it fail without the refresh token being
        // refused. The test waits for the UPDATED_TOKEN log entry and then expects the old token
        // to be kept.
        Endpoints.refreshTokenUrl = server.baseUrl() + "moved";
        try {
            home();
            waitUntil(() -> !ShadowLog.getLogsForTag("UPDATED_TOKEN").isEmpty());
        } finally {
            Endpoints.refreshTokenUrl = url;
        }
        assertEquals(old, prefs.getToken());
    }

    @Test
    public void refusedRefreshClearsTheSessionAndOpensLogin() throws Exception {
        // With both tokens expired the refresh is refused. The home opens login, clears the
        // signed-in flag and shows a toast.
        server.expireAccessTokens();
        server.expireRefreshTokens();
        InternMainActivity activity = home();
        assertEquals(LoginActivity.class.getName(), screen(next(activity)));
        assertFalse(prefs.isUserLoggedIn());
        assertEquals("Session expired. Login to continue", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void menuSharesTheAppAndOpensAbout() throws Exception {
        InternMainActivity activity = home();
        // Sharing goes through a chooser wrapping an ACTION_SEND intent, whose text contains both
        // download_text and app_link.
        shadowOf(activity).clickMenuItem(R.id.menu_share_app);
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        String shared = send.getStringExtra(Intent.EXTRA_TEXT);
        assertTrue(shared.contains(activity.getString(R.string.download_text)));
        assertTrue(shared.contains(activity.getString(R.string.app_link)));

        shadowOf(activity).clickMenuItem(R.id.menu_about);
        Intent about = shadowOf(activity).getNextStartedActivity();
        assertEquals(AboutActivity.class.getName(), screen(about));
        AboutActivity aboutScreen = Robolectric.buildActivity(AboutActivity.class, about).setup().get();
        ArrayList<View> found = new ArrayList<>();
        // The about screen is recognised by a visible view whose text contains "Braravo".
        aboutScreen.getWindow().getDecorView().findViewsWithText(found, "Braravo", View.FIND_VIEWS_WITH_TEXT);
        assertTrue(found.get(0).isShown());
    }

    @Test
    public void logoutClearsSessionAndCacheAndOpensLogin() throws Exception {
        DatabaseHelper cache = new DatabaseHelper(context);
        // A dummy cache row, so an empty table after logout proves that the clear ran.
        cache.saveData("url", "{}");
        InternMainActivity activity = home();
        shadowOf(activity).clickMenuItem(R.id.menu_logout);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertEquals(LoginActivity.class.getName(), screen(next(activity)));
        assertFalse(prefs.isUserLoggedIn());
        // coltek_datatb is the table DatabaseHelper's cache rows are counted in. Zero rows means
        // saveData's entry was removed.
        assertEquals(0, DatabaseUtils.queryNumEntries(cache.getReadableDatabase(), "coltek_datatb"));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void outdatedVersionShowsTheUpdateDialog() throws Exception {
        // An "outdated" status shows a dialog with the title "Update Available" and the server's
        // message, but does not set the expired flag.
        server.setVersionStatus("3.0.5", "outdated", "Version 3.1 fixes uploads.");
        home();
        waitUntil(() -> ShadowDialog.getLatestDialog() != null);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Update Available", ((TextView) dialog.findViewById(R.id.txtPromptMessageTitle)).getText().toString());
        assertEquals("Version 3.1 fixes uploads.", ((TextView) dialog.findViewById(R.id.txtPromptMessage)).getText().toString());
        assertFalse(prefs.isAppExpired());
    }

    @Test
    public void discontinuedVersionSendsTheHomeToTheUpdateScreenUntilCurrent() throws Exception {
        // The upper-case "DISCONTINUED" still sets the flag. The first home sets it when the
        // answer arrives, and the second home reads it at creation and leaves for UpdateActivity.
        server.setVersionStatus("3.0.5", "DISCONTINUED", "");
        home();
        waitUntil(prefs::isAppExpired);
        InternMainActivity expired = home();
        assertEquals(UpdateActivity.class.getName(), screen(shadowOf(expired).getNextStartedActivity()));
        assertTrue(expired.isFinishing());
        // Once the status is "current", the update screen's check returns to login, finishes the
        // update screen and clears the flag.
        server.setVersionStatus("3.0.5", "current", "");
        UpdateActivity update = update();
        assertEquals(LoginActivity.class.getName(), screen(next(update)));
        assertTrue(update.isFinishing());
        assertFalse(prefs.isAppExpired());
    }

    @Test
    public void unknownVersionIsNotExpiredAndTheUpdateButtonOpensTheStore() throws Exception {
        // Removing the version entry leaves the server no status for it. The check then treats the
        // app as not expired, resets the flag and opens login.
        prefs.setAppExpired(true);
        synchronized (server) {
            server.versions.remove("3.0.5");
        }
        UpdateActivity activity = update();
        assertEquals(LoginActivity.class.getName(), screen(next(activity)));
        assertFalse(prefs.isAppExpired());
        // The update button opens app_link with ACTION_VIEW.
        activity.findViewById(R.id.btnUpdateApp).performClick();
        Intent view = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals(activity.getString(R.string.app_link), view.getDataString());
    }
}
