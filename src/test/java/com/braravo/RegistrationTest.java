/*
 * Robolectric tests of the intern registration screen: a ViewPager whose pages 0, 1 and 2 hold the
 * school, mentor and headmaster forms. open signs in, stores an open registration duration in
 * prefs when asked, builds the activity and moves to a page. page idles the main looper so the
 * fragment's view exists before it is returned. Tests either seed server.schools, mentors or
 * headmasters and check the form is filled from them, or fill fields and spinners, press the
 * page's register button and compare what server stored. The controller is kept so a test can
 * recreate the activity mid-request.
 */
package com.braravo;

import static android.Manifest.permission.ACCESS_FINE_LOCATION;
import static android.content.pm.PackageManager.PERMISSION_GRANTED;
import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.view.View;
import android.widget.Adapter;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.braravo.intern.RegistrationActivity;
import com.braravo.location.GoogleMaps;
import com.google.android.material.textfield.TextInputLayout;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import stubs.PortalServer;

public class RegistrationTest extends AppTest {
    private static final String INTERN = PortalServer.INTERN;
    /**
     * controller and activity are assigned by open and read by page, so page only works after open
     * has run.
     */
    private ActivityController<RegistrationActivity> controller;
    private RegistrationActivity activity;

    // a real Spinner never reports position -1, which the default shadow does for the district list's setSelection(-1)
    @Before
    public void realSpinners() {
        System.setProperty("robolectric.useRealSpinnerSelection", "true");
    }

    @After
    public void shadowSpinners() {
        // The property is cleared after each test, so later tests in the same JVM get the default
        // shadow spinner behaviour again.
        System.clearProperty("robolectric.useRealSpinnerSelection");
    }

    private View open(int page, boolean regOpen) throws Exception {
        signIn(INTERN, "intern123");
        // Without this stored duration the forms come up closed, as
        // closedRegistrationDisablesEveryForm checks with regOpen false.
        if (regOpen) prefs.setRegDuration("Registration Duration: open");
        controller = Robolectric.buildActivity(RegistrationActivity.class).setup();
        activity = controller.get();
        return page(page);
    }

    private View page(int page) {
        ViewPager pager = activity.findViewById(R.id.viewPager);
        pager.setCurrentItem(page);
        // Idling the main looper after changing the page lets the pager attach that page's
        // fragment, so getView below is not null.
        shadowOf(getMainLooper()).idle();
        return ((FragmentPagerAdapter) pager.getAdapter()).getItem(page).getView();
    }

    private static void fill(View v, Object... idsAndTexts) {
        // idsAndTexts alternates Integer view ids and String texts, and each text is set on the
        // TextView with the preceding id.
        for (int i = 0; i < idsAndTexts.length; i += 2)
            ((TextView) v.findViewById((Integer) idsAndTexts[i])).setText((String) idsAndTexts[i + 1]);
    }

    private static String text(View v, int id) {
        return ((TextView) v.findViewById(id)).getText().toString();
    }

    private static List<String> items(View v, int id) {
        Adapter a = ((Spinner) v.findViewById(id)).getAdapter();
        List<String> items = new ArrayList<>();
        for (int i = 0; i < a.getCount(); i++) items.add(a.getItem(i).toString());
        return items;
    }

    private static Object selected(View v, int id) {
        return ((Spinner) v.findViewById(id)).getSelectedItem();
    }

    private static void pick(View v, int id, String item) {
        ((Spinner) v.findViewById(id)).setSelection(items(v, id).indexOf(item));
        // Idling after the selection delivers the spinner's selection callback. A region pick
        // loads its district list at that point, before the caller reads the items.
        shadowOf(getMainLooper()).idle();
    }

    private static Map<String, String> row(String... kv) {
        Map<String, String> m = new HashMap<>();
        for (int i = 0; i < kv.length; i += 2) m.put(kv[i], kv[i + 1]);
        return m;
    }

    private static void toast(String text) throws Exception {
        // Success toasts follow a server reply, so the helper polls for the expected text instead
        // of reading it once.
        waitUntil(() -> text.equals(ShadowToast.getTextOfLatestToast()));
    }

    private static Map<String, String> person(String... extra) {
        // The base mentor or headmaster record. The extra pairs are applied afterwards with
        // putAll, so a key such as phone replaces the base value.
        Map<String, String> m = row("full_name", "Kofi Asare", "address", "Box 12, Techiman",
                "phone", "0241234567/0501234567", "qualification", "B.Ed", "bank_name", "GCB",
                "bank_branch", "Techiman", "bank_acc_number", "1234567890");
        m.putAll(row(extra));
        return m;
    }

    @Test
    public void savedSchoolIsShown() throws Exception {
        server.schools.put(INTERN, row("school", "Techiman SHS", "town", "Techiman", "phone", "0241234567",
                "region", "Bono-East", "district", "Techiman North", "locationcoord", "7.58,-1.94"));
        View v = open(0, true);
        assertEquals("Ama Serwaa Owusu", text(v, R.id.edtName));
        assertEquals(INTERN, text(v, R.id.edtIndexNumber));
        // The district can only be selected once the region's district list has loaded, so it is
        // the value waited for before the other fields are checked.
        waitUntil(() -> "Techiman North".equals(selected(v, R.id.spinnerDistrict)));
        assertEquals("Bono East", selected(v, R.id.spinnerRegion));
        assertEquals("Techiman SHS", text(v, R.id.edtSchoolName));
        assertEquals("Techiman", text(v, R.id.edtTown));
        assertEquals("0241234567", text(v, R.id.edtPhone));
        // A saved locationcoord makes the location link show the location_tracked text.
        assertEquals(activity.getString(R.string.location_tracked), text(v, R.id.trackGoogleLocation));
    }

    @Test
    public void regionPickLoadsItsDistrictsFromRaw() throws Exception {
        View v = open(0, true);
        pick(v, R.id.spinnerRegion, "Ashanti");
        // The district items must equal the lines of the region's raw resource file, read here
        // straight from the source tree relative to the module directory.
        assertEquals(Files.readAllLines(Paths.get("src/main/res/raw/ashanti.txt")), items(v, R.id.spinnerDistrict));
        pick(v, R.id.spinnerRegion, "Volta");
        assertEquals(Files.readAllLines(Paths.get("src/main/res/raw/volta.txt")), items(v, R.id.spinnerDistrict));
    }

    @Test
    public void trackedLocationIsPostedWithTheSchoolForm() throws Exception {
        View v = open(0, true);
        v.findViewById(R.id.trackGoogleLocation).performClick();
        // Clicking the location link first requests ACCESS_FINE_LOCATION alone, and no dialog is
        // shown until that request is answered.
        ShadowActivity.PermissionsRequest asked = shadowOf(activity).getLastRequestedPermission();
        assertArrayEquals(new String[] {ACCESS_FINE_LOCATION}, asked.requestedPermissions);
        assertNull(ShadowDialog.getLatestDialog());
        // The grant is delivered by calling onRequestPermissionsResult directly with the recorded
        // request code, which brings up the IMPORTANT notice.
        activity.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[] {PERMISSION_GRANTED});
        AlertDialog notice = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("IMPORTANT", ((TextView) notice.findViewById(androidx.appcompat.R.id.alertTitle)).getText().toString());
        // Confirming the notice leads to GoogleMaps being started. Idling runs any work the click
        // posted before the started intent is read.
        notice.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(getMainLooper()).idle();
        Intent maps = shadowOf(activity).getNextStartedActivity();
        assertEquals(GoogleMaps.class.getName(), maps.getComponent().getClassName());
        // A RESULT_OK reply with a coordinates extra is how the form receives the chosen point.
        // The link text then changes to location_updated.
        shadowOf(activity).receiveResult(maps, Activity.RESULT_OK, new Intent().putExtra("coordinates", "7.58,-1.94"));
        assertEquals(activity.getString(R.string.location_updated), text(v, R.id.trackGoogleLocation));

        pick(v, R.id.spinnerRegion, "Bono East");
        pick(v, R.id.spinnerDistrict, "Techiman North");
        // The phone field holds two numbers separated by a space. The stored value has the first
        // space turned into "/" while spaces inside the second number remain: "0241234567 050 123
        // 4567" becomes "0241234567/050 123 4567".
        fill(v, R.id.edtPhone, "0241234567 050 123 4567", R.id.edtSchoolName, "Techiman SHS", R.id.edtTown, "Techiman");
        v.findViewById(R.id.btnRegisterSchool).performClick();
        toast("School details saved successfully");
        // The posted record holds exactly these six keys, with the coordinates taken from the maps
        // result.
        assertEquals(row("phone", "0241234567/050 123 4567", "region", "Bono-East", "district", "Techiman North",
                "town", "Techiman", "school", "Techiman SHS", "locationcoord", "7.58,-1.94"), server.school(INTERN));
    }

    @Test
    public void googleMapsReturnsTheFixOrCancelsWithoutPermission() {
        // Without the location permission, GoogleMaps finishes during onCreate with
        // RESULT_CANCELED, so only create() is run.
        GoogleMaps denied = Robolectric.buildActivity(GoogleMaps.class).create().get();
        assertTrue(denied.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(denied).getResultCode());

        // Granting through the application shadow lets the second GoogleMaps instance pass its
        // permission check and receive location updates.
        shadowOf((Application) context).grantPermissions(ACCESS_FINE_LOCATION);
        GoogleMaps maps = Robolectric.buildActivity(GoogleMaps.class).setup().get();
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(7.58);
        fix.setLongitude(-1.94);
        // simulateLocation hands a GPS fix to the registered location listeners. Idling delivers
        // it before the button is pressed.
        shadowOf((LocationManager) context.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);
        shadowOf(getMainLooper()).idle();
        maps.findViewById(R.id.btnUseLocation).performClick();
        assertTrue(maps.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(maps).getResultCode());
        // The result is latitude and longitude joined by a comma, the same form the school page
        // posts as locationcoord.
        assertEquals("7.58,-1.94", shadowOf(maps).getResultIntent().getStringExtra("coordinates"));
    }

    @Test
    public void savedMentorIsShownWithItsStatus() throws Exception {
        // mentorStatus is a spinner set only after the server answers, so it is the value waited
        // for before the text fields are checked.
        server.mentors.put(INTERN, person("mentor_status", "Untrained"));
        View v = open(1, true);
        waitUntil(() -> "Untrained".equals(selected(v, R.id.mentorStatus)));
        assertEquals("Kofi Asare", text(v, R.id.edtMentorName));
        assertEquals("Box 12, Techiman", text(v, R.id.edtAddress));
        assertEquals("0241234567/0501234567", text(v, R.id.edtPhone));
        assertEquals("B.Ed", text(v, R.id.edtQualification));
        assertEquals("GCB", text(v, R.id.edtBankName));
        assertEquals("Techiman", text(v, R.id.edtBranch));
        assertEquals("1234567890", text(v, R.id.edtBankAccNumber));
    }

    @Test
    public void mentorNeedsAStatusThenIsPosted() throws Exception {
        View v = open(1, true);
        TextView button = v.findViewById(R.id.btnRegisterMentor);
        fill(v, R.id.edtMentorName, "Kofi Asare", R.id.edtAddress, "Box 12, Techiman", R.id.edtPhone, "0241234567 050 123 4567",
                R.id.edtQualification, "B.Ed", R.id.edtBankName, "GCB", R.id.edtBranch, "Techiman",
                R.id.edtBankAccNumber, "1234567890");
        button.performClick();
        // Without a mentor status the click only shows this toast, and the button text stays at
        // register.
        assertEquals("Choose Mentor Status", ShadowToast.getTextOfLatestToast());
        assertEquals(activity.getString(R.string.register), button.getText().toString());
        pick(v, R.id.mentorStatus, "Trained");
        button.performClick();
        toast("Mentor details saved successfully");
        assertEquals(person("mentor_status", "Trained", "phone", "0241234567/050 123 4567"), server.mentor(INTERN));
        // The button is enabled again after a successful save.
        assertTrue(button.isEnabled());
    }

    @Test
    public void savedHeadmasterIsShownAndPostedAgain() throws Exception {
        // Only qualification, phone and full_name are checked afterwards. The untouched full_name
        // must be posted back together with the two edited fields.
        server.headmasters.put(INTERN, person("head_status", "Approved"));
        View v = open(2, true);
        waitUntil(() -> "Kofi Asare".equals(text(v, R.id.edtHeadmasterName)));
        assertEquals("1234567890", text(v, R.id.edtBankAccNumber));
        fill(v, R.id.edtQualification, "M.Ed", R.id.edtPhone, "0241234567 050 123 4567");
        v.findViewById(R.id.btnRegisterHeadmaster).performClick();
        toast("Headmaster details saved successfully");
        Map<String, String> saved = server.headmaster(INTERN);
        assertEquals("M.Ed", saved.get("qualification"));
        assertEquals("0241234567/050 123 4567", saved.get("phone"));
        assertEquals("Kofi Asare", saved.get("full_name"));
    }

    @Test
    public void turningTheScreenWhileFormsAreSentKeepsTheApp() throws Exception {
        server.schools.put(INTERN, row("school", "Techiman SHS", "town", "Techiman", "phone", "0241234567",
                "region", "Bono-East", "district", "Techiman North", "locationcoord", "7.58,-1.94"));
        server.mentors.put(INTERN, person("mentor_status", "Trained"));
        server.headmasters.put(INTERN, person());
        // Visiting each page in turn makes all three fragments exist before their buttons are
        // clicked.
        View school = open(0, true), mentor = page(1), head = page(2);
        waitUntil(() -> "Techiman North".equals(selected(school, R.id.spinnerDistrict))
                && "Trained".equals(selected(mentor, R.id.mentorStatus)) && "GCB".equals(text(head, R.id.edtBankName)));
        // While server's monitor is held, the three requests stay unanswered, so recreate destroys
        // and rebuilds the activity before any reply arrives.
        synchronized (server) {
            school.findViewById(R.id.btnRegisterSchool).performClick();
            mentor.findViewById(R.id.btnRegisterMentor).performClick();
            head.findViewById(R.id.btnRegisterHeadmaster).performClick();
            controller.recreate();
        }
        // Nothing is asserted here: the test passes if the delayed replies arriving during the
        // following second do not crash the run.
        long end = System.currentTimeMillis() + 1000;
        waitUntil(() -> System.currentTimeMillis() > end);
    }

    @Test
    public void firstEmptyRequiredFieldIsMarkedAndNothingSent() throws Exception {
        View v = open(2, true);
        TextView button = v.findViewById(R.id.btnRegisterHeadmaster);
        // Pairs of TextInputLayout and EditText, in the order the form reports missing fields.
        int[][] order = {{R.id.layout_headmaster_name, R.id.edtHeadmasterName}, {R.id.layout_address, R.id.edtAddress},
                {R.id.layout_headmaster_phone, R.id.edtPhone}, {R.id.layout_qualification, R.id.edtQualification},
                {R.id.layout_bank_name, R.id.edtBankName}, {R.id.layout_bank_acc_number, R.id.edtBankAccNumber}};
        TextInputLayout previous = null;
        for (int[] field : order) {
            // Each click must flag the first field still empty, clear the error on the field
            // filled in the previous round and leave the button text at register.
            button.performClick();
            TextInputLayout layout = v.findViewById(field[0]);
            assertEquals(activity.getString(R.string.field_required), layout.getError());
            if (previous != null) assertNull(previous.getError());
            assertEquals(activity.getString(R.string.register), button.getText().toString());
            fill(v, field[1], "x");
            previous = layout;
        }
        // The last field is filled after the final click, so no click ever met a complete form and
        // no headmaster record reached the server.
        assertNull(server.headmaster(INTERN));
    }

    @Test
    public void closedRegistrationDisablesEveryForm() throws Exception {
        // With no registration duration stored, every page's button is disabled and shows
        // registration_closed.
        open(0, false);
        int[] buttons = {R.id.btnRegisterSchool, R.id.btnRegisterMentor, R.id.btnRegisterHeadmaster};
        for (int page = 0; page < 3; page++) {
            TextView button = page(page).findViewById(buttons[page]);
            assertFalse(button.isEnabled());
            assertEquals(activity.getString(R.string.registration_closed), button.getText().toString());
        }
    }
}
