/*
 * Shows a supervisor's assigned interns for a chosen session and region, and lets them open an
 * intern's details, change the intern's supervision status, message one intern or a whole region,
 * open the intern's location, or phone them. SupervisedInternLoader fills the list and is
 * restarted whenever the region spinner, the session picker or a successful status change alters
 * the filter. Tapping or long-pressing a row copies that row's text fields into activity fields,
 * and every later action (detail sheet, context menu, call, map and server requests) reads those
 * fields, so a row must be selected before any of them runs. Both server calls are form POSTs
 * through Ion with the stored token in an X-token header, and each reply is read as JSON with an
 * "error" flag and a "message".
 */
package com.braravo.supervisor;

import android.Manifest;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Ion;
import com.koushikdutta.ion.Response;

import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.google.android.material.textfield.TextInputEditText;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import com.braravo.R;
import com.braravo.config.Endpoints;
import com.braravo.data.UserPrefs;
import com.braravo.loader.SessionLoader;
import com.braravo.loader.SupervisedInternLoader;
import com.braravo.recycler.RecyclerItemClickListener;

public class SupervisorInternActivity extends AppCompatActivity {
    private String supervisorId;
    /**
     * Starts as "0" and is sent in list loads and messages until the session picker replaces it
     * with the id of the tapped session row.
     */
    private String sessionId = "0";
    private UserPrefs userPreferences;

    private RecyclerView internList;
    private SwipeRefreshLayout swipeRefresh;
    private ProgressBar progressBar;
    private SupervisedInternLoader internPresenter;
    private Spinner regionSpinner;
    /**
     * Holds the spinner's region name, or null when the placeholder is chosen; markSupervised and
     * sendMessage may rewrite it in place with hyphens for spaces.
     */
    private String selectedRegion;

    /**
     * These hold the row last tapped or long-pressed. A long press refreshes only the name, index
     * number, phone, location and status, so the other fields keep the values of the last tapped
     * row.
     */
    String internIndexNumber;
    String internFullName;
    String internRegion;
    String internDistrict;
    String internPhone;
    String internSchool;
    String internTown;
    String internFcmKey;
    String internLocation;
    /**
     * supervisionStatus is the status offered as the next action, the opposite of what the row
     * shows, while previousStatus keeps the row's shown value and is set only on a tap.
     */
    String supervisionStatus;
    String previousStatus;
    /**
     * Each caller of showMessageDialog sets one of these true and the other false; they pick the
     * dialog title and whether sendMessage addresses a region or one intern.
     */
    boolean messageToRegion = false;
    boolean messageToIntern = false;

    private Button messageGroupButton, sessionButton;
    private AlertDialog sessionDialog;

    List<String> regionNames = null;

    TextView indexNumberView, fullNameView, regionView, districtView, townView, schoolView,
    phoneView, sendMessageNameView, locationView, supervisedStatusView,
    internFcmKeyView, fcmKeyView;
    ImageButton locationButton, callButton, messageButton, supervisionButton;
    BottomSheetDialog detailSheet;
    AlertDialog messageDialog;
    Button sendMessageButton;

    ProgressDialog progressDialog;

    /**
     * Matched in onRequestPermissionsResult to recognise the CALL_PHONE request made by
     * checkCallPermission.
     */
    private static int callPermissionRequestCode = 1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_supervisor_intern);
        getSupportActionBar().setTitle("Assigned Interns");
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        userPreferences = new UserPrefs(this);
        supervisorId = userPreferences.getUsername();

        messageGroupButton = findViewById(R.id.btnMessageGroup);
        sessionButton = findViewById(R.id.btnSelectSession);
        internList = findViewById(R.id.recyclerView);
        swipeRefresh = findViewById(R.id.swipeRefresh);
        progressBar = findViewById(R.id.progressbar);

        // The loader is given the list, refresh layout and progress bar, and is restarted through
        // start(supervisorId, sessionId, region) whenever the filter changes.
        internPresenter = new SupervisedInternLoader(this,internList,swipeRefresh,progressBar);

        regionSpinner = findViewById(R.id.spinnerRegion);
        // The spinner must be set up after internPresenter exists, since its selection listener
        // calls the loader; the placeholder selection loads the list with no region filter.
        setupRegionSpinner();
        setupInternList();

        messageGroupButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Group messages go to selectedRegion; this button is shown only while a real
                // region is selected.
                messageToRegion = true;
                messageToIntern = false;
                showMessageDialog();
            }
        });

        sessionButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showSessionPicker();
            }
        });

    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);

        // Built from fields that onItemLongClick sets just before openContextMenu. The first item,
        // showing the intern's name, gets item id 0 and has no handler, so it serves as a header.
        menu.add(internFullName);
        // Reads e.g. "Mark As Supervised" when the row shows the not-supervised string.
        menu.add(0,1,0,"Mark As " + supervisionStatus);
        menu.add(0,2,0,"Open location in Maps");
        menu.add(0,3,0,"Call Intern");
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int id = item.getItemId();
        // These ids match the ones given in onCreateContextMenu; each is checked on its own and
        // the superclass result is returned in every case.
        if(id == 1){
            markSupervised();
        }
        if(id == 2){
            // A location reading the literal text "null" is treated as missing, so the map is not
            // opened.
            if(internLocation.equals("null")){
                Toast.makeText(SupervisorInternActivity.this,"location data not available",Toast.LENGTH_SHORT).show();
            }else{
                openLocationInMaps();
            }

        }
        if(id == 3){
            checkCallPermission();
        }
        return super.onContextItemSelected(item);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {


        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        // The up arrow enabled in onCreate closes this screen.
        if(id == android.R.id.home){
            finish();
        }
        return super.onOptionsItemSelected(item);
    }

    private void setupInternList() {
        // Registering the list lets openContextMenu on a long-pressed row show the menu built in
        // onCreateContextMenu.
        registerForContextMenu(internList);

        // Intern data is read back from the row's TextViews rather than from a data model, so the
        // row layout must contain every id looked up below.
        internList.addOnItemTouchListener(new RecyclerItemClickListener(this, internList, new RecyclerItemClickListener.OnItemClickListener() {
            @Override
            public void onItemClick(View view, int position) {

                // On a tap these view fields point at the row's views; showInternDetailDialog then
                // repoints them at the detail sheet's views.
                indexNumberView = view.findViewById(R.id.txtIndexNumber);
                fullNameView = view.findViewById(R.id.txtFullName);
                regionView = view.findViewById(R.id.txtRegion);
                districtView = view.findViewById(R.id.txtDistrict);
                schoolView = view.findViewById(R.id.txtSchool);
                townView = view.findViewById(R.id.txtTown);
                phoneView = view.findViewById(R.id.txtPhone);
                locationView = view.findViewById(R.id.locationCoordinates);
                supervisedStatusView = view.findViewById(R.id.supervisedStatus);
                fcmKeyView = view.findViewById(R.id.txtInternFCMkey);

                phoneView = view.findViewById(R.id.txtPhone);

                internIndexNumber = indexNumberView.getText().toString();
                internFullName = fullNameView.getText().toString();
                internRegion = regionView.getText().toString();
                internDistrict = districtView.getText().toString();
                internTown = townView.getText().toString();
                internSchool = schoolView.getText().toString();
                internPhone = phoneView.getText().toString();
                internFcmKey = fcmKeyView.getText().toString();
                internLocation = locationView.getText().toString();

                supervisionStatus = supervisedStatusView.getText().toString();
                // previousStatus keeps the row's shown status so the detail sheet can pick its
                // supervision icon.
                previousStatus = supervisionStatus;

                // The status offered as the next action is the opposite of the current one
                supervisionStatus = supervisionStatus.equals(getString(R.string.supervised)) ? getString(R.string.not_supervised) : getString(R.string.supervised);

                showInternDetailDialog();
            }

            @Override
            public void onItemLongClick(View view, int position) {

                // Local views are used here, so the activity's view fields keep pointing where
                // they did.
                TextView indexNumberView = view.findViewById(R.id.txtIndexNumber);
                TextView fullNameView = view.findViewById(R.id.txtFullName);
                TextView phoneView = view.findViewById(R.id.txtPhone);
                TextView locationView = view.findViewById(R.id.locationCoordinates);
                TextView supervisedStatusView = view.findViewById(R.id.supervisedStatus);

                internFullName = fullNameView.getText().toString();
                internIndexNumber = indexNumberView.getText().toString();
                internPhone = phoneView.getText().toString();
                internLocation = locationView.getText().toString();

                supervisionStatus = supervisedStatusView.getText().toString();
                // For example, a row showing the supervised string makes the menu offer the
                // not-supervised string.
                supervisionStatus = supervisionStatus.equals(getString(R.string.supervised)) ? getString(R.string.not_supervised) : getString(R.string.supervised);
                openContextMenu(view);
            }
        }));
    }

    private void setupRegionSpinner() {
        regionNames = new ArrayList<>();
        // Position 0 is a placeholder that means no region filter.
        regionNames.add("Select Region");
        regionNames.add("Greater Accra");
        regionNames.add("Ashanti");
        regionNames.add("Ahafo");
        regionNames.add("Bono");
        regionNames.add("Bono East");
        regionNames.add("Central");
        regionNames.add("Eastern");
        regionNames.add("North East");
        regionNames.add("Northern");
        regionNames.add("Oti");
        regionNames.add("Savannah");
        regionNames.add("Upper East");
        regionNames.add("Upper West");
        regionNames.add("Volta");
        regionNames.add("Western");
        regionNames.add("Western North");

        ArrayAdapter<String> arrayAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, regionNames);
        arrayAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        regionSpinner.setAdapter(arrayAdapter);

        regionSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                selectedRegion = parent.getItemAtPosition(position).toString();
                // The placeholder clears the filter and hides the group message button, since a
                // region message needs a region.
                if(selectedRegion.equals("Select Region")){
                    selectedRegion = null;
                    internPresenter.start(supervisorId,sessionId,null);
                    messageGroupButton.setVisibility(View.GONE);
                }else{
                    // Spaces become hyphens in the request, e.g. "Greater Accra" is sent as
                    // "Greater-Accra", while selectedRegion keeps the spaced name.
                    internPresenter.start(supervisorId,sessionId,selectedRegion.replace(" ","-"));
                    messageGroupButton.setVisibility(View.VISIBLE);
                }


            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

    }

    private void showSessionPicker() {
        AlertDialog.Builder builder = new AlertDialog.Builder(SupervisorInternActivity.this);
        // The dialog's list is filled asynchronously by SessionLoader, which shares the activity's
        // progress bar.
        View v = View.inflate(this, R.layout.custom_list, null);
        ListView list = v.findViewById(R.id.customList);

        SessionLoader sessionLoader = new SessionLoader(this, list, progressBar);
        sessionLoader.fetchSessions();

        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int i, long l) {
                TextView sessionid = view.findViewById(R.id.txtSessionId);
                TextView sessionname = view.findViewById(R.id.txtSessionName);

                // The tapped session becomes the filter for later loads, status changes and
                // messages.
                sessionId = sessionid.getText().toString();

                // This reload passes no region, whatever the spinner currently shows.
                internPresenter.start(supervisorId,sessionId,null);

                sessionButton.setText(sessionname.getText().toString());
                Log.d("LISTCLICK","Id: " + sessionid.getText().toString() + " name: " + sessionname.getText().toString());

                // sessionDialog is assigned below before show(), so it exists by the time a row
                // can be tapped.
                sessionDialog.dismiss();
            }
        });

        builder.setView(v);
        builder.setCancelable(true);
        sessionDialog = builder.create();
        sessionDialog.show();

    }

    /**
     * Only the selected intern's index number is posted; no target status is included in the body.
     * A blocking progress dialog stays up until the reply is handled.
     */
    private void markSupervised() {
        progressDialog = new ProgressDialog(SupervisorInternActivity.this);
        progressDialog.setMessage("Please wait...");
        progressDialog.show();

        Ion.with(SupervisorInternActivity.this)
        .load("POST", Endpoints.supervisedUrl)
        .setHeader("X-token",userPreferences.getToken())
        .setHeader("Content-Type",Endpoints.formContentType)
        .setBodyParameter("index_number",internIndexNumber)
        .asString().withResponse()
        .setCallback(new FutureCallback<Response<String>>() {
            @Override
            public void onCompleted(Exception e, Response<String> result) {
                // On a transport failure the dialog is closed and the method returns without
                // reloading the list.
                if (e != null) {
                    e.printStackTrace();
                    progressDialog.dismiss();
                    Toast.makeText(SupervisorInternActivity.this, "Error occurred, try again!", Toast.LENGTH_SHORT).show();
                    return;
                }

                Log.d("SUPERVISED", result.getResult());

                try {
                    JSONObject obj = new JSONObject(result.getResult());
                    boolean errorStatus = obj.getBoolean("error");
                    if(!errorStatus){
                        // The reload keeps the current session and region, with the region
                        // hyphenated as in the spinner path, e.g. "Upper East" becomes
                        // "Upper-East". The field itself is rewritten, so later requests see the
                        // hyphenated form.
                        if(selectedRegion != null && selectedRegion.contains(" ")){
                            selectedRegion = selectedRegion.replace(" ","-");
                        }
                        internPresenter.start(supervisorId,sessionId,selectedRegion);
                    }
                    // The server's message is shown whether or not it reported an error.
                    Toast.makeText(SupervisorInternActivity.this, obj.getString("message"), Toast.LENGTH_SHORT).show();
                } catch (JSONException e2) {
                    e2.printStackTrace();
                    Toast.makeText(SupervisorInternActivity.this, "Error occurred, try again!", Toast.LENGTH_SHORT).show();
                }
                progressDialog.dismiss();

            }
        });
    }

    private void showInternDetailDialog() {
        // Each call inflates a fresh view and replaces detailSheet, filling it from the fields set
        // by the row tap.
        View v = View.inflate(this, R.layout.layout_intern_list_detail_dialog, null);

        indexNumberView = v.findViewById(R.id.txtIndexNumber);
        fullNameView = v.findViewById(R.id.txtFullName);
        regionView = v.findViewById(R.id.txtRegion);
        districtView = v.findViewById(R.id.txtDistrict);
        schoolView = v.findViewById(R.id.txtSchool);
        townView = v.findViewById(R.id.txtTown);
        phoneView = v.findViewById(R.id.txtPhone);
        sendMessageNameView = v.findViewById(R.id.txtSendMessageName);
        locationView = v.findViewById(R.id.locationCoordinates);
        supervisedStatusView = v.findViewById(R.id.txtSupervisedStatus);
        internFcmKeyView = v.findViewById(R.id.txtInternFCMkey);

        locationButton = v.findViewById(R.id.imgButtonLocation);
        callButton = v.findViewById(R.id.imgButtonCall);
        messageButton = v.findViewById(R.id.imgButtonMessage);
        supervisionButton = v.findViewById(R.id.imgButtonSupervision);

        // The icon shows the action on offer: an uncheck icon for a supervised intern, a check
        // icon for one not supervised; any other status keeps the layout's default icon.
        if(previousStatus.equalsIgnoreCase("supervised")){
            supervisionButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_uncheck_black));
        }else if(previousStatus.equalsIgnoreCase("Not supervised")){
            supervisionButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_check_black));
        }

        indexNumberView.setText(internIndexNumber);
        fullNameView.setText(internFullName);
        regionView.setText(internRegion);
        districtView.setText(internDistrict);
        townView.setText(internTown);
        schoolView.setText(internSchool);
        phoneView.setText(internPhone);
        locationView.setText(internLocation);
        // Only the first word of the full name is used, e.g. "A B" gives "Send message to A".
        sendMessageNameView.setText("Send message to " + internFullName.split(" ")[0]);
        // For example "Mark A as not supervised", using the lower-cased next status.
        supervisedStatusView.setText("Mark " + internFullName.split(" ")[0] + " as " + supervisionStatus.toLowerCase());
        internFcmKeyView.setText(internFcmKey);

        callButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                checkCallPermission();
            }
        });

        messageButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                messageToRegion = false;
                messageToIntern = true;
                showMessageDialog();
            }
        });

        locationButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(internLocation.equals("null")){
                   Toast.makeText(SupervisorInternActivity.this,internFullName.split(" ")[0] +" has not added his location",Toast.LENGTH_LONG).show();
                }else{
                    openLocationInMaps();
                    // The sheet closes only when the map opens; when the toast shows, it stays
                    // open.
                    detailSheet.dismiss();
                }
            }
        });

        supervisionButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The sheet closes at once while the request continues under its own progress
                // dialog.
                markSupervised();
                detailSheet.dismiss();
            }
        });

        detailSheet = new BottomSheetDialog(this);
        detailSheet.setContentView(v);
        detailSheet.show();

    }

    private void showMessageDialog() {
        // A new dialog is built on every call; the region title uses selectedRegion as stored,
        // which may already be hyphenated by an earlier request.
        messageDialog = new AlertDialog.Builder(this).create();
        if(messageToRegion){
            messageDialog.setTitle("Message " + selectedRegion + " interns" );
        }
        if(messageToIntern){
            messageDialog.setTitle("Message " + internFullName );
        }


        View v = View.inflate(this, R.layout.custom_message_layout, null);
        messageDialog.setView(v);

        TextInputEditText messageText = v.findViewById(R.id.txtEnterMessage);
        sendMessageButton = v.findViewById(R.id.btnSendMessage);

        sendMessageButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String message = messageText.getText().toString().replaceAll("'","'");
                // Only an empty string is refused; text made only of spaces is still sent.
                if(!message.isEmpty()){
                    sendMessage(message);
                }else{
                    Toast.makeText(SupervisorInternActivity.this,"Enter Message",Toast.LENGTH_SHORT).show();
                }

            }
        });

        messageDialog.show();
    }

    private void sendMessage(String message) {
        // The button stays disabled while the request runs so repeated taps cannot send again; the
        // callback re-enables it.
        sendMessageButton.setText(getString(R.string.please_wait));
        sendMessageButton.setEnabled(false);
        String receiver = "";

        // Ion's body parameters map each key to a list of values; singletonList gives each key
        // exactly one.
        Map<String,List<String>> params = new HashMap<>();
        params.put("message", Collections.singletonList(message));
        params.put("sessionId", Collections.singletonList(sessionId));
        params.put("full_name", Collections.singletonList(userPreferences.getFullname()));

        // The receiver is the hyphenated region name for a group message, or the intern's index
        // number for a single message.
        if(messageToRegion){
            if(selectedRegion != null && selectedRegion.contains(" ")){
                selectedRegion = selectedRegion.replace(" ", "-");
            }
            params.put("type",Collections.singletonList("region"));
            receiver =  selectedRegion;
            params.put("receiver",Collections.singletonList(receiver));
        }else if(messageToIntern){
            params.put("type",Collections.singletonList("intern"));
            receiver = internIndexNumber;
            params.put("receiver",Collections.singletonList(receiver));
        }

        Ion.with(this)
        .load("POST",Endpoints.noticesUrl)
        .setHeader("X-token",userPreferences.getToken())
        .setHeader("Content-Type",Endpoints.formContentType)
        .setBodyParameters(params)
        .asString().withResponse().setCallback(new FutureCallback<Response<String>>() {
            @Override
            public void onCompleted(Exception e, Response<String> result) {
                if (e != null) {
                    e.printStackTrace();
                    Toast.makeText(SupervisorInternActivity.this,"No connection",Toast.LENGTH_SHORT).show();
                    sendMessageButton.setText(getString(R.string.send_message));
                    sendMessageButton.setEnabled(true);
                    return;
                }

                Log.d("SEND_NOTICE", result.getResult());
                try {
                    JSONObject obj = new JSONObject(result.getResult());
                    boolean errorStatus = obj.getBoolean("error");
                    // The dialog closes only on success; the server's message is shown in both
                    // cases.
                    if(!errorStatus){
                        Toast.makeText(SupervisorInternActivity.this,obj.getString("message"),Toast.LENGTH_SHORT).show();
                        messageDialog.dismiss();
                    }else{
                        Toast.makeText(SupervisorInternActivity.this,obj.getString("message"),Toast.LENGTH_SHORT).show();
                    }
                } catch (JSONException e2) {
                    e2.printStackTrace();
                    Toast.makeText(SupervisorInternActivity.this, "Error occurred, try again!", Toast.LENGTH_SHORT).show();
                }
                // Reached after both the JSON and parse-failure paths; the transport-failure path
                // restores the button itself before returning.
                sendMessageButton.setText(getString(R.string.send_message));
                sendMessageButton.setEnabled(true);

            }
        });
    }

    private void openLocationInMaps() {
        // The stored location text is placed into the search query as it stands.
        startActivity(new Intent(Intent.ACTION_VIEW,
                Uri.parse("https://www.google.com/maps/search/?api=1&query=" + internLocation)));
    }

    private void checkCallPermission() {
        // When permission is missing it is only requested; onRequestPermissionsResult does not
        // start the call, so the user must choose the call action again.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.CALL_PHONE) == PackageManager.PERMISSION_GRANTED) {
            showCallDialog();
        }else{
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.CALL_PHONE}, callPermissionRequestCode);
        }
    }

    private void showCallDialog(){
        String inputPhone = internPhone;

        // A phone field that holds two numbers has a separator at index 10; a single number with
        // its country code has a digit there
        if(inputPhone.length() > 10 && !Character.isDigit(inputPhone.charAt(10))){
            // The split point is fixed, so the first number must be exactly ten characters long.
            int splitIndex = 10;
            // The split is at that separator. For example, "0241234567,0501234567" gives
            // "0241234567" and "0501234567".
            final String firstPart = inputPhone.substring(0,splitIndex);
            final String lastPart = inputPhone.substring(splitIndex+1);
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setMessage("Pick Number");
            builder.setPositiveButton(firstPart, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    dialNumber(firstPart);
                }
            });
            builder.setNeutralButton(lastPart, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    dialNumber(lastPart);
                }
            });
            builder.create().show();
        }else{
            // A value of ten characters or fewer, such as "0241234567", is dialled whole.
            dialNumber(internPhone);
        }
    }

    private void dialNumber(String phone){
        // ACTION_CALL places the call without a dialer confirmation and needs CALL_PHONE, which is
        // why every call path goes through checkCallPermission.
        Intent intent = new Intent(Intent.ACTION_CALL);
        intent.setData(Uri.parse("tel:" + phone));
        startActivity(intent);
    }


    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode == callPermissionRequestCode) {
            // Only a denial is reported, including an empty result array from a cancelled request;
            // a grant does nothing further here.
            if (!(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                Toast.makeText(this, R.string.permission_denied, Toast.LENGTH_SHORT).show();
            }
        }
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }
}
