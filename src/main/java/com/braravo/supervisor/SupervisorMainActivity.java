/*
 * Greets the signed-in supervisor by the full name stored in UserPrefs, starts a version check,
 * and wires the interns and profile buttons. If UserPrefs already marks the app as expired, the
 * screen starts UpdateActivity and closes. The options menu reuses the intern menu layout. It
 * shares the app, opens About, or, after confirmation, logs out by clearing preferences and the
 * local cache before returning to login.
 */
package com.braravo.supervisor;

import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.braravo.AboutActivity;
import com.braravo.LoginActivity;
import com.braravo.R;
import com.braravo.UpdateActivity;
import com.braravo.UserProfileActivity;
import com.braravo.data.DatabaseHelper;
import com.braravo.data.UpdateChecker;
import com.braravo.data.UserPrefs;

/**
 * Supervisor home screen: opens the assigned interns and the profile, with the intern home's menu.
 */
public class SupervisorMainActivity extends AppCompatActivity {

    /**
     * The signed-in user's stored preferences. They are read for the name and the expired flag,
     * and cleared on logout.
     */
    private UserPrefs session;
    /**
     * Kept as a field so the share menu item can use the same checker that ran the version check
     * in onCreate.
     */
    private UpdateChecker appShareHelper;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_supervisor_main);
        getSupportActionBar().setTitle("Supervisor Panel");

        session = new UserPrefs(this);
        appShareHelper = new UpdateChecker(this);
        appShareHelper.checkVersion("supervisor");

        TextView welcomeText = findViewById(R.id.txtSupervisorMainText);
        // The greeting is built from the stored full name, so a name changed on the profile screen
        // shows the next time this screen is created.
        welcomeText.setText("Hi, " + session.getFullname() + ". " + getString(R.string.supervisor_welcome_message));

        findViewById(R.id.btn_interns).setOnClickListener(v ->
                startActivity(new Intent(this, SupervisorInternActivity.class)));
        findViewById(R.id.btn_profile).setOnClickListener(v ->
                startActivity(new Intent(this, UserProfileActivity.class)));

        // expired app: show the update screen instead
        if (session.isAppExpired()) {
            // The flag is read only after the views and listeners are set up, so the screen is
            // built and then closed at once. Calling finish keeps it out of the back stack behind
            // the update screen.
            startActivity(new Intent(this, UpdateActivity.class));
            finish();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.intern_main_menu, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == R.id.menu_share_app) {
            appShareHelper.shareApp();
        } else if (id == R.id.menu_about) {
            startActivity(new Intent(this, AboutActivity.class));
        } else if (id == R.id.menu_logout) {
            // Logout happens only from the positive button. Cancel passes a null listener, so the
            // dialog simply closes and nothing is cleared.
            new AlertDialog.Builder(this)
                    .setTitle("Logout")
                    .setMessage("Are you sure you want to logout of your account?")
                    .setPositiveButton("Logout", (dialog, which) -> {
                        // Stored preferences, including the signed-in flag, are cleared before
                        // login starts. The new screen therefore begins without the old session.
                        session.clear();
                        // Also empties the local database cache of server answers, so the next
                        // user sees none of this user's cached data.
                        new DatabaseHelper(this).clearData();
                        startActivity(new Intent(this, LoginActivity.class));
                        // Finishing removes this home from the back stack, so Back from login does
                        // not return to it.
                        finish();
                    })
                    .setNegativeButton("Cancel", null)
                    .show();
        }
        return super.onOptionsItemSelected(item);
    }
}
