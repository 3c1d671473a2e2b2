/*
 * Lets a signed-in intern enter and submit the details of their internship school: phone, region,
 * district, town, school name and map coordinates. When the view is created it fills the name and
 * index fields from saved preferences and shows any cached school record from the local database.
 * It then fetches the record from the server, caches it and shows it again. Picking a region
 * reloads the district list from a raw text resource and rebuilds the district spinner, and a
 * saved district is reselected once its list loads. Location capture goes through a permission
 * check, a warning dialog and a map screen, and submitting validates the fields into instance
 * fields before posting them to the same endpoint.
 */
package com.braravo.intern.registration;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Ion;
import com.koushikdutta.ion.Response;

import com.braravo.R;
import com.braravo.config.Endpoints;
import com.braravo.data.DatabaseHelper;
import com.braravo.data.UserPrefs;
import com.braravo.location.GoogleMaps;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as the click listener for both the register and the track-location buttons, so onClick
 * tells them apart by comparing the clicked view with each field.
 */
public class SchoolRegistrationFragment extends Fragment implements View.OnClickListener {

    private Spinner regionSpinner, districtSpinner;
    private TextInputLayout phoneLayout, schoolNameLayout, townLayout;
    private Button registerButton, trackLocationButton;
    private View rootView;
    private UserPrefs sessionManager;
    private String name, indexNumber;
    /**
     * These hold the values that are sent on submit. validateInputs sets phone, schoolName and
     * town, the spinner listeners and loadSavedSchool set region and district, and district stays
     * null until a district is picked or loaded from the cache.
     */
    private String phone, region, district = null, schoolName, town;
    private TextInputEditText nameEditText, indexNumberEditText, phoneEditText, schoolNameEditText, townEditText;
    /**
     * The same code tags both the location permission request and the map activity result, and
     * each callback checks it.
     */
    private int locationRequestCode = 1;
    private DatabaseHelper databaseHelper;
    private ProgressBar progressBar;
    /**
     * Index 0 is the "Select Region" prompt, and the other entries must match the region names
     * tested in the region listener.
     */
    List<String> regions = null; //List of regions
    /**
     * Shared backing list for the district adapter. It is cleared and refilled in place on each
     * region change, so it must exist before the region spinner is set up.
     */
    private List<String> districts = null; //List of districts
    /**
     * The text "null" marks that no location has been captured. It is tested by loadSavedSchool
     * and is sent as is when nothing has been tracked.
     */
    private String coordinates = "null";

    @Override
    public void onCreate(Bundle savedInstance) {
        super.onCreate(savedInstance);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_school_registration, container, false);

        // Preferences supply the user's name, username, token and registration status; the
        // database helper backs the offline cache of the school record.
        sessionManager = new UserPrefs(rootView.getContext());
        name = sessionManager.getFullname();
        indexNumber = sessionManager.getUsername();
        databaseHelper = new DatabaseHelper(rootView.getContext());

        //UI findings
        regionSpinner = rootView.findViewById(R.id.spinnerRegion);
        districtSpinner = rootView.findViewById(R.id.spinnerDistrict);
        phoneLayout = rootView.findViewById(R.id.layout_phone);
        schoolNameLayout = rootView.findViewById(R.id.layout_schoolName);
        townLayout = rootView.findViewById(R.id.layout_town);
        nameEditText = rootView.findViewById(R.id.edtName);
        indexNumberEditText = rootView.findViewById(R.id.edtIndexNumber);
        phoneEditText = rootView.findViewById(R.id.edtPhone);
        schoolNameEditText = rootView.findViewById(R.id.edtSchoolName);
        townEditText = rootView.findViewById(R.id.edtTown);
        registerButton = rootView.findViewById(R.id.btnRegisterSchool);
        trackLocationButton = rootView.findViewById(R.id.trackGoogleLocation);
        progressBar = rootView.findViewById(R.id.progressBar);

        registerButton.setOnClickListener(this);
        trackLocationButton.setOnClickListener(this);

        nameEditText.setText(name);
        indexNumberEditText.setText(indexNumber);

        // Exact text match against the stored registration status: only this value disables
        // submitting and relabels the button.
        if (sessionManager.getRegDuration().equals("Registration Closed!")) {
            registerButton.setEnabled(false);
            registerButton.setText(R.string.registration_closed);
        } else {
            registerButton.setEnabled(true);
            registerButton.setText(getString(R.string.register));
        }

        // Created before the region spinner is set up, because that spinner's first selection
        // event clears and fills this list.
        districts = new ArrayList<>(); //List of districts

        // The region spinner goes first, since fetchSchoolDetails and loadSavedSchool look up the
        // saved region in the regions list it builds.
        setupRegionSpinner();
        fetchSchoolDetails();

        return rootView;
    }

    @Override
    public void onClick(View view) {
        // validateInputs returns true when a check fails, so the request is sent only when it
        // returns false.
        if (view == registerButton && !validateInputs()) {
            submitRegistration();
        }

        if (view == trackLocationButton) {
            // Without fine location permission the system prompt is shown first, and
            // onRequestPermissionsResult opens the dialog if the user grants it.
            if (ContextCompat.checkSelfPermission(getContext(), Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                requestPermissions(new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, locationRequestCode);
            } else {
                showLocationDialog();
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        // The coordinates come back from the map screen as a string extra named "coordinates". A
        // cancel resets them to the "null" marker, so a stale value is not submitted.
        if (requestCode == locationRequestCode) {
            if (resultCode == Activity.RESULT_OK) {
                coordinates = data.getStringExtra("coordinates");
                Log.d("COORDINATES", coordinates);
                trackLocationButton.setText(R.string.location_updated);
                trackLocationButton.setTextColor(Color.BLUE);
            }

            if (resultCode == Activity.RESULT_CANCELED) {
                coordinates = "null";
                Toast.makeText(getActivity(), "canceled", Toast.LENGTH_SHORT).show();
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        if (requestCode == locationRequestCode) {
            // Only the first result is read because exactly one permission is requested; an empty
            // result array counts as denied.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                showLocationDialog();
            } else {
                Toast.makeText(getActivity(),
                        R.string.permission_denied, Toast.LENGTH_SHORT).show();
            }
        }
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    /**
     * Builds the fixed region list and loads district data whenever the region changes. Each
     * region maps to one raw resource of district names, read one name per line.
     */
    private void setupRegionSpinner() {
        regions = new ArrayList<>();
        regions.add("Select Region");
        regions.add("Greater Accra");
        regions.add("Ashanti");
        regions.add("Ahafo");
        regions.add("Bono");
        regions.add("Bono East");
        regions.add("Central");
        regions.add("Eastern");
        regions.add("North East");
        regions.add("Northern");
        regions.add("Oti");
        regions.add("Savannah");
        regions.add("Upper East");
        regions.add("Upper West");
        regions.add("Volta");
        regions.add("Western");
        regions.add("Western North");

        ArrayAdapter<String> spinnerAdapter = new ArrayAdapter<>(rootView.getContext(), android.R.layout.simple_spinner_item, regions);
        spinnerAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        regionSpinner.setAdapter(spinnerAdapter);
        regionSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int position, long id) {
                // For example, picking "Ashanti" clears the current districts, appends the lines
                // of R.raw.ashanti, and builds a new district adapter over the same list.
                region = adapterView.getItemAtPosition(position).toString();

                // Clearing is needed because loadDistricts only appends; without it districts from
                // earlier regions would pile up. On the prompt entry nothing is loaded and the old
                // list stays.
                if (!region.equals("Select Region")) {
                    districts.clear();
                }

                if (region.equals("Greater Accra")) {
                    loadDistricts(adapterView.getContext(), R.raw.greateraccra);
                }

                if (region.equals("Ashanti")) {
                    loadDistricts(adapterView.getContext(), R.raw.ashanti);
                }

                if (region.equals("Ahafo")) {
                    loadDistricts(adapterView.getContext(), R.raw.ahafo);
                }

                if (region.equals("Bono")) {
                    loadDistricts(adapterView.getContext(), R.raw.bono);
                }

                if (region.equals("Bono East")) {
                    loadDistricts(adapterView.getContext(), R.raw.bonoeast);
                }

                if (region.equals("Central")) {
                    loadDistricts(adapterView.getContext(), R.raw.central);
                }

                if (region.equals("Eastern")) {
                    loadDistricts(view.getContext(), R.raw.eastern);
                }

                if (region.equals("North East")) {
                    loadDistricts(adapterView.getContext(), R.raw.northeast);
                }

                if (region.equals("Northern")) {
                    loadDistricts(adapterView.getContext(), R.raw.northern);
                }

                if (region.equals("Oti")) {
                    loadDistricts(adapterView.getContext(), R.raw.oti);
                }

                if (region.equals("Savannah")) {
                    loadDistricts(adapterView.getContext(), R.raw.savannah);
                }

                if (region.equals("Upper East")) {
                    loadDistricts(adapterView.getContext(), R.raw.uppereast);
                }

                if (region.equals("Upper West")) {
                    loadDistricts(adapterView.getContext(), R.raw.upperwest);
                }

                if (region.equals("Volta")) {
                    loadDistricts(adapterView.getContext(), R.raw.volta);
                }

                if (region.equals("Western")) {
                    loadDistricts(adapterView.getContext(), R.raw.western);
                }

                if (region.equals("Western North")) {
                    loadDistricts(adapterView.getContext(), R.raw.westernnorth);
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {
            }
        });
    }

    /**
     * A new adapter is created on every region change over the shared districts list, and the
     * listener copies the picked name into district.
     */
    private void setupDistrictSpinner() {
        ArrayAdapter<String> spinnerAdapter = new ArrayAdapter<>(rootView.getContext(), android.R.layout.simple_spinner_item, districts);
        spinnerAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        districtSpinner.setAdapter(spinnerAdapter);
        districtSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int position, long id) {
                district = adapterView.getItemAtPosition(position).toString();
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {
            }
        });

        // This reselects a district that was loaded from the cache if it appears in the new list.
        // indexOf gives -1 when the name is absent.
        districtSpinner.setSelection(districts.indexOf(district));
    }

    /**
     * The map activity is started for a result under locationRequestCode, and onActivityResult
     * reads the coordinates it returns.
     */
    private void openLocationPicker() {
        Intent intent = new Intent(getActivity(), GoogleMaps.class);
        startActivityForResult(intent, locationRequestCode);
    }

    /**
     * Shown before the map opens so the user knows to capture the location at the school itself.
     * It cannot be dismissed, only continued.
     */
    private void showLocationDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(requireContext());
        builder.setTitle("IMPORTANT");
        builder.setMessage("Make sure you turn on your location in settings and grant permission for this app to access your current location. \n" +
                "TRACK YOUR LOCATION ONLY WHEN YOU ARE IN YOUR SCHOOL OF INTERNSHIP. \n\n" +
                "For accurate result, please stand outside");
        builder.setPositiveButton("CONTINUE", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                openLocationPicker();
            }
        });
        builder.setCancelable(false);

        AlertDialog mDialog = builder.create();
        mDialog.show();
    }

    /**
     * Cached data is shown at once, and the server response then replaces the cache and is shown
     * through the same loadSavedSchool path. The progress bar is hidden on both success and
     * failure.
     */
    private void fetchSchoolDetails() {
        progressBar.setVisibility(View.VISIBLE);
        //Load data from offline storage
        loadSavedSchool();

        //Making request to server
        Ion.with(getContext()).load("GET", Endpoints.schoolUrl)
                .setHeader("X-token", sessionManager.getToken())
                .setHeader("Content-Type", Endpoints.formContentType)
                .asString().withResponse()
                .setCallback(new FutureCallback<Response<String>>() {
                    @Override
                    public void onCompleted(Exception e, Response<String> response) {
                        // The request may finish after the fragment has left its activity, and
                        // then no view or context work is done.
                        if (!isAdded()) return;
                        if (e == null) {
                            Log.d("SCHOOL_DETAILS", response.getResult());

                            //Save fetched data to local storage
                            databaseHelper.saveData(Endpoints.schoolUrl, response.getResult());
                            // The cache is re-read instead of parsing the response here, so cached
                            // and fresh data fill the UI the same way.
                            loadSavedSchool();
                            progressBar.setVisibility(View.GONE);

                        } else {
                            e.printStackTrace();
                            progressBar.setVisibility(View.GONE);
                            Toast.makeText(getContext(), "No connection", Toast.LENGTH_SHORT).show();
                        }
                    }
                });
    }

    //Load school details from local storage
    private void loadSavedSchool() {
        //Fetching saved school details from local database
        String query = "SELECT * FROM coltek_datatb WHERE id = '" + Endpoints.schoolUrl + "'";
        // The cache table is keyed by URL. The row whose id equals the school endpoint holds that
        // endpoint's last raw response body.
        SQLiteDatabase db = databaseHelper.getWritableDatabase();
        @SuppressLint({"Recycle", "LocalSuppress"}) Cursor c = db.rawQuery(query, null);
        if (c.moveToFirst()) {
            String response = c.getString(1); //Getting the server response

            try {
                JSONObject responseObject = new JSONObject(response);
                // The body is expected to be a JSON object with a boolean "error" and a "data"
                // object. When error is true no field is changed.
                boolean error = responseObject.getBoolean("error");

                if (!error) { //Checking for error
                    JSONObject data = responseObject.getJSONObject("data");

                    //Populating UI
                    String schoolName = data.getString("school");
                    String town = data.getString("town");
                    String phone = data.getString("phone");

                    schoolNameEditText.setText(schoolName);
                    townEditText.setText(town);
                    phoneEditText.setText(phone);
                    // The region, district and coordinates from the server overwrite the fields
                    // that submit would send, even before the user touches anything.
                    coordinates = data.getString("locationcoord");
                    region = data.getString("region");
                    district = data.getString("district");

                    // The server stores spaces as dashes, so "Bono-East" becomes "Bono East" and
                    // gives index 5. Selecting it fires the region listener, which loads that
                    // region's districts and reselects the saved district.
                    regionSpinner.setSelection(regions.indexOf(region.replace("-", " ")));
                }

            } catch (JSONException e) {
                e.printStackTrace();
                Toast.makeText(getContext(), "Error occurred, try again!", Toast.LENGTH_SHORT).show();
            }


            //Changing Location button text after tracking location
            if (!coordinates.equals("null")) {
                // This check runs even after a JSON error, using whatever coordinates held before.
                trackLocationButton.setText(getString(R.string.location_tracked));
                trackLocationButton.setTextColor(Color.BLUE);
            }
        }
        // The cursor is closed whether or not a row was found.
        c.close();
    }

    /**
     * Must run only after validateInputs, since it posts the phone, town and school values that
     * method stores. Spaces in the region name become dashes, for example "Upper East" is sent as
     * "Upper-East".
     */
    private void submitRegistration() {
        String url = Endpoints.schoolUrl; //URL for this request

        //Changing button text
        registerButton.setText(R.string.please_wait);
        // The button stays disabled until the request finishes, so it cannot be submitted twice;
        // every path in the callback turns it back on.
        registerButton.setEnabled(false);

        //Making request to server
        Ion.with(getContext()).load("POST", url)
                .setHeader("X-token", sessionManager.getToken())
                .setHeader("Content-Type", Endpoints.formContentType)
                .setBodyParameter("phone", phone)
                .setBodyParameter("region", region.replace(" ", "-"))
                .setBodyParameter("district", district)
                .setBodyParameter("town", town)
                .setBodyParameter("school", schoolName)
                .setBodyParameter("locationcoord", coordinates)
                .asString().withResponse()
                .setCallback(new FutureCallback<Response<String>>() {
                    @Override
                    public void onCompleted(Exception e, Response<String> response) {
                        // When the fragment is detached, the button is left disabled and no
                        // message is shown.
                        if (!isAdded()) return;
                        if (e == null) {
                            Log.d("SCHOOL_UPDATE", response.getResult());

                            try {
                                JSONObject responseObject = new JSONObject(response.getResult());
                                boolean error = responseObject.getBoolean("error");

                                // Both outcomes show the server's "message" text; only a reply
                                // that cannot be parsed falls back to a generic message.
                                if (!error) { //Checking for errors
                                    Toast.makeText(getContext(), responseObject.getString("message"), Toast.LENGTH_SHORT).show();
                                } else {
                                    Toast.makeText(getContext(), responseObject.getString("message"), Toast.LENGTH_SHORT).show();
                                }

                            } catch (JSONException e1) {
                                e1.printStackTrace();
                                Toast.makeText(getContext(), "Error occurred, try again!", Toast.LENGTH_SHORT).show();
                            }

                            //Restoring button text
                            registerButton.setText(getString(R.string.register));
                            // Restored after the response is handled, whether the server accepted
                            // or rejected the update.
                            registerButton.setEnabled(true);

                        } else {
                            e.printStackTrace();
                            //Restoring button text
                            registerButton.setText(getString(R.string.register));
                            registerButton.setEnabled(true);

                            Toast.makeText(getContext(), "No connection", Toast.LENGTH_SHORT).show();
                        }
                    }
                });
    }

    /**
     * Returns true as soon as one check fails and false when all pass, so the return value means
     * "invalid". The checks run in a fixed order (region, district, phone, school, town), and each
     * shows only its own message.
     */
    private boolean validateInputs() {
        // Old error hints are cleared first so that a field fixed since the last try no longer
        // shows one.
        phoneLayout.setErrorEnabled(false);
        schoolNameLayout.setErrorEnabled(false);
        townLayout.setErrorEnabled(false);

        // The trimmed text is stored in fields for submitRegistration to read, and this happens
        // before any check can return.
        phone = phoneEditText.getText().toString().trim();
        schoolName = schoolNameEditText.getText().toString().replaceAll("'", "'").trim();
        town = townEditText.getText().toString().replaceAll("'", "'").trim();

        if (region.equals("Select Region")) {
            Toast.makeText(getContext(), "Select Region", Toast.LENGTH_SHORT).show();
            return true;
        }

        // This only catches the case where no district has ever been set, whether by selection or
        // from the cache.
        if (district == null) {
            Toast.makeText(getContext(), "Select District", Toast.LENGTH_SHORT).show();
            return true;
        }

        if (phone.isEmpty()) {
            phoneLayout.setErrorEnabled(true);
            phoneLayout.setError(getString(R.string.field_required));
            return true;
        } else {
            if (phone.length() > 10) {
                // For input longer than 10 characters, the character at index 10 is replaced by a
                // slash. For example "0241234567,0201234567" becomes "0241234567/0201234567".
                phone = phone.substring(0, 10) + "/" + phone.substring(11);
            }
        }

        if (schoolName.isEmpty()) {
            schoolNameLayout.setErrorEnabled(true);
            schoolNameLayout.setError(getString(R.string.field_required));
            return true;
        }

        if (town.isEmpty()) {
            townLayout.setErrorEnabled(true);
            townLayout.setError(getString(R.string.field_required));
            return true;
        }

        return false;
    }

    /**
     * Appends each line of the raw resource to districts as one name. The caller is expected to
     * have cleared the list, and the district spinner is rebuilt after reading.
     */
    public void loadDistricts(final Context context, int rawRes) {
        InputStream is = context.getResources().openRawResource(rawRes);

        BufferedReader reader = new BufferedReader(new InputStreamReader(is));
        String line;

        try {
            // A read error keeps the lines read so far, and the spinner is still rebuilt with
            // them.
            while ((line = reader.readLine()) != null) {
                districts.add(line);
            }
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            try {
                // Closing the reader also closes the resource stream it wraps, on both the normal
                // and the error path.
                reader.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        //Setup spinner
        setupDistrictSpinner();
    }

}
