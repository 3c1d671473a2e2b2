/*
 * Calls the backend through Ion to show the registration window, to refresh an expired access
 * token and to upload a push key. All three requests read credentials from one UserPrefs instance.
 * When the registration-window request or the push-key upload gets a 401 status, its callback
 * parses the body's "message" and hands it to handleExpiredToken. That method posts the refresh
 * token and either stores the new access token or, if the refresh token has also expired, clears
 * the preferences and opens the login screen. Results arrive in callbacks after the calling method
 * has returned, so callers see no return value.
 */
package com.braravo.services;

import android.content.Context;
import android.content.Intent;
import android.text.Html;
import android.util.Log;
import android.widget.TextView;
import android.widget.Toast;

import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Ion;
import com.koushikdutta.ion.Response;

import com.braravo.LoginActivity;
import com.braravo.config.Endpoints;
import com.braravo.data.UserPrefs;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RegistrationApiService {
    /**
     * Used to build every Ion request, and also to start the login screen and show a Toast when
     * the session expires.
     */
    private Context context;
    /**
     * Holds the access token, refresh token, username and cached registration text that every
     * request here reads or writes.
     */
    private UserPrefs prefs;

    public RegistrationApiService(Context context) {
        this.context = context;
        prefs = new UserPrefs(context);
    }

    /**
     * function to check registration duration
     * @param tvDuration pass textview where message is displayed
     */
    public void loadRegistrationDuration(TextView tvDuration) {
        // Shows the cached text right away; the network result below replaces it only when the
        // server reports no error.
        tvDuration.setText(Html.fromHtml(prefs.getRegDuration()));

        Ion.with(context).load("GET", Endpoints.regDurationUrl)
                .setHeader("X-token", prefs.getToken())
                .setHeader("Content-Type", Endpoints.formContentType)
                .asString()
                .withResponse()
                .setCallback(new FutureCallback<Response<String>>() {
                    @Override
                    public void onCompleted(Exception e, Response<String> result) {
                        if (e == null) {
                            // A 401 starts a token refresh but does not stop this callback; the
                            // same body is still parsed below and the request is not retried. The
                            // refreshed token only helps later calls that read prefs.getToken().
                            if (result.getHeaders().code() == 401) {
                                //handle expired token
                                try {
                                    JSONObject jsonObject = new JSONObject(result.getResult());
                                    String message = jsonObject.getString("message");
                                    handleExpiredToken(message);
                                } catch (JSONException e1) {
                                    e1.printStackTrace();
                                }
                            }

                            Log.d("REG_DURATION", result.getResult());
                            try {
                                JSONObject object = new JSONObject(result.getResult());
                                String message = "";
                                // A missing "error" key throws JSONException, which is caught
                                // below. When "error" is true, the view keeps the cached text.
                                if (!object.getBoolean("error")) {

                                    String endDate;
                                    String startDate;

                                    JSONArray data = object.getJSONArray("data");

                                    // Only the first element of "data" is used. An empty array
                                    // stores a fixed "not yet started" text instead of dates.
                                    if (data.length() != 0) {
                                        JSONObject jobj = data.getJSONObject(0);

                                        startDate = jobj.getString("start_date");
                                        endDate = jobj.getString("end_date");

                                        // Parses the server's 24-hour timestamps. For example, an
                                        // hour of 14 comes out as 02 with PM through the "hh:mm a"
                                        // pattern below.
                                        SimpleDateFormat dateJSONFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

                                        Date startDateObj = null;
                                        Date endDateObj = null;

                                        try {
                                            startDateObj = dateJSONFormat.parse(startDate);
                                            endDateObj = dateJSONFormat.parse(endDate);

                                        } catch (ParseException ex) {
                                            ex.printStackTrace();
                                        }

                                        // Formats the dates with day and month names in the
                                        // device's default locale.
                                        SimpleDateFormat dateFormat = new SimpleDateFormat("EEE dd MMM, hh:mm a", Locale.getDefault());
                                        String startDateFormat = dateFormat.format(startDateObj);
                                        String endDateFormat = dateFormat.format(endDateObj);

                                        // Builds HTML so that Html.fromHtml renders the line
                                        // breaks and bold dates. Storing it in prefs lets the next
                                        // call show it immediately at the top of this method.
                                        message = "Registration Duration: <br />Starts on <b>" + startDateFormat + "</b>  <br />" +
                                                "Ends on <b>" + endDateFormat + "</b>";

                                        prefs.setRegDuration(message);
                                    } else {
                                        prefs.setRegDuration("Registration has not yet started. Check again later");
                                    }

                                    // Both branches write to prefs first and are then displayed
                                    // from prefs, so the view always matches the cached value.
                                    tvDuration.setText(Html.fromHtml(prefs.getRegDuration()));
                                }
                            } catch (JSONException e2) {
                                e2.printStackTrace();
                            }
                        } else {
                            // A network failure is only printed; the view keeps showing whatever
                            // cached text was set at the start.
                            e.printStackTrace();
                        }
                    }
                });
    }

    /**
     * function to handle expired message
     *
     * @param message message
     */
    public void handleExpiredToken(String message) {
        Log.d("MSG_401", message);
        // Only the message "Expired token", compared case-insensitively, triggers a refresh. Any
        // other 401 message is just logged.
        if (message.equalsIgnoreCase("Expired token")) {

            // The refresh request sends the refresh token, not the access token, in X-token and
            // identifies the user by the stored username in the form body.
            Ion.with(context).load("POST", Endpoints.refreshTokenUrl)
                    .setHeader("Content-Type", Endpoints.formContentType)
                    .setHeader("X-token", prefs.getRefreshToken())
                    .addHeader("User-Agent", "mobile-app")
                    .setBodyParameter("username", prefs.getUsername())
                    .asString()
                    .withResponse()
                    .setCallback(new FutureCallback<Response<String>>() {
                        @Override
                        public void onCompleted(Exception e, Response<String> result) {
                            if (e == null) {
                                Log.d("UPDATED_TOKEN", result.getResult());
                                // A 401 on the refresh request means the refresh token itself may
                                // be expired. The body's message decides whether to end the
                                // session.
                                if (result.getHeaders().code() == 401) {
                                    //remove preferences
                                    try {
                                        JSONObject jsonObject = new JSONObject(result.getResult());
                                        String refreshMessage = jsonObject.getString("message");

                                        if (refreshMessage.equalsIgnoreCase("Expired token")) {
                                            // Clears every stored value before opening the login
                                            // screen, so later requests have no stale tokens to
                                            // send.
                                            prefs.clear();
                                            context.startActivity(new Intent(context, LoginActivity.class));
                                            Toast.makeText(context, "Session expired. Login to continue", Toast.LENGTH_SHORT).show();
                                        }
                                    } catch (JSONException e1) {
                                        e1.printStackTrace();
                                    }
                                } else if (result.getHeaders().getHeaders().get("X-token") != null) {
                                    String updatedToken = result.getHeaders().getHeaders().get("X-token");
                                    prefs.setToken(updatedToken);
                                    Log.d("refresh: ", updatedToken);
                                }
                            } else {
                                e.printStackTrace();
                            }
                        }
                    });
        }
    }

    /**
     * function to update FCM registration key
     */
    public void updateFcmKey(String fcmKey) {
        // Sends the push key as the form field "fcm_key", authenticated with the current access
        // token.
        Ion.with(context).load("POST", Endpoints.fcmUrl)
                .setHeader("X-token", prefs.getToken())
                .setHeader("Content-Type", Endpoints.formContentType)
                .setBodyParameter("fcm_key", fcmKey)
                .asString()
                .withResponse()
                .setCallback(new FutureCallback<Response<String>>() {
                    @Override
                    public void onCompleted(Exception e, Response<String> result) {
                        if (e == null) {
                            // Handles a 401 the same way as the registration request: it tries a
                            // refresh, but the upload is not resent with the new token.
                            if (result.getHeaders().code() == 401) {
                                //handle expired token
                                try {
                                    JSONObject jsonObject = new JSONObject(result.getResult());
                                    String message = jsonObject.getString("message");
                                    handleExpiredToken(message);
                                } catch (JSONException e1) {
                                    e1.printStackTrace();
                                }
                            }

                            // The response is only logged and parsed; nothing in it changes stored
                            // state.
                            Log.d("UPDATED_FCM", result.getResult());
                            try {
                                JSONObject jsonObject = new JSONObject(result.getResult());
                            } catch (JSONException e1) {
                                e1.printStackTrace();
                            }
                        } else {
                            e.printStackTrace();
                        }
                    }
                });
    }
}
