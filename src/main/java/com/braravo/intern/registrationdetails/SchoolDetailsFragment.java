/*
 * Shows the intern's school placement. Name, index number and department come straight from the
 * session; region, district, school, town, phone and supervisor come from the cached supervisor
 * endpoint response. fetchDetails paints the cached row, then requests the endpoint with the
 * session token, saves a successful body under the same key and repaints from the cache. Unlike
 * the other detail fragments, the session and database helper are created inside onCreateView,
 * just before fetchDetails needs them.
 */
package com.braravo.intern.registrationdetails;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Ion;
import com.koushikdutta.ion.Response;

import com.braravo.R;
import com.braravo.config.Endpoints;
import com.braravo.data.DatabaseHelper;
import com.braravo.data.UserPrefs;

import org.json.JSONException;
import org.json.JSONObject;

public class SchoolDetailsFragment extends Fragment {

    private View rootView;
    private ProgressBar progressBar;

    private UserPrefs session;
    /**
     * Reads and writes the cache row whose id is the supervisor endpoint URL.
     */
    private DatabaseHelper databaseHelper;

    // UI components
    private TextView fullNameText, indexNumberText, phoneText,
            regionText, districtText, departmentText, schoolText, townText,
            supervisorText;


    /**
     * Method will load detail information from local
     * SQLite database
     */
    private void loadFromDatabase() {
        // Keyed by the supervisor URL, the same value fetchDetails passes to saveData.
        String query = "SELECT * FROM coltek_datatb WHERE id = '" +
                Endpoints.supervisorUrl + "'";

        SQLiteDatabase db = databaseHelper.getWritableDatabase();

        Cursor c = db.rawQuery(query, null);
        // No row means nothing has been cached yet; the server-backed views keep their inflated
        // text.
        if (c.moveToFirst()) {
            // Index 1 holds the saved body when the table's second column is the response text,
            // since the query selects every column.
            String data = c.getString(1);
            // parse JSON
            try {
                JSONObject jsonObject = new JSONObject(data);

                // A true error flag skips all updates without a message. A missing flag throws
                // into the toast below.
                boolean error = jsonObject.getBoolean("error");
                if (!error) {
                    JSONObject responseData = jsonObject.getJSONObject("data");
                    String regionName = responseData.getString("region");
                    String districtName = responseData.getString("district");
                    String schoolName = responseData.getString("school");
                    String town = responseData.getString("town");
                    String phone = responseData.getString("phone");

                    // read but not shown
                    responseData.getString("locationcoord");

                    regionText.setText(regionName);
                    districtText.setText(districtName);
                    schoolText.setText(schoolName);
                    townText.setText(town);
                    phoneText.setText(phone);

                    // This lookup comes after the five setText calls, so a missing supervisor key
                    // leaves those five updated but the supervisor text unchanged.
                    String supervisor =  responseData.getString("supervisor_name");
                    // A JSON null arrives from getString as the text "null", which is replaced by
                    // a readable placeholder; an empty string is shown as is.
                    if(supervisor.equals("null")) {
                        supervisor = "Not yet assigned";
                    }

                    supervisorText.setText(supervisor);

                }

            } catch (JSONException ex) {
                ex.printStackTrace();
                Toast.makeText(getContext(), "Error occurred, try again!", Toast.LENGTH_SHORT).show();
            }
        }
        // Closed on both the found and empty paths.
        c.close();
    }

    /**
     * Method will fetch details from the server
     * if network connection exists
     */
    private void fetchDetails() {
        progressBar.setVisibility(View.VISIBLE);

        // load previous if any data exist
        loadFromDatabase();

        // The X-token header carries the token stored in the session, and the content type comes
        // from the endpoint config.
        Ion.with(getContext()).load("GET", Endpoints.supervisorUrl)
                .setHeader("X-token", session.getToken())
                .setHeader("Content-Type", Endpoints.formContentType)
                .asString().withResponse().setCallback(new FutureCallback<Response<String>>() {
            @Override
            public void onCompleted(Exception e, Response<String> result) {
                // The callback may fire after the fragment is detached. Returning avoids a null
                // context and updating views that are gone.
                if (!isAdded()) return;
                progressBar.setVisibility(View.GONE);

                if (e == null) {
                    Log.d("SCHOOL_DETAILS", result.getResult());
                    // keep data in local store for this key
                    databaseHelper.saveData(Endpoints.supervisorUrl, result.getResult());
                    // Repainting from the freshly saved row keeps one parsing path for cached and
                    // network data.
                    loadFromDatabase();

                } else {
                    e.printStackTrace();
                    // Cached values, if any, remain on screen after the failure toast.
                    Toast.makeText(getContext(), "No connection", Toast.LENGTH_SHORT).show();
                }
            }
        });

    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        rootView = inflater.inflate(R.layout.fragment_school_reg_details, container, false);

        // Created here, before fetchDetails, since onCreate does not set them; moving these below
        // the fetch would make it fail on null fields.
        session = new UserPrefs(getContext());
        databaseHelper = new DatabaseHelper(getContext());

        progressBar = rootView.findViewById(R.id.progressbar);

        fullNameText = rootView.findViewById(R.id.txtFullName);
        indexNumberText = rootView.findViewById(R.id.txtIndexNumber);

        departmentText = rootView.findViewById(R.id.txtDepartment);
        phoneText = rootView.findViewById(R.id.txtPhone);

        regionText = rootView.findViewById(R.id.txtRegion);
        districtText = rootView.findViewById(R.id.txtDistrict);
        schoolText = rootView.findViewById(R.id.txtSchool);

        townText = rootView.findViewById(R.id.txtTown);

        supervisorText = rootView.findViewById(R.id.txtSupervisor);

        // These three values come from the session, not the server, so they show even with no
        // cache and no network.
        fullNameText.setText(session.getFullname());
        indexNumberText.setText(session.getUsername());
        departmentText.setText(session.getDepartment());

        // get registration misc detail
        fetchDetails();


        return rootView;
    }

}
