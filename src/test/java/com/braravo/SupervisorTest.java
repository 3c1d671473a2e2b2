/*
 * Robolectric tests of the supervisor screens: the home buttons and logout, and
 * SupervisorInternActivity's session picker, region filter, intern rows, bottom sheet and
 * long-press menu. open signs in as the supervisor and waits for the progress bar to hide.
 * pickSession opens the session dialog, waits for its two entries and clicks one. openSession1
 * picks the first entry and waits for both interns. Taps and long presses are sent as raw
 * MotionEvents, so the list's own touch handling tells them apart. Results are checked through
 * started intents, toasts, dialogs and the records server keeps.
 */
package com.braravo;

import static android.Manifest.permission.CALL_PHONE;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.braravo.supervisor.SupervisorInternActivity;
import com.braravo.supervisor.SupervisorMainActivity;
import com.google.android.material.bottomsheet.BottomSheetDialog;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import stubs.PortalServer;

@Config(qualifiers = "h1200dp") // room for both rows
public class SupervisorTest extends AppTest {
    /**
     * Full names of the two interns as the rows show them, used to check both content and order.
     */
    private static final String AMA = "Ama Serwaa Owusu", YAW = "Yaw Boateng";

    private SupervisorInternActivity open() throws Exception {
        signIn(PortalServer.SUPERVISOR, "super123");
        SupervisorInternActivity a = Robolectric.buildActivity(SupervisorInternActivity.class).setup().get();
        View bar = a.findViewById(R.id.progressbar);
        waitUntil(() -> bar.getVisibility() == View.GONE);
        return a;
    }

    private void pickSession(Activity a, int i) throws Exception {
        a.findViewById(R.id.btnSelectSession).performClick();
        ListView list = ShadowDialog.getLatestDialog().findViewById(R.id.customList);
        // The dialog's list fills from a request, so the click waits until both sessions are
        // listed.
        waitUntil(() -> list.getCount() == 2);
        // performItemClick needs a view for the row, and building one from the adapter avoids
        // relying on the ListView having laid out its children.
        list.performItemClick(list.getAdapter().getView(i, null, list), i, i);
    }

    private SupervisorInternActivity openSession1() throws Exception {
        SupervisorInternActivity a = open();
        pickSession(a, 0);
        waitUntil(() -> rows(a, R.id.txtFullName).equals(Arrays.asList(AMA, YAW)));
        return a;
    }

    private static List<String> rows(Activity a, int id) {
        RecyclerView rv = a.findViewById(R.id.recyclerView);
        List<String> texts = new ArrayList<>();
        // Only children the RecyclerView has laid out are read, not every adapter item.
        for (int i = 0; i < rv.getChildCount(); i++) texts.add(text(rv.getChildAt(i), id));
        return texts;
    }

    private static String text(View v, int id) {
        return ((TextView) v.findViewById(id)).getText().toString();
    }

    private static void touch(Activity a, int row, int action, long down) {
        RecyclerView rv = a.findViewById(R.id.recyclerView);
        View child = rv.getChildAt(row);
        // The event lands 5 px inside the row's top-left corner so it hits that row. Reusing the
        // caller's down time ties the events into one gesture.
        rv.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), action, child.getX() + 5, child.getY() + 5, 0));
    }

    private static Dialog tap(Activity a, int row) {
        long down = SystemClock.uptimeMillis();
        touch(a, row, MotionEvent.ACTION_DOWN, down);
        // The up event follows at once, well inside the long-press delay, so the list handles it
        // as a tap and shows the bottom sheet.
        touch(a, row, MotionEvent.ACTION_UP, down);
        return ShadowDialog.getLatestDialog();
    }

    private static android.app.AlertDialog longPress(Activity a, int row) {
        long down = SystemClock.uptimeMillis();
        touch(a, row, MotionEvent.ACTION_DOWN, down);
        // Advancing the main looper one second past the down event lets the long-press timeout
        // fire. Ending with CANCEL rather than UP keeps the release from also counting as a tap.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        touch(a, row, MotionEvent.ACTION_CANCEL, down);
        // The long-press menu is cast to the framework AlertDialog, unlike the AppCompat dialogs
        // used elsewhere in these tests.
        return (android.app.AlertDialog) ShadowDialog.getLatestDialog();
    }

    private static void press(AlertDialog d, int which) {
        d.getButton(which).performClick();
        // Idling runs the work the button posts, such as the logout's start of LoginActivity.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static Intent next(Activity a) {
        return shadowOf(a).getNextStartedActivity();
    }

    @Test
    public void homeOpensInternsAndProfileAndLogoutClearsTheSession() throws Exception {
        signIn(PortalServer.SUPERVISOR, "super123");
        SupervisorMainActivity a = Robolectric.buildActivity(SupervisorMainActivity.class).setup().get();
        a.findViewById(R.id.btn_interns).performClick();
        assertEquals(SupervisorInternActivity.class.getName(), next(a).getComponent().getClassName());
        a.findViewById(R.id.btn_profile).performClick();
        assertEquals(UserProfileActivity.class.getName(), next(a).getComponent().getClassName());
        shadowOf(a).clickMenuItem(R.id.menu_logout);
        // Confirming the logout dialog must clear the logged-in flag and start LoginActivity.
        press((AlertDialog) ShadowDialog.getLatestDialog(), DialogInterface.BUTTON_POSITIVE);
        assertFalse(prefs.isUserLoggedIn());
        assertEquals(LoginActivity.class.getName(), next(a).getComponent().getClassName());
    }

    @Test
    public void nothingShowsUntilASessionIsPickedThenOnlyItsInterns() throws Exception {
        // Moving the second intern to session "2" splits the interns between the two entries:
        // index 1 then lists only Yaw and index 0 only Ama.
        server.user(PortalServer.INTERN2).sessionId = "2";
        SupervisorInternActivity a = open();
        TextView button = a.findViewById(R.id.btnSelectSession);
        // Before a session is picked, the adapter holds no items at all.
        assertEquals(0, ((RecyclerView) a.findViewById(R.id.recyclerView)).getAdapter().getItemCount());
        pickSession(a, 1);
        waitUntil(() -> rows(a, R.id.txtFullName).equals(Arrays.asList(YAW)));
        assertEquals("2024/2025", button.getText().toString());
        pickSession(a, 0);
        waitUntil(() -> rows(a, R.id.txtFullName).equals(Arrays.asList(AMA)));
        assertEquals("2023/2024", button.getText().toString());
    }

    @Test
    public void sessionListAnsweredWithAnErrorIsEmptied() throws Exception {
        SupervisorInternActivity a = openSession1();
        // Once the access tokens are expired, the next session-list request must end in the error
        // toast with the dialog list left empty.
        server.expireAccessTokens();
        a.findViewById(R.id.btnSelectSession).performClick();
        ListView list = ShadowDialog.getLatestDialog().findViewById(R.id.customList);
        waitUntil(() -> "Error occurred, try again!".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(0, list.getCount());
    }

    @Test
    public void regionFiltersTheListAndMessagesItsInterns() throws Exception {
        SupervisorInternActivity a = openSession1();
        View group = a.findViewById(R.id.btnMessageGroup);
        assertFalse(group.isShown());
        ((Spinner) a.findViewById(R.id.spinnerRegion)).setSelection(5);
        waitUntil(() -> rows(a, R.id.txtFullName).equals(Arrays.asList(AMA)));
        assertTrue(group.isShown());
        group.performClick();
        Dialog d = ShadowDialog.getLatestDialog();
        ((TextView) d.findViewById(R.id.txtEnterMessage)).setText("Lesson notes due Friday");
        d.findViewById(R.id.btnSendMessage).performClick();
        waitUntil(() -> !d.isShowing());
        // The group notice names the region as its receiver, with type "region" and the chosen
        // session's id "1".
        Map<String, Object> notice = server.notices().get(0);
        assertEquals("region", notice.get("type"));
        assertEquals("Bono-East", notice.get("receiver"));
        assertEquals("1", notice.get("sessionId"));
    }

    @Test
    public void rowTapOpensTheSheetThatMarksSupervised() throws Exception {
        SupervisorInternActivity a = openSession1();
        Dialog sheet = tap(a, 0);
        assertTrue(sheet instanceof BottomSheetDialog);
        View v = sheet.getWindow().getDecorView();
        assertEquals(AMA, text(v, R.id.txtFullName));
        assertEquals("Mark Ama as supervised", text(v, R.id.txtSupervisedStatus));
        sheet.findViewById(R.id.imgButtonSupervision).performClick();
        // After the server confirms, Ama's row label changes to "Supervised" and the sheet is
        // dismissed.
        waitUntil(() -> rows(a, R.id.supervisedStatus).equals(Arrays.asList("Supervised", "Not supervised")));
        assertTrue(server.isSupervised(PortalServer.INTERN));
        assertFalse(sheet.isShowing());
    }

    @Test
    public void longPressMenuMarksNotSupervisedAndOpensTheLocation() throws Exception {
        server.user(PortalServer.INTERN).supervised = true;
        server.schools.put(PortalServer.INTERN, Map.of("district", "Techiman", "town", "Tanoso",
                "school", "Tanoso SHS", "locationcoord", "7.5860,-1.9547"));
        SupervisorInternActivity a = openSession1();
        android.app.AlertDialog menu = longPress(a, 0);
        List<String> items = new ArrayList<>();
        for (int i = 0; i < menu.getListView().getCount(); i++) items.add(menu.getListView().getItemAtPosition(i).toString());
        // The menu lists the intern's name first, then the actions. The supervision item offers
        // "Not supervised" because Ama starts out supervised.
        assertEquals(Arrays.asList(AMA, "Mark As Not supervised", "Open location in Maps", "Call Intern"), items);
        shadowOf(menu).clickOnItem(2);
        Intent maps = next(a);
        assertEquals(Intent.ACTION_VIEW, maps.getAction());
        // The maps URL carries the stored locationcoord unchanged as its query.
        assertEquals("https://www.google.com/maps/search/?api=1&query=7.5860,-1.9547", maps.getDataString());
        shadowOf(longPress(a, 0)).clickOnItem(1);
        waitUntil(() -> rows(a, R.id.supervisedStatus).equals(Arrays.asList("Not supervised", "Not supervised")));
        assertFalse(server.isSupervised(PortalServer.INTERN));
        shadowOf(longPress(a, 1)).clickOnItem(2);
        assertEquals("location data not available", ShadowToast.getTextOfLatestToast());
        assertNull(next(a));
    }

    @Test
    public void sheetMessagesOneInternButRefusesEmptyText() throws Exception {
        SupervisorInternActivity a = openSession1();
        tap(a, 0).findViewById(R.id.imgButtonMessage).performClick();
        Dialog d = ShadowDialog.getLatestDialog();
        View send = d.findViewById(R.id.btnSendMessage);
        // An empty message is stopped with a toast, and nothing is posted to the server.
        send.performClick();
        assertEquals("Enter Message", ShadowToast.getTextOfLatestToast());
        assertTrue(server.notices().isEmpty());
        ((TextView) d.findViewById(R.id.txtEnterMessage)).setText("Well taught lesson");
        send.performClick();
        waitUntil(() -> !d.isShowing());
        Map<String, Object> notice = server.notices().get(0);
        assertEquals("intern", notice.get("type"));
        assertEquals(PortalServer.INTERN, notice.get("receiver"));
        assertEquals("Well taught lesson", notice.get("message"));
    }

    @Test
    public void callAsksPermissionThenDialsOrOffersBothNumbers() throws Exception {
        // Ama gets two numbers joined by a comma, and Yaw one number and the full name "Yaw",
        // which the rows and sheet then show.
        server.user(PortalServer.INTERN).phone = "0241234567,0501234567";
        server.user(PortalServer.INTERN2).phone = "+233551234567";
        server.user(PortalServer.INTERN2).fullName = "Yaw";
        SupervisorInternActivity a = open();
        pickSession(a, 0);
        waitUntil(() -> rows(a, R.id.txtFullName).equals(Arrays.asList(AMA, "Yaw")));
        Dialog sheet = tap(a, 1);
        assertEquals("Send message to Yaw", text(sheet.getWindow().getDecorView(), R.id.txtSendMessageName));
        View call = sheet.findViewById(R.id.imgButtonCall);
        call.performClick();
        // Without CALL_PHONE, the first click only requests the permission. Robolectric records
        // that request as a started REQUEST_PERMISSIONS intent, and no call intent follows it.
        assertEquals(CALL_PHONE, shadowOf(a).getLastRequestedPermission().requestedPermissions[0]);
        assertEquals("android.content.pm.action.REQUEST_PERMISSIONS", next(a).getAction());
        assertNull(next(a));
        shadowOf(a.getApplication()).grantPermissions(CALL_PHONE);
        call.performClick();
        // After the grant, a single number is dialled directly with ACTION_CALL.
        Intent dial = next(a);
        assertEquals(Intent.ACTION_CALL, dial.getAction());
        assertEquals("tel:+233551234567", dial.getDataString());
        tap(a, 0).findViewById(R.id.imgButtonCall).performClick();
        // With two numbers a chooser dialog appears: the positive button carries the first number,
        // and the neutral button dials the second.
        AlertDialog pick = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("0241234567", pick.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
        press(pick, DialogInterface.BUTTON_NEUTRAL);
        assertEquals("tel:0501234567", next(a).getDataString());
    }
}
