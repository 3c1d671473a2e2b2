/*
 * Robolectric tests of the sign-in screen. Most tests build LoginActivity through login, type into
 * the username and password fields with submit and click sign in. They then check which activity
 * starts next, what prefs holds afterwards and whether the login activity finishes. Because login
 * first checks that the package's launcher intent resolves to LoginActivity, tests that call it
 * also pin the manifest entry. The stored-session tests skip the form and seed prefs directly or
 * through signIn before building the activity.
 */
package com.braravo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.view.View;
import android.widget.TextView;

import com.braravo.intern.InternMainActivity;
import com.braravo.supervisor.SupervisorMainActivity;

import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import stubs.PortalServer;

public class LoginTest extends AppTest {

    private LoginActivity login() {
        // Querying ACTION_MAIN with CATEGORY_LAUNCHER, limited to this package, lists the launcher
        // activities. Only the first match is compared, so the assertion fails if another launcher
        // activity is listed ahead of LoginActivity.
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(context.getPackageName());
        List<ResolveInfo> found = context.getPackageManager().queryIntentActivities(launcher, 0);
        assertEquals(LoginActivity.class.getName(), found.get(0).activityInfo.name);
        // setup() runs create, start and resume, so the form is laid out and shown before a test
        // reads or clicks its views.
        return Robolectric.buildActivity(LoginActivity.class).setup().get();
    }

    private void submit(LoginActivity activity, String username, String password) {
        ((TextView) activity.findViewById(R.id.username)).setText(username);
        ((TextView) activity.findViewById(R.id.password)).setText(password);
        activity.findViewById(R.id.sign_in_button).performClick();
    }

    private Class<?> nextScreen(LoginActivity activity) throws Exception {
        ShadowActivity shadow = shadowOf(activity);
        // peekNextStartedActivity looks without removing. The intent therefore stays queued for
        // the getNextStartedActivity call below, which would return null if the wait had taken it.
        waitUntil(() -> shadow.peekNextStartedActivity() != null);
        // The component's class name is turned back into a Class, so tests can compare it directly
        // with InternMainActivity.class or SupervisorMainActivity.class.
        return Class.forName(shadow.getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void launcherShowsTheForm() {
        LoginActivity activity = login();
        assertTrue(activity.findViewById(R.id.username).isShown());
        assertTrue(activity.findViewById(R.id.password).isShown());
        assertTrue(activity.findViewById(R.id.sign_in_button).isShown());
    }

    @Test
    public void internSignsInToInternHome() throws Exception {
        LoginActivity activity = login();
        submit(activity, PortalServer.INTERN, "intern123");
        assertEquals(InternMainActivity.class, nextScreen(activity));
        assertTrue(prefs.isUserLoggedIn());
        assertEquals("Ama Serwaa Owusu", prefs.getFullname());
        assertEquals(PortalServer.INTERN, prefs.getUsername());
        assertFalse(prefs.getRefreshToken().startsWith("def_"));
        // isFinishing is true once the activity has called finish, so after a successful sign-in
        // the form does not stay in the back stack.
        assertTrue(activity.isFinishing());
    }

    @Test
    public void rolesOneToThreeOpenSupervisorHome() throws Exception {
        LoginActivity activity = login();
        submit(activity, PortalServer.SUPERVISOR, "super123");
        assertEquals(SupervisorMainActivity.class, nextScreen(activity));
    }

    @Test
    public void storedSessionSkipsTheForm() throws Exception {
        // signIn leaves a logged-in session in prefs, so the freshly built LoginActivity goes
        // straight to the intern home without any submit.
        signIn(PortalServer.INTERN, "intern123");
        LoginActivity activity = Robolectric.buildActivity(LoginActivity.class).setup().get();
        assertEquals(InternMainActivity.class, nextScreen(activity));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void storedSessionWithNoKnownRoleKeepsTheForm() {
        // The stored role list holds only role 9 and the logged-in flag is set. The activity must
        // neither start another screen nor finish, so the form stays usable.
        prefs.setRole("[{\"role\":9}]");
        prefs.setUserLoggedIn(true);
        LoginActivity activity = Robolectric.buildActivity(LoginActivity.class).setup().get();
        assertFalse(activity.isFinishing());
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void wrongPasswordShowsTheServerMessage() throws Exception {
        LoginActivity activity = login();
        TextView error = activity.findViewById(R.id.loginErrorMsg);
        submit(activity, PortalServer.INTERN, "wrong");
        // The error view turns visible only after the server answers, so the test waits for that
        // before reading its text.
        waitUntil(() -> error.getVisibility() == View.VISIBLE);
        assertFalse(error.getText().toString().isEmpty());
        assertFalse(prefs.isUserLoggedIn());
        // The sign-in button is enabled again after a refused attempt, leaving the form ready for
        // another try.
        assertTrue(activity.findViewById(R.id.sign_in_button).isEnabled());
    }

    @Test
    public void bothFieldsEmptyIsRefusedWithAToast() {
        LoginActivity activity = login();
        // Two empty fields are refused on the spot with a toast, which is why the toast is read
        // without waiting and no activity is queued.
        submit(activity, "", "");
        assertEquals("Username or password required", ShadowToast.getTextOfLatestToast());
        assertTrue(activity.findViewById(R.id.sign_in_button).isEnabled());
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void forgotPasswordOpensTheResetLink() {
        LoginActivity activity = login();
        activity.findViewById(R.id.forgetPassword).performClick();
        Intent opened = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        assertEquals(activity.getString(R.string.reset_password_link), opened.getDataString());
    }
}
