/*
 * Robolectric tests of the notices list, the relative-time text, the push handler and the push key
 * upload. notice appends a row to server.notices while holding server's monitor. Its created_at is
 * set the given number of milliseconds before now, so a test can place a notice at a chosen age.
 * Screens are read back as "sender|time|message" strings through shown and row. push builds a
 * RemoteMessage from key/value pairs, hands it to a new FcmMessagingService and returns the first
 * notification in the NotificationManager shadow. Tests that load over the network wait on the
 * progress bar or on a row appearing.
 */
package com.braravo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.braravo.data.TimeFormatter;
import com.braravo.intern.InternMainActivity;
import com.braravo.messages.MessageDetails;
import com.braravo.messages.Notices;
import com.braravo.services.FcmMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.util.ReflectionHelpers;

import stubs.PortalServer;

public class MessagesTest extends AppTest {
    /**
     * Durations in milliseconds: MIN is 60000, HOUR is 3600000 and DAY is 86400000.
     */
    private static final long MIN = 60000, HOUR = 60 * MIN, DAY = 24 * HOUR;

    /**
     * SimpleDateFormat uses the test JVM's default time zone and locale here.
     */
    private static String fmt(String pattern, long time) {
        return new SimpleDateFormat(pattern).format(new Date(time));
    }

    private void notice(String message, long ago) {
        synchronized (server) {
            // The id is the list size plus one, so ids run 1, 2, 3 in the order notices are added.
            // Synchronizing on server is the same lock a test holds to keep requests unanswered.
            server.notices.add(PortalServer.obj("id", server.notices.size() + 1, "type", "intern",
                    "sender", PortalServer.SUPERVISOR, "full_name", "Kwame Mensah", "receiver", PortalServer.INTERN,
                    "message", message, "sessionId", "1",
                    "created_at", fmt("yyyy-MM-dd HH:mm:ss", System.currentTimeMillis() - ago)));
        }
    }

    private static String text(View v, int id) {
        return ((TextView) v.findViewById(id)).getText().toString();
    }

    /** Sender, time and message of a notice row or the message details screen. */
    private static String shown(View v) {
        // Joining the three fields with "|" lets one assertEquals check them together and show all
        // three on a failure.
        return text(v, R.id.txtNoticeFrom) + "|" + text(v, R.id.txtTime) + "|" + text(v, R.id.txtnoticeDetail);
    }

    private static String row(Notices a, int i) {
        RecyclerView list = a.findViewById(R.id.recyclerView);
        // Returns null until the RecyclerView has laid out more than i children, which lets
        // waitUntil poll for a row to appear.
        return list.getChildCount() > i ? shown(list.getChildAt(i)) : null;
    }

    private static void loaded(Notices a) throws Exception {
        // The progress bar switches to GONE when loading ends, and that is the signal these tests
        // wait on.
        waitUntil(() -> a.findViewById(R.id.progressBar).getVisibility() == View.GONE);
    }

    private Notices notices() {
        return Robolectric.buildActivity(Notices.class).setup().get();
    }

    private FcmMessagingService service() {
        return Robolectric.buildService(FcmMessagingService.class).create().get();
    }

    private Notification push(String... kv) {
        RemoteMessage.Builder b = new RemoteMessage.Builder("x");
        // kv must alternate keys and values, and each pair becomes a data entry of the message.
        for (int i = 0; i < kv.length; i += 2) b.addData(kv[i], kv[i + 1]);
        service().onMessageReceived(b.build());
        // Only the first posted notification is read, so each push test sends a single message.
        return shadowOf(context.getSystemService(NotificationManager.class)).getAllNotifications().get(0);
    }

    @Test
    public void internHomeOpensNoticesSentToTheIntern() throws Exception {
        signIn(PortalServer.INTERN, "intern123");
        // The notice is 5 minutes 30 seconds old, and the expected text is "5 minutes ago": the
        // half minute does not round up to 6.
        notice("Submit your lesson notes", 5 * MIN + 30000);
        InternMainActivity home = Robolectric.buildActivity(InternMainActivity.class).setup().get();
        home.findViewById(R.id.btn_notices).performClick();
        Intent opened = shadowOf(home).getNextStartedActivity();
        assertEquals(Notices.class.getName(), opened.getComponent().getClassName());
        // Building Notices from the captured intent passes on any extras the home screen put in
        // it.
        Notices a = Robolectric.buildActivity(Notices.class, opened).setup().get();
        waitUntil(() -> row(a, 0) != null);
        assertEquals("Kwame Mensah|5 minutes ago|Submit your lesson notes", row(a, 0));
    }

    @Test
    public void swipeToRefreshLoadsANoticePostedAfterOpening() throws Exception {
        signIn(PortalServer.INTERN, "intern123");
        // "First" is 1 hour 30 minutes old and "Second" is brand new. After the refresh, the newer
        // row is expected at index 0.
        notice("First", HOUR + 30 * MIN);
        Notices a = notices();
        loaded(a);
        notice("Second", 0);
        SwipeRefreshLayout swipe = a.findViewById(R.id.swipeRefresh);
        // The refresh listener is read from SwipeRefreshLayout's private mListener field and
        // called directly, so no swipe gesture has to be simulated.
        ReflectionHelpers.<SwipeRefreshLayout.OnRefreshListener>getField(swipe, "mListener").onRefresh();
        // isRefreshing is true right after the call and false once both rows have arrived, so the
        // indicator is cleared when the fetch completes.
        assertTrue(swipe.isRefreshing());
        waitUntil(() -> row(a, 1) != null);
        assertEquals("Kwame Mensah|just now|Second", row(a, 0));
        assertEquals("Kwame Mensah|an hour ago|First", row(a, 1));
        assertFalse(swipe.isRefreshing());
    }

    @Test
    public void reopenedNoticesShowTheCachedAnswerBeforeTheFetch() throws Exception {
        signIn(PortalServer.INTERN, "intern123");
        notice("Cached", 3 * HOUR + 30 * MIN);
        Notices a = notices();
        loaded(a);
        // Holding the stand-in's lock keeps the new fetch unanswered.
        synchronized (server) {
            // With the server's notices cleared, the "Cached" row can only come from an answer
            // stored by the first Notices instance. It must already be on screen before the fetch
            // is answered.
            server.notices.clear();
            a = notices();
            assertEquals("Kwame Mensah|3 hours ago|Cached", row(a, 0));
        }
        // Once the lock is released, the held fetch is answered and the second activity's progress
        // bar hides.
        loaded(a);
    }

    @Test
    public void timeAgoRanges() {
        long now = System.currentTimeMillis();
        // Each pair is an age in milliseconds and the expected text. Most ages sit half a unit
        // past a whole count, for example 12 min 30 s gives "12 minutes ago" and 1.5 days gives
        // "Yesterday at ". That keeps the result away from the edge of each range.
        String[][] cases = {
                {"30000", "just now"}, {"90000", "a minute ago"}, {"" + (12 * MIN + 30000), "12 minutes ago"},
                {"" + (HOUR + 30 * MIN), "an hour ago"}, {"" + (5 * HOUR + 30 * MIN), "5 hours ago"},
                {"" + (DAY + 12 * HOUR), "Yesterday at "}, {"" + (3 * DAY + 12 * HOUR), "3 days ago at "},
                {"" + (10 * DAY), fmt("dd.MM.yy", now - 10 * DAY) + " at "}};
        for (String[] c : cases) {
            long t = now - Long.parseLong(c[0]);
            // Texts ending in " at " are completed with the clock time of that moment in hh:mm a
            // form. For the 10-day case, the date in dd.MM.yy comes first.
            String at = c[1].endsWith(" at ") ? fmt("hh:mm a", t) : "";
            assertEquals(c[1] + at, TimeFormatter.timeAgo(t, context));
        }
    }

    @Test
    public void generalPushOpensMessageDetails() {
        Notification n = push("notif_type", "general", "type", "intern", "date_created", "2024-05-02 10:15:00",
                "message", "Visit on Friday", "sender", PortalServer.SUPERVISOR, "full_name", "Kwame Mensah",
                "receiver", PortalServer.INTERN);
        assertEquals("Kwame Mensah", shadowOf(n).getContentTitle().toString());
        assertEquals("Visit on Friday", shadowOf(n).getContentText().toString());
        // getSavedIntent recovers the Intent wrapped in the notification's PendingIntent, so the
        // tap target can be checked without sending it.
        Intent saved = shadowOf(n.contentIntent).getSavedIntent();
        assertEquals(MessageDetails.class.getName(), saved.getComponent().getClassName());
        assertEquals(PortalServer.INTERN, saved.getStringExtra("receiver"));
        MessageDetails details = Robolectric.buildActivity(MessageDetails.class, saved).setup().get();
        // MessageDetails shows date_created exactly as the push sent it, not as a relative time.
        assertEquals("Kwame Mensah|2024-05-02 10:15:00|Visit on Friday", shown(details.getWindow().getDecorView()));
    }

    @Test
    public void updatePushOpensTheAppLink() {
        // An update push supplies its title and text in messageTitle and messageDetail, and
        // tapping it opens the app_link string as an ACTION_VIEW intent.
        Notification n = push("notif_type", "update", "messageTitle", "Update available", "messageDetail", "Get 3.0.6");
        assertEquals("Update available", shadowOf(n).getContentTitle().toString());
        assertEquals("Get 3.0.6", shadowOf(n).getContentText().toString());
        Intent saved = shadowOf(n.contentIntent).getSavedIntent();
        assertEquals(Intent.ACTION_VIEW, saved.getAction());
        assertEquals(context.getString(R.string.app_link), saved.getDataString());
    }

    @Test
    public void pushOfAnotherTypeOpensTheApp() {
        // A "reminder" push, which is neither general nor update, opens LoginActivity.
        Notification n = push("notif_type", "reminder");
        assertEquals(LoginActivity.class.getName(), shadowOf(n.contentIntent).getSavedIntent().getComponent().getClassName());
    }

    @Test
    public void newPushKeyIsPostedByTheInternHome() throws Exception {
        signIn(PortalServer.INTERN, "intern123");
        // The token arrives before any home screen exists. The test then builds InternMainActivity
        // and waits until server.fcmKey reports "k" for the intern.
        service().onNewToken("k");
        Robolectric.buildActivity(InternMainActivity.class).setup();
        waitUntil(() -> "k".equals(server.fcmKey(PortalServer.INTERN)));
    }
}
