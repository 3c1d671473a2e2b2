/*
 * Signs a user in against the login endpoint and routes them to a supervisor or intern home screen
 * based on role codes saved in UserPrefs. On create, the activity wires the sign-in and
 * forgotten-password buttons and then calls redirectByRole, so a session already flagged as logged
 * in skips the form. A sign-in click calls login, which posts the credentials with Ion. Its
 * callback stores the tokens and profile fields in the shared UserPrefs and then calls
 * redirectByRole again, which reads back the roles just saved. The sign-in button is disabled
 * while a request is pending and re-enabled when the callback runs.
 */
package com.braravo;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Ion;
import com.koushikdutta.ion.Response;

import com.braravo.config.Endpoints;
import com.braravo.data.UserPrefs;
import com.braravo.intern.InternMainActivity;
import com.braravo.services.RegistrationApiService;
import com.braravo.supervisor.SupervisorMainActivity;
import com.google.android.material.textfield.TextInputEditText;
import com.google.firebase.messaging.FirebaseMessaging;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LoginActivity extends Activity {
    private Button signInButton;
    private Button forgetPasswordButton;
    private TextInputEditText usernameInput;
    private TextInputEditText passwordInput;
    private TextView errorMessageView;

    /**
     * Session store created in onCreate; every method here reads or writes it, so none of them may
     * run before onCreate assigns it.
     */
    UserPrefs session;


    /**
     * Leaves this screen only when the session is flagged as logged in and its role text parses as
     * a JSON array of objects with an integer role field. Codes 1, 2 and 3 open
     * SupervisorMainActivity, code 4 opens InternMainActivity, and finish removes the login screen
     * from the back stack. Example: a stored role of [{"role":5},{"role":4}] skips 5 and routes to
     * the intern screen.
     */
    private void redirectByRole() {
        if (session.isUserLoggedIn()) {
            JSONArray roles;
            Intent intent;
            try {
                roles = new JSONArray(session.getRole());
                // The first matching entry, in array order, picks the screen.
                for (int i = 0; i < roles.length(); i++) {
                    // getInt throws when an entry lacks a role key, which jumps to the catch and
                    // abandons the scan, so later entries are never examined.
                    int role = roles.getJSONObject(i).getInt("role");
                    if (role == 3 || role == 2 || role == 1) {
                        intent = new Intent(LoginActivity.this, SupervisorMainActivity.class);
                        startActivity(intent);
                        finish();
                        return;
                    } else if (role == 4) {
                        intent = new Intent(LoginActivity.this, InternMainActivity.class);
                        startActivity(intent);
                        finish();
                        return;
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
            // No known role, or roles that fail to parse: the form stays so the user can sign in
            // again.
        }
    }

    /**
     * Posts the username and password as form body parameters to the login URL. The button shows a
     * wait label and stays disabled until the callback fires, so repeated taps cannot send
     * duplicate requests.
     */
    private void login(final String username, String password) {
        signInButton.setText(getString(R.string.please_wait));
        signInButton.setEnabled(false);
        errorMessageView.setVisibility(View.INVISIBLE);
        Ion.with(this).load("POST", Endpoints.loginUrl)
                .setBodyParameter("username", username)
                .setBodyParameter("password", password)
                .asString().withResponse().setCallback(new FutureCallback<Response<String>>() {
            @Override
            public void onCompleted(Exception e, Response<String> result) {
                // A null exception means the HTTP exchange completed; a rejected sign-in still
                // arrives here, with error set to true in the JSON body.
                if (e == null) {
                    Log.d("LOGIN", result.getResult());
                    try {
                        JSONObject json = new JSONObject(result.getResult());
                        if (!json.getBoolean("error")) {

                            // Tokens come from response headers, not the body, and are saved
                            // before the data fields are read; if a later getString throws, the
                            // tokens stay stored but the logged-in flag is never set.
                            String token = result.getHeaders().getHeaders().get("X-token");
                            String refreshToken = result.getHeaders().getHeaders().get("refresh-token");

                            session.setToken(token);
                            session.setRefreshToken(refreshToken);

                            JSONObject data = json.getJSONObject("data");

                            //check if department is set before accessing
                            String department = data.isNull("department") ? "" : data.getString("department");

                            // These getString calls throw when a key is missing, which lands in
                            // the catch below with a generic toast.
                            String faculty = data.getString("faculty");
                            String fullName = data.getString("full_name");
                            String email = data.getString("email");
                            // Roles are kept as raw JSON text; redirectByRole and
                            // UserProfileActivity parse them later.
                            String roles = data.getString("roles");

                            // The flag must be set before redirectByRole runs, because that method
                            // does nothing unless the session reports logged in.
                            session.setUserLoggedIn(true);
                            session.setDepartment(department);
                            session.setFaculty(faculty);
                            session.setUsername(username);
                            session.setFullname(fullName);
                            session.setRole(roles);
                            session.setEmail(email);

                            Toast.makeText(LoginActivity.this, json.getString("message"), Toast.LENGTH_SHORT).show();
                            redirectByRole();
                        } else {
                            errorMessageView.setText(json.getString("message"));
                            errorMessageView.setVisibility(View.VISIBLE);
                        }
                    } catch (JSONException j) {
                        j.printStackTrace();
                        Toast.makeText(LoginActivity.this, "Error occurred, try again!", Toast.LENGTH_SHORT).show();
                    }

                    // Reached after both success and error replies, so the button is restored even
                    // after redirectByRole has finished the activity.
                    signInButton.setText(getString(R.string.login));
                    signInButton.setEnabled(true);
                } else {
                    // Transport failure, so no JSON was received and the session is left
                    // untouched.
                    e.printStackTrace();
                    signInButton.setText(getString(R.string.login));
                    signInButton.setEnabled(true);
                    Toast.makeText(LoginActivity.this, "Error occurred, try again!", Toast.LENGTH_SHORT).show();
                }

            }
        });
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);
        session = new UserPrefs(this);
        new RegistrationApiService(this);
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);

        // Turns on automatic Firebase Cloud Messaging token generation for this app.
        FirebaseMessaging.getInstance().setAutoInitEnabled(true);

        errorMessageView = findViewById(R.id.loginErrorMsg);
        usernameInput = findViewById(R.id.username);
        passwordInput = findViewById(R.id.password);
        signInButton = findViewById(R.id.sign_in_button);
        forgetPasswordButton = findViewById(R.id.forgetPassword);

        signInButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String username = usernameInput.getText().toString().replaceAll("'", "'").trim();
                String password = passwordInput.getText().toString().replaceAll("'", "'").trim();

                // Only the case where both fields are empty is blocked here; if either field has
                // text, the request goes to login.
                if (username.isEmpty() && password.isEmpty()) {
                    Toast.makeText(LoginActivity.this, "Username or password required", Toast.LENGTH_SHORT).show();
                } else {
                    login(username, password);
                }
            }
        });

        forgetPasswordButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens the reset-password address from string resources in whichever app handles
                // ACTION_VIEW for that URI.
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setData(Uri.parse(getString(R.string.reset_password_link)));
                startActivity(intent);
            }
        });

        // check if role is supervisor or intern and redirect accordingly
        redirectByRole();
    }
}
