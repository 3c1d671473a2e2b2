/*
 * Tests the intern's registration details tabs and the profile screen against the stub portal. The
 * details tests seed the server's school, mentor and headmaster maps for the intern, build
 * RegistrationDetails, and wait for the fragments' text views to show those values. One details
 * test also seeds the local cache to check that cached data appears before the server answer.
 * Another swaps the server for a silent socket to check that rotating during a pending load does
 * not crash. The profile tests type into fields and click buttons, then check toasts, field
 * errors, button labels, the server's stored user and UserPrefs.
 */
package com.braravo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.viewpager.widget.ViewPager;

import com.braravo.config.Endpoints;
import com.braravo.data.DatabaseHelper;
import com.braravo.intern.RegistrationDetails;
import com.braravo.intern.registrationdetails.HeadmasterDetailsFragment;
import com.braravo.intern.registrationdetails.MentorDetailsFragment;
import com.braravo.intern.registrationdetails.SchoolDetailsFragment;
import com.google.android.material.textfield.TextInputLayout;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.LinkedHashMap;
import java.util.Map;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import stubs.PortalServer;

public class DetailsAndProfileTest extends AppTest {

    /**
     * Builds an insertion-ordered map from alternating keys and values, so row("a", "1", "b", "2")
     * gives {a=1, b=2}. An odd number of arguments throws ArrayIndexOutOfBoundsException on the
     * last key.
     */
    private static Map<String, String> row(String... kv) {
        Map<String, String> m = new LinkedHashMap<>();
        for (int i = 0; i < kv.length; i += 2) m.put(kv[i], kv[i + 1]);
        return m;
    }

    private void storeSchool() {
        // Writes to the server's maps while holding the server's monitor, the same lock the tests
        // use for their other reads and writes of server state.
        synchronized (server) {
            // "locationcoord" holds the four-letter text "null", not a Java null, matching the
            // cached JSON used further down.
            server.schools.put(PortalServer.INTERN, row("phone", "0241234567", "region", "Bono East", "district", "Techiman",
                    "town", "Techiman", "school", "Techiman SHS", "locationcoord", "null"));
        }
    }

    /**
     * Returns the text of a view inside the first attached fragment of the given class. It returns
     * null when no such fragment is attached yet, as with a ViewPager page not yet created, so
     * waitUntil conditions that call equals on a literal simply stay false.
     */
    private static String text(FragmentActivity a, Class<?> page, int id) {
        for (Fragment f : a.getSupportFragmentManager().getFragments()) {
            if (page.isInstance(f)) return ((TextView) f.getView().findViewById(id)).getText().toString();
        }
        return null;
    }

    private RegistrationDetails details() {
        // setup() takes the activity through create, start and resume, so its fragments are
        // attached and their loads have begun.
        return Robolectric.buildActivity(RegistrationDetails.class).setup().get();
    }

    @Test
    public void detailsTabsShowWhatTheServerHolds() throws Exception {
        storeSchool();
        synchronized (server) {
            server.mentors.put(PortalServer.INTERN, row("full_name", "Kofi Asare", "address", "Box 12", "phone", "0244000111",
                    "qualification", "B.Ed", "mentor_status", "Active", "bank_name", "GCB", "bank_branch", "Techiman",
                    "bank_acc_number", "1234"));
            server.headmasters.put(PortalServer.INTERN, row("full_name", "Esi Mensah", "address", "Box 3", "phone", "0244000222",
                    "qualification", "M.Ed", "bank_name", "ADB", "bank_branch", "Sunyani", "bank_acc_number", "5678",
                    "head_status", "Approved"));
        }
        // Signing in comes after seeding so the server holds the rows when the tabs first ask.
        signIn(PortalServer.INTERN, "intern123");
        RegistrationDetails a = details();
        // Waits for both the school tab and the mentor tab, since each fills from its own server
        // answer. "Kwame Mensah" and "Ama Serwaa Owusu" are names from the stub's seeded users,
        // not from the rows above.
        waitUntil(() -> "Kwame Mensah".equals(text(a, SchoolDetailsFragment.class, R.id.txtSupervisor))
                && "Active".equals(text(a, MentorDetailsFragment.class, R.id.txtMentorStatus)));
        assertEquals("Techiman SHS", text(a, SchoolDetailsFragment.class, R.id.txtSchool));
        assertEquals("Techiman", text(a, SchoolDetailsFragment.class, R.id.txtDistrict));
        assertEquals("Ama Serwaa Owusu", text(a, SchoolDetailsFragment.class, R.id.txtFullName));
        assertEquals("Kofi Asare", text(a, MentorDetailsFragment.class, R.id.txtMentorName));
        ((ViewPager) a.findViewById(R.id.viewPager)).setCurrentItem(2);
        waitUntil(() -> "Approved".equals(text(a, HeadmasterDetailsFragment.class, R.id.txtHeadmasterStatus)));
        assertEquals("Esi Mensah", text(a, HeadmasterDetailsFragment.class, R.id.txtHeadmasterName));
        assertEquals("5678", text(a, HeadmasterDetailsFragment.class, R.id.txtAccNumber));
    }

    @Test
    public void cachedSchoolShowsFirstThenServerAnswerWithNoSupervisor() throws Exception {
        storeSchool();
        // With no supervisor on the intern, the server answer lacks a supervisor name, and the tab
        // shows "Not yet assigned".
        server.user(PortalServer.INTERN).supervisor = null;
        signIn(PortalServer.INTERN, "intern123");
        // Caches an older answer under Endpoints.supervisorUrl, the key the school tab's data is
        // read from, in the JSON shape the server sends.
        new DatabaseHelper(context).saveData(Endpoints.supervisorUrl, "{\"error\":false,\"data\":{\"region\":\"Ashanti\","
                + "\"district\":\"Ejisu\",\"school\":\"Old School\",\"town\":\"Ejisu\",\"phone\":\"0200000000\","
                + "\"locationcoord\":\"null\",\"supervisor_name\":\"Old Supervisor\"}}");
        RegistrationDetails a;
        // The activity is built and checked inside the server's lock, before any waitUntil idles
        // the looper. So these two values can only have come from the cache.
        synchronized (server) {
            a = details();
            assertEquals("Old School", text(a, SchoolDetailsFragment.class, R.id.txtSchool));
            assertEquals("Old Supervisor", text(a, SchoolDetailsFragment.class, R.id.txtSupervisor));
        }
        // Once the looper is pumped, the server's answer replaces every cached value, including
        // the supervisor, which becomes the unassigned text.
        waitUntil(() -> "Techiman SHS".equals(text(a, SchoolDetailsFragment.class, R.id.txtSchool)));
        assertEquals("Not yet assigned", text(a, SchoolDetailsFragment.class, R.id.txtSupervisor));
        assertEquals("Bono East", text(a, SchoolDetailsFragment.class, R.id.txtRegion));
    }

    @Test
    public void turningTheScreenWhileDetailsLoadOfflineKeepsTheApp() throws Exception {
        signIn(PortalServer.INTERN, "intern123");
        // The port is saved so a silent socket can take the stopped server's place at the same
        // address.
        int port = server.port();
        server.stop();
        // Connections wait unanswered until the socket closes, which resets them.
        try (ServerSocket silent = new ServerSocket(port, 50, InetAddress.getByName("127.0.0.1"))) {
            // Loading starts against a socket that accepts connections into its backlog but never
            // replies, so the requests stay pending.
            ActivityController<RegistrationDetails> c = Robolectric.buildActivity(RegistrationDetails.class).setup();
            ((ViewPager) c.get().findViewById(R.id.viewPager)).setCurrentItem(2);
            // recreate destroys and rebuilds the activity while requests are pending, as a screen
            // rotation does.
            c.recreate();
        }
        // After try-with-resources closes the socket, the connections are reset. The looper is
        // then pumped for one more second so the failure callbacks run, and the test passes if
        // none of them throws.
        long end = System.currentTimeMillis() + 1000;
        waitUntil(() -> System.currentTimeMillis() > end);
    }

    private UserProfileActivity profile() {
        return Robolectric.buildActivity(UserProfileActivity.class).setup().get();
    }

    /**
     * Sets the text directly, without key events, which is enough for the screen to read it on the
     * next click.
     */
    private static void type(UserProfileActivity a, int id, String s) {
        ((TextView) a.findViewById(id)).setText(s);
    }

    private static String label(UserProfileActivity a, int id) {
        return ((Button) a.findViewById(id)).getText().toString();
    }

    private static CharSequence error(UserProfileActivity a, int id) {
        // The error lives on the TextInputLayout wrapper, not on the edit field inside it. It is
        // null when no error is set.
        return ((TextInputLayout) a.findViewById(id)).getError();
    }

    private static void awaitToast(String text) throws InterruptedException {
        // Only the most recent toast counts, so an earlier toast with the same text from a
        // previous step could satisfy the wait at once.
        waitUntil(() -> text.equals(ShadowToast.getTextOfLatestToast()));
    }

    /**
     * The password form must already be open, which the callers arrange by clicking
     * btnUpdatePassword first.
     */
    private static void changePassword(UserProfileActivity a, String old, String pass, String confirm) {
        type(a, R.id.edtOldPassword, old);
        type(a, R.id.edtNewPassword, pass);
        type(a, R.id.edtConfirmPassword, confirm);
        a.findViewById(R.id.btnChangePassword).performClick();
    }

    @Test
    public void internUpdatesEmailInTwoSteps() throws Exception {
        signIn(PortalServer.INTERN, "intern123");
        UserProfileActivity a = profile();
        assertEquals(PortalServer.INTERN, ((TextView) a.findViewById(R.id.edtIndexNumber)).getText().toString());
        assertFalse(a.findViewById(R.id.edtEmail).isEnabled());
        a.findViewById(R.id.btnUpdateProfile).performClick();
        assertEquals(a.getString(R.string.submit_update), label(a, R.id.btnUpdateProfile));
        assertTrue(a.findViewById(R.id.edtEmail).isEnabled());
        assertFalse(a.findViewById(R.id.edtFullName).isEnabled());
        type(a, R.id.edtEmail, "ama.new@portal.com");
        a.findViewById(R.id.btnUpdateProfile).performClick();
        // Success updates the server's email, leaves the intern's full name unchanged, stores the
        // new email in UserPrefs, and relabels the button back to update_profile.
        awaitToast("Profile updated successfully");
        assertEquals("ama.new@portal.com", server.user(PortalServer.INTERN).email);
        assertEquals("Ama Serwaa Owusu", server.user(PortalServer.INTERN).fullName);
        assertEquals("ama.new@portal.com", prefs.getEmail());
        assertEquals(a.getString(R.string.update_profile), label(a, R.id.btnUpdateProfile));
    }

    @Test
    public void internTogglesPasswordFormAndChangesPassword() throws Exception {
        signIn(PortalServer.INTERN, "intern123");
        UserProfileActivity a = profile();
        View old = a.findViewById(R.id.layout_old_password), change = a.findViewById(R.id.btnChangePassword);
        // isShown is false when the view or any of its ancestors is not visible.
        assertFalse(old.isShown());
        a.findViewById(R.id.btnUpdatePassword).performClick();
        assertTrue(old.isShown() && change.isShown() && a.findViewById(R.id.layout_confirm_password).isShown());
        assertEquals(a.getString(R.string.cancel), label(a, R.id.btnUpdatePassword));
        a.findViewById(R.id.btnUpdatePassword).performClick();
        assertFalse(old.isShown() || change.isShown());
        assertEquals(a.getString(R.string.update_password), label(a, R.id.btnUpdatePassword));
        a.findViewById(R.id.btnUpdatePassword).performClick();
        changePassword(a, "intern123", "newpass9", "newpass9");
        awaitToast("Password changed successfully");
        assertEquals("newpass9", server.user(PortalServer.INTERN).password);
        // After the request ends, the change button's label returns to change_password.
        assertEquals(a.getString(R.string.change_password), label(a, R.id.btnChangePassword));
    }

    @Test
    public void supervisorUpdatesProfileAndPasswordThroughAdminUrls() throws Exception {
        signIn(PortalServer.SUPERVISOR, "super123");
        UserProfileActivity a = profile();
        assertEquals("Username", ((TextInputLayout) a.findViewById(R.id.layout_index_number)).getHint().toString());
        a.findViewById(R.id.btnUpdateProfile).performClick();
        assertTrue(a.findViewById(R.id.edtFullName).isEnabled());
        type(a, R.id.edtFullName, "Kwame A. Mensah");
        type(a, R.id.edtEmail, "kwame@portal.com");
        a.findViewById(R.id.btnUpdateProfile).performClick();
        awaitToast("Profile updated successfully");
        PortalServer.User sup = server.user(PortalServer.SUPERVISOR);
        assertEquals("Kwame A. Mensah", sup.fullName);
        assertEquals("kwame@portal.com", sup.email);
        assertEquals("Kwame A. Mensah", prefs.getFullname());
        a.findViewById(R.id.btnUpdatePassword).performClick();
        changePassword(a, "super123", "super456", "super456");
        awaitToast("Password changed successfully");
        assertEquals("super456", server.user(PortalServer.SUPERVISOR).password);
    }

    @Test
    public void profileFormNeedsValidEmailAndName() throws Exception {
        signIn(PortalServer.SUPERVISOR, "super123");
        UserProfileActivity a = profile();
        a.findViewById(R.id.btnUpdateProfile).performClick();
        type(a, R.id.edtEmail, "kwame.portal.example");
        a.findViewById(R.id.btnUpdateProfile).performClick();
        assertEquals(a.getString(R.string.invalid_email_format), error(a, R.id.layout_email));
        type(a, R.id.edtEmail, "k+w@portal.education");
        type(a, R.id.edtFullName, "   ");
        a.findViewById(R.id.btnUpdateProfile).performClick();
        assertNull(error(a, R.id.layout_email));
        assertEquals(a.getString(R.string.field_required), error(a, R.id.layout_fullname));
        assertEquals(a.getString(R.string.submit_update), label(a, R.id.btnUpdateProfile));
        assertTrue(a.findViewById(R.id.btnUpdateProfile).isEnabled());
        assertNull(ShadowToast.getTextOfLatestToast());
        // This is the stub's seeded supervisor email, so the server was never updated.
        assertEquals("k.mensah@portal.edu.gh", server.user(PortalServer.SUPERVISOR).email);
    }

    @Test
    public void passwordFormChecksFieldsAndShowsWrongOldPassword() throws Exception {
        signIn(PortalServer.INTERN, "intern123");
        UserProfileActivity a = profile();
        String required = a.getString(R.string.field_required);
        a.findViewById(R.id.btnUpdatePassword).performClick();
        changePassword(a, "", "", "");
        assertEquals(required, error(a, R.id.layout_old_password));
        changePassword(a, "intern123", "", "");
        assertNull(error(a, R.id.layout_old_password));
        assertEquals(required, error(a, R.id.layout_new_password));
        changePassword(a, "intern123", "newpass9", "");
        assertEquals(required, error(a, R.id.layout_confirm_password));
        changePassword(a, "intern123", "newpass9", "newpass8");
        assertEquals(a.getString(R.string.unmatch_password), error(a, R.id.layout_confirm_password));
        assertEquals(a.getString(R.string.change_password), label(a, R.id.btnChangePassword));
        assertTrue(a.findViewById(R.id.btnChangePassword).isEnabled());
        changePassword(a, "wrongpass", "newpass9", "newpass9");
        assertNull(error(a, R.id.layout_confirm_password));
        awaitToast("Old password is incorrect");
        assertEquals("intern123", server.user(PortalServer.INTERN).password);
        assertTrue(a.findViewById(R.id.btnChangePassword).isEnabled());
    }
}
