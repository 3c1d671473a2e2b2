/*
 * Serves as the intern's home screen. onCreate sets up the shared preferences session and the
 * local database helper, runs the update check for the intern panel and subscribes to the intern
 * news topic. It then greets the user by name and registers this activity as the click listener of
 * four image buttons. onClick maps each button to the screen it opens. The options menu offers
 * sharing the app, an about screen and a logout confirmed through a dialog. The session and
 * database helper set in onCreate are reused by that logout handler, which can only run after the
 * menu exists.
 */
package com.braravo.intern;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageButton;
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
import com.braravo.messages.Notices;
import com.braravo.services.RegistrationApiService;
import com.google.firebase.messaging.FirebaseMessaging;

public class InternMainActivity extends AppCompatActivity implements View.OnClickListener {

    private TextView welcomeText, regDurationText;
    private ImageButton registrationButton,
                        registrationDetailsButton,
                        profileButton,
                        noticesButton;
    /**
     * Set in onCreate and read there for the greeting, token, expiry flag, FCM key and username;
     * the logout handler clears it.
     */
    private UserPrefs session;
    private DatabaseHelper databaseHelper;

    private RegistrationApiService regDurationHelper;
    /**
     * Public and set in onCreate; it runs the version check and also backs the share menu item.
     */
    public UpdateChecker appShareHelper;


    /**
     * Display modal dialog that helps to log out from
     * mobile device
     */
    private void showLogoutDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("Logout");
        builder.setMessage("Are you sure you want to logout of your account?");

        builder.setPositiveButton("Logout", new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialogInterface, int i) {

                // Clears the stored session and the locally cached data before the login screen
                // opens, so the cached details go together with the session.
                session.clear();
                databaseHelper.clearData();
                startActivity(new Intent(InternMainActivity.this,
                        LoginActivity.class));
                // Finishing removes the panel from the back stack, so pressing back on the login
                // screen does not return here.
                finish();

            }
        });
        // A null listener makes Cancel just dismiss the dialog.
        builder.setNegativeButton("Cancel", null);
        builder.create().show();
    }


    @Override
    public void onClick(View view) {

        // Each button is matched by reference against the stored fields. The four views are
        // distinct, so at most one branch fires per click.
        if (view == registrationButton) {
            startActivity(new Intent(InternMainActivity.this,
                    RegistrationActivity.class));
        }

        if (view == registrationDetailsButton) {
            startActivity(new Intent(InternMainActivity.this,
                    RegistrationDetails.class));
        }

        if (view == profileButton) {
            startActivity(new Intent(InternMainActivity.this,
                    UserProfileActivity.class));
        }

        if (view == noticesButton) {
            startActivity(new Intent(InternMainActivity.this,
                    Notices.class));
        }

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_intern_main);
        getSupportActionBar().setTitle("Intern Panel");


        session = new UserPrefs(this);
        session.getToken();
        databaseHelper = new DatabaseHelper(this);
        appShareHelper = new UpdateChecker(this);

        // The "intern" argument tells the update checker which panel is asking.
        appShareHelper.checkVersion("intern");

        // topic for intern news
        FirebaseMessaging.getInstance().subscribeToTopic("INTERN_NEWS");

        welcomeText = findViewById(R.id.txtInternMainText);
        // The greeting joins the stored full name with a string resource, giving "Hi, <full name>.
        // " followed by the welcome message.
        welcomeText.setText("Hi, " + session.getFullname() +
                ". " + this.getString(R.string.intern_welcome_message));

        regDurationText = findViewById(R.id.txtRegDurationMessage);

        // Buttons
        registrationButton = findViewById(R.id.btn_registration);
        registrationDetailsButton = findViewById(R.id.btn_registrationDetails);
        profileButton = findViewById(R.id.btn_profile);
        noticesButton = findViewById(R.id.btn_notices);

        // Using this activity as listener for all four buttons routes every tap through onClick.
        registrationButton.setOnClickListener(this);
        registrationDetailsButton.setOnClickListener(this);
        profileButton.setOnClickListener(this);
        noticesButton.setOnClickListener(this);

        // expired app: show the update screen instead
        if(session.isAppExpired()) {
            startActivity(new Intent(this, UpdateActivity.class));
            finish();
        }

        // Load time left to register
        regDurationHelper = new RegistrationApiService(this);
        // The text view is handed to the service, which writes the remaining registration time
        // into it.
        regDurationHelper.loadRegistrationDuration(regDurationText);

        // update push notification key
        regDurationHelper.updateFcmKey(session.getFcmToken());


        Log.d("username", session.getUsername());

    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.intern_main_menu, menu);
        // Returning true makes the inflated menu visible.
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        // Each menu id is tested separately. A selected item matches at most one branch, and every
        // path still returns the superclass result.
        if(id == R.id.menu_share_app) {
            appShareHelper.shareApp();
        }

        if(id == R.id.menu_about) {
            startActivity(new Intent(this, AboutActivity.class));
        }

        if (id == R.id.menu_logout) {
            showLogoutDialog();
        }

        return super.onOptionsItemSelected(item);
    }
}
