/*
 * Shows the signed-in user's name, username and email from UserPrefs, and lets the user edit the
 * email and name and change their password through the server. onCreate loads the session values
 * and decides from the stored role codes whether the user is a supervisor. That flag then picks
 * the endpoints used by updateProfile and changePassword. Two of the buttons act as small state
 * machines keyed on their current label text: the first click opens an edit mode, and a later
 * click validates and submits. The validate methods copy input text into fields that the request
 * methods then send, so validation must run before each request.
 */
package com.braravo;

import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Ion;
import com.koushikdutta.ion.Response;

import com.braravo.config.Endpoints;
import com.braravo.data.UserPrefs;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;

import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Handles clicks for all three buttons itself through onClick, telling them apart by object
 * reference.
 */
public class UserProfileActivity extends AppCompatActivity implements View.OnClickListener {
    private TextInputLayout fullNameLayout;
    private TextInputLayout indexNumberLayout;
    private TextInputLayout emailLayout;
    private TextInputLayout oldPasswordLayout;
    private TextInputLayout newPasswordLayout;
    private TextInputLayout confirmPasswordLayout;

    private TextInputEditText fullNameInput;
    private TextInputEditText indexNumberInput;
    private TextInputEditText emailInput;
    private TextInputEditText oldPasswordInput;
    private TextInputEditText newPasswordInput;
    private TextInputEditText confirmPasswordInput;

    private UserPrefs session;
    private Button updateProfileButton;
    private Button updatePasswordButton;
    private Button changePasswordButton;

    /**
     * fullName and email start from the session and are overwritten with input text by
     * validateProfileFields; updateProfile sends these fields, not the live inputs.
     */
    private String fullName;
    private String indexNumber;
    private String email;
    /**
     * Read once in onCreate and sent as the X-token header on both requests.
     */
    private String token;
    private String passwordUrl;
    /**
     * All three are filled by validatePasswordFields; only the old and new values are sent to the
     * server.
     */
    private String oldPassword;
    private String newPassword;
    private String confirmPassword;
    /**
     * Set in onCreate from the stored roles; it selects both endpoints and decides whether the
     * name field unlocks for editing.
     */
    private boolean isSupervisor = false;

    /**
     * Uses the update-password button's label as the open or closed state. When the label reads
     * update_password, the three password fields and the submit button appear and the label
     * becomes cancel. Otherwise they are hidden with GONE, so they take no layout space, and the
     * label goes back.
     */
    private void toggleChangePasswordForm() {

        if (updatePasswordButton.getText().toString().equals(getString(R.string.update_password))) {
            this.oldPasswordLayout.setVisibility(View.VISIBLE);
            this.newPasswordLayout.setVisibility(View.VISIBLE);
            this.confirmPasswordLayout.setVisibility(View.VISIBLE);

            // show button
            this.changePasswordButton.setVisibility(View.VISIBLE);

            this.updatePasswordButton.setText(getString(R.string.cancel));
        } else {
            // hide fields
            this.oldPasswordLayout.setVisibility(View.GONE);
            this.newPasswordLayout.setVisibility(View.GONE);
            this.confirmPasswordLayout.setVisibility(View.GONE);

            // hide button
            this.changePasswordButton.setVisibility(View.GONE);

            this.updatePasswordButton.setText(getString(R.string.update_password));
        }
    }

    /**
     * Sends a PUT with the edited email and full name plus the session username, against the
     * supervisor or intern URL. The button label afterwards decides what the next click does:
     * update_profile after success returns to view mode, while submit_update after an error keeps
     * edit mode, so the next click revalidates and resends.
     */
    private void updateProfile() {
        String profileUpdateUrl = this.isSupervisor ? Endpoints.adminOwnUrl : Endpoints.internUrl;
        updateProfileButton.setText(getString(R.string.please_wait));
        updateProfileButton.setEnabled(false);
        Ion.with(this).load("PUT", profileUpdateUrl)
                .setHeader("X-token", this.token)
                .setHeader("Content-Type", Endpoints.formContentType)
                .setBodyParameter("email", this.email)
                .setBodyParameter("full_name", this.fullName)
                .setBodyParameter("username", this.session.getUsername())
                .asString().withResponse().setCallback(new FutureCallback<Response<String>>() {
            @Override
            public void onCompleted(Exception e, Response<String> result) {
                if (e == null) {
                    Log.d("UPDATE_EMAIL", result.getResult());
                    // A body of the text null is not parsed; the button is re-enabled below with
                    // no label change.
                    if (!result.getResult().equals("null")) {
                        try {
                            JSONObject json = new JSONObject(result.getResult());
                            if (!json.getBoolean("error")) {

                                // The session is updated only after the server accepts, so a
                                // rejected edit leaves the stored values unchanged.
                                session.setEmail(email);
                                emailInput.setText(email);

                                session.setFullname(fullName);

                                updateProfileButton.setText(getString(R.string.update_profile));
                            } else {
                                updateProfileButton.setText(getString(R.string.submit_update));
                            }

                            // Shown for both accepted and rejected updates.
                            Toast.makeText(UserProfileActivity.this, json.getString("message"), Toast.LENGTH_SHORT).show();

                        } catch (JSONException j) {
                            j.printStackTrace();
                            updateProfileButton.setText(getString(R.string.submit_update));
                        }
                    }
                    updateProfileButton.setEnabled(true);
                } else {
                    e.printStackTrace();
                    updateProfileButton.setEnabled(true);
                    updateProfileButton.setText(getString(R.string.submit_update));
                    Toast.makeText(UserProfileActivity.this, "No connection", Toast.LENGTH_SHORT).show();
                }
            }
        });
    }

    /**
     * Posts the old and new passwords to the role-specific password URL; the confirmation is only
     * checked locally. Whatever message the server returns is shown, whether or not it reports an
     * error, and the password form stays open afterwards.
     */
    private void changePassword() {
        changePasswordButton.setText(getString(R.string.please_wait));
        changePasswordButton.setEnabled(false);

        passwordUrl = this.isSupervisor ? Endpoints.adminPasswordUrl : Endpoints.internPasswordUrl;

        Ion.with(this).load("POST", passwordUrl)
                .setHeader("X-token", this.token)
                .setHeader("Content-Type", Endpoints.formContentType)
                .setBodyParameter("old_password", oldPassword)
                .setBodyParameter("new_password", newPassword).asString().withResponse().setCallback(new FutureCallback<Response<String>>() {
            @Override
            public void onCompleted(Exception e, Response<String> result) {
                if (e == null) {
                    Log.d("UPDATE_PASS", result.getResult());
                    try {
                        JSONObject json = new JSONObject(result.getResult());
                        // A reply that is not JSON or has no message key shows nothing here, but
                        // the button is still restored below.
                        Toast.makeText(UserProfileActivity.this, json.getString("message"), Toast.LENGTH_LONG).show();

                    } catch (JSONException j) {
                        j.printStackTrace();
                    }

                    changePasswordButton.setText(getString(R.string.change_password));
                    changePasswordButton.setEnabled(true);
                } else {
                    e.printStackTrace();
                    changePasswordButton.setText(getString(R.string.change_password));
                    changePasswordButton.setEnabled(true);
                    Toast.makeText(UserProfileActivity.this, "No connection", Toast.LENGTH_SHORT).show();
                }
            }
        });
    }

    private boolean isValidEmail(String email) {
        Pattern patternEmail = Pattern.compile("^[\\w.+\\-]+@([\\w\\-]+\\.)+[A-Z]{2,}$", Pattern.CASE_INSENSITIVE);
        return patternEmail.matcher(email).matches();
    }

    /**
     * Returns true when the inputs are invalid, so callers negate it. Old errors are cleared
     * first, then only the first failing check sets an error, so an invalid email hides a blank
     * name until the email is fixed. The email is not trimmed, so a trailing space fails the
     * pattern, while the name is trimmed.
     */
    private boolean validateProfileFields() {
        boolean isNotValid = true;
        this.email = this.emailInput.getText().toString();

        emailLayout.setErrorEnabled(false);
        fullNameLayout.setErrorEnabled(false);

        this.fullName = this.fullNameInput.getText().toString().trim();

        // validate required fields
        if (!isValidEmail(this.email)) {
            emailLayout.setErrorEnabled(true);
            emailLayout.setError(getString(R.string.invalid_email_format));
        } else if (this.fullName.isEmpty()) {
            fullNameLayout.setErrorEnabled(true);
            fullNameLayout.setError(getString(R.string.field_required));
        } else {
            isNotValid = false;
        }

        return isNotValid;
    }

    /**
     * Returns the same inverted result as validateProfileFields. Checks run in the order old, new,
     * confirm, then equality, and stop at the first failure. Values are trimmed, so surrounding
     * spaces are ignored. Example: a new value of abc1 with a confirmation of abc2 puts the
     * mismatch error on the confirm field.
     */
    private boolean validatePasswordFields() {
        boolean isNotValid = true;
        this.oldPassword = this.oldPasswordInput.getText().toString().replaceAll("'", "'").trim();
        this.newPassword = this.newPasswordInput.getText().toString().replaceAll("'", "'").trim();
        this.confirmPassword = this.confirmPasswordInput.getText().toString().replaceAll("'", "'").trim();


        this.oldPasswordLayout.setErrorEnabled(false);
        this.newPasswordLayout.setErrorEnabled(false);
        this.confirmPasswordLayout.setErrorEnabled(false);

        if (this.oldPassword.isEmpty()) {
            this.oldPasswordLayout.setErrorEnabled(true);
            this.oldPasswordLayout.setError(getString(R.string.field_required));
        } else if (this.newPassword.isEmpty()) {
            this.newPasswordLayout.setErrorEnabled(true);
            this.newPasswordLayout.setError(getString(R.string.field_required));
        } else if (this.confirmPassword.isEmpty()) {
            this.confirmPasswordLayout.setErrorEnabled(true);
            this.confirmPasswordLayout.setError(getString(R.string.field_required));
        } else if (!this.confirmPassword.contentEquals(this.newPassword)) {
            this.confirmPasswordLayout.setErrorEnabled(true);
            this.confirmPasswordLayout.setError(getString(R.string.unmatch_password));
        } else {
            isNotValid = false;
        }

        return isNotValid;
    }

    /**
     * Three separate checks; a given view matches at most one of the buttons.
     */
    @Override
    public void onClick(View view) {
        if (view == this.updateProfileButton) {
            // Change text if user valid inputs before updating username/email
            if (this.updateProfileButton.getText().toString().equals(getString(R.string.update_profile))) {
                // The first click enters edit mode: the email field is enabled for everyone and
                // the name field only for supervisors.
                this.updateProfileButton.setText(getString(R.string.submit_update));
                this.emailLayout.setEnabled(true);
                if (isSupervisor) {
                    this.fullNameLayout.setEnabled(true);
                }
                this.emailInput.requestFocus();
            } else {
                // Any later click, while the label is no longer update_profile, validates and then
                // submits.
                boolean validProfileInputs = !validateProfileFields();
                if (validProfileInputs) {
                    updateProfile();
                }
            }

        }

        if (view == this.updatePasswordButton) {
            toggleChangePasswordForm();
        }

        if (view == this.changePasswordButton) {
            // Nothing is sent unless every password check passes.
            boolean validPasswordInputs = !validatePasswordFields();
            if (validPasswordInputs) {
                changePassword();
            }
        }
    }

    /**
     * The session values and isSupervisor are settled here before any click can reach the request
     * methods.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_user_prfile);

        // enable up button
        getSupportActionBar().setTitle("User Profile");
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);

        session = new UserPrefs(this);
        this.fullName = session.getFullname();
        // The index-number field displays the session username.
        this.indexNumber = session.getUsername();
        this.token = session.getToken();
        this.email = session.getEmail();

        this.fullNameLayout = findViewById(R.id.layout_fullname);
        this.indexNumberLayout = findViewById(R.id.layout_index_number);
        this.emailLayout = findViewById(R.id.layout_email);
        this.oldPasswordLayout = findViewById(R.id.layout_old_password);
        this.newPasswordLayout = findViewById(R.id.layout_new_password);
        this.confirmPasswordLayout = findViewById(R.id.layout_confirm_password);

        this.fullNameInput = findViewById(R.id.edtFullName);
        this.indexNumberInput = findViewById(R.id.edtIndexNumber);
        this.emailInput = findViewById(R.id.edtEmail);
        this.oldPasswordInput = findViewById(R.id.edtOldPassword);
        this.newPasswordInput = findViewById(R.id.edtNewPassword);
        this.confirmPasswordInput = findViewById(R.id.edtConfirmPassword);

        this.updateProfileButton = findViewById(R.id.btnUpdateProfile);
        this.updatePasswordButton = findViewById(R.id.btnUpdatePassword);
        this.changePasswordButton = findViewById(R.id.btnChangePassword);

        this.updateProfileButton.setOnClickListener(this);
        this.changePasswordButton.setOnClickListener(this);
        this.updatePasswordButton.setOnClickListener(this);

        // DetermineAdmin role
        JSONArray roles;
        try {
            roles = new JSONArray(session.getRole());
            // Unlike the login redirect, which stops at the first known code, any entry with code
            // 1, 2 or 3 marks a supervisor. Example: [{"role":4},{"role":2}] sends the user to the
            // intern screen at login but is treated as a supervisor here. A JSON error stops the
            // scan and keeps the flag as set so far.
            for (int i = 0; i < roles.length(); i++) {
                int role = roles.getJSONObject(i).getInt("role");
                if (role == 3 || role == 2 || role == 1) {
                    isSupervisor = true;
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // Supervisors see "Username" instead of the index number hint
        if (isSupervisor) {
            // Supervisors see the label Username in place of the index-number hint.
            this.indexNumberLayout.setHint("Username");
        }

        this.fullNameInput.setText(this.fullName);
        this.indexNumberInput.setText(this.indexNumber);
        this.emailInput.setText(this.email);
    }


    /**
     * Adds no items; it only delegates to the superclass.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        // The up arrow enabled in onCreate closes this screen; the event is still passed on to the
        // superclass.
        if (id == android.R.id.home) {
            UserProfileActivity.this.finish();
        }
        return super.onOptionsItemSelected(item);
    }
}
