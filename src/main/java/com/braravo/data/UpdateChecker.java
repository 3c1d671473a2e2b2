/*
 * Asks a server whether this build is current and acts on the answer. It records an expired flag
 * in UserPrefs, may show an update dialog, or, when called from the update screen with a current
 * version, finishes that screen and opens LoginActivity. checkVersion sends an asynchronous Ion
 * GET. Its callback reads a JSON body with an "error" flag and a "data" object holding
 * version_status and update_message. showUpdateDialog keeps the dialog's views in fields so the
 * click listeners can reach them. shareApp sends a plain-text share intent with the app link.
 */
package com.braravo.data;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Ion;
import com.koushikdutta.ion.Response;

import com.braravo.LoginActivity;
import com.braravo.R;
import com.braravo.config.Endpoints;

import org.json.JSONException;
import org.json.JSONObject;

public class UpdateChecker {

    /**
     * Supplies the context for dialogs, string resources and every intent started here.
     */
    Activity activity;
    private UserPrefs preferences;
    private RelativeLayout updateLayout;
    private TextView cancelButton,titleView, messageView;
    /**
     * Assigned in showUpdateDialog before show() and read later by the cancel listener.
     */
    private AlertDialog dialog;
    private Button updateButton;

    public UpdateChecker(Activity activity) {
        this.activity = activity;
        preferences = new UserPrefs(activity);
    }


    private void showUpdateDialog(String update_message){

        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(activity);
        View dialogView = View.inflate(activity, R.layout.layout_message, null);

        titleView = dialogView.findViewById(R.id.txtPromptMessageTitle);
        messageView = dialogView.findViewById(R.id.txtPromptMessage);
        updateLayout = dialogView.findViewById(R.id.layoutUpdateMessage);
        cancelButton = dialogView.findViewById(R.id.btnCancel);
        updateButton =dialogView.findViewById(R.id.btnUpdateApp);

        // The layout's own buttons are hidden, so the dialog relies on the builder's positive and
        // negative buttons.
        updateButton.setVisibility(View.GONE);
        cancelButton.setVisibility(View.GONE);
        updateLayout.setVisibility(View.VISIBLE);

        titleView.setText("Update Available");
        messageView.setText(update_message);
        // An empty server message is replaced by the default text.
        if (update_message.isEmpty()) messageView.setText("New Version is available with new features. Tap update to update to the current version");


        cancelButton.setOnClickListener(v -> dialog.dismiss());

        // Opens the app_link string resource with ACTION_VIEW, usually in a browser or store app.
        dialogBuilder.setPositiveButton("UPDATE", (dialog, which) -> {
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setData(Uri.parse(activity.getString(R.string.app_link)));
            activity.startActivity(intent);
        });

        // A null listener means the negative button only dismisses the dialog.
        dialogBuilder.setNegativeButton("Cancel", null);

        updateButton.setOnClickListener(v -> {
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setData(Uri.parse(activity.getString(R.string.app_link)));
            activity.startActivity(intent);
        });

        dialogBuilder.setView(dialogView);
        dialog = dialogBuilder.create();
        // Back presses and touches outside the dialog do not close it, so it closes only through
        // its buttons.
        dialog.setCancelable(false);
        dialog.show();
    }




    public void checkVersion(String callingActivity){

        // Sends a fixed "3.0.5" version name and the platform as query parameters. The callback
        // runs only when the response or a failure arrives.
        Ion.with(activity).load("GET",Endpoints.appVersionUrl)
                .addQuery("version_name", "3.0.5")
                .addQuery("platform","android")
                .asString()
                .withResponse()
                .setCallback(new FutureCallback<Response<String>>() {
                    @Override
                    public void onCompleted(Exception e, Response<String> result) {
                        if (e == null) {
                            String jsonString = result.getResult();
                            Log.d("APP_VERSION", jsonString);

                            try {
                                JSONObject jsonObject = new JSONObject(jsonString);
                                boolean error = jsonObject.getBoolean("error");
                                if (!error){
                                    // getString yields "null" when "data" is JSON null. That case
                                    // means the server has no version record, so the app is marked
                                    // not expired and the method returns early.
                                    if (jsonObject.getString("data").equals("null")){
                                        preferences.setAppExpired(false);
                                        // The screen is left only when called with
                                        // "updateActivity", compared without case; other callers
                                        // stay where they are.
                                        if (callingActivity.equalsIgnoreCase("updateActivity")) {
                                            activity.finish();
                                            activity.startActivity(new Intent(activity, LoginActivity.class));
                                        }
                                        return;
                                    }

                                    JSONObject data = jsonObject.getJSONObject("data");
                                    String versionStatus = data.getString("version_status");
                                    String update = data.getString("update_message");

                                    if (versionStatus.equalsIgnoreCase("current")){
                                        preferences.setAppExpired(false);
                                        if (callingActivity.equalsIgnoreCase("updateActivity")) {
                                            activity.finish();
                                            activity.startActivity(new Intent(activity, LoginActivity.class));
                                        }
                                    }else if (versionStatus.equalsIgnoreCase("outdated")){
                                        showUpdateDialog(update);
                                        preferences.setAppExpired(false);
                                    }else if (versionStatus.equalsIgnoreCase("DISCONTINUED")){
                                        preferences.setAppExpired(true);
                                    }else{
                                        preferences.setAppExpired(false);
                                    }


                                }else {
                                    // A server-side error also clears the expired flag.
                                    preferences.setAppExpired(false);
                                }

                            } catch (JSONException ignored) {
                                // Malformed JSON or a missing key ends the check here and leaves
                                // the stored flag as it was. A network failure in the branch below
                                // does the same.
                                ignored.printStackTrace();
                            }




                        }else {
                            e.printStackTrace();
                        }
                    }


                });

    }

    public void shareApp(){
        Intent sendIntent = new Intent();
        sendIntent.setAction(Intent.ACTION_SEND);
        // The shared text is download_text, two spaces, then the app link, offered through a
        // chooser titled "Share To".
        sendIntent.putExtra(Intent.EXTRA_TEXT, activity.getString(R.string.download_text) + "  "+ activity.getString(R.string.app_link));
        sendIntent.setType("text/plain");
        activity.startActivity(Intent.createChooser(sendIntent, "Share To"));
    }

}
