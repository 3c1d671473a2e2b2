/*
 * Displays the mentor record, filling every view from the local SQLite cache row keyed by the
 * mentor endpoint URL. fetchDetails paints the cached copy at once and then requests the endpoint
 * with the session token. When the call succeeds, the response body overwrites the cache row and
 * loadFromDatabase parses it again. A failed call only shows a toast and leaves the earlier
 * values. onCreate prepares the database helper and session, which onCreateView relies on when it
 * starts the fetch.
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

public class MentorDetailsFragment extends Fragment {

    View rootView;
    ProgressBar progressBar;
    UserPrefs session;

    /**
     * One helper serves the cache reads and the write made after a successful request.
     */
    private DatabaseHelper databaseHelper;


    // UI elements
    private TextView nameText, addressText, phoneText, qualificationText, statusText,
                    bankNameText, bankBranchText, accountNumberText;


    /**
     * Method will load detail information from local
     * SQLite database
     */
    private void loadFromDatabase() {
        // The mentor endpoint URL doubles as the cache row id, matching the key used in saveData
        // below.
        String query = "SELECT * FROM coltek_datatb WHERE id='" +
                Endpoints.mentorUrl + "'";

        SQLiteDatabase db = databaseHelper.getWritableDatabase();

        Cursor  c = db.rawQuery(query, null);
        // An empty result, such as before the first successful fetch, leaves the views untouched
        // and shows no message.
        if(c.moveToFirst()) {

            // Index 1 is taken as the saved response text. Under SELECT * that depends on the body
            // being the table's second column.
            String data = c.getString(1);

            // parse JSON
            try {
                JSONObject jsonObject = new JSONObject(data);

                // A true error flag skips all updates quietly. A missing flag throws and leads to
                // the error toast.
                boolean error = jsonObject.getBoolean("error");
                if(!error) {
                    JSONObject responseData = jsonObject.getJSONObject("data");
                    // Any absent key makes getString throw, so either all eight views are set or
                    // none are.
                    String name = responseData.getString("full_name");
                    String address = responseData.getString("address");
                    String phone = responseData.getString("phone");
                    String qualification = responseData.getString("qualification");
                    String bankName = responseData.getString("bank_name");
                    String bankBranch = responseData.getString("bank_branch");
                    String accountNumber = responseData.getString("bank_acc_number");
                    // The status key is specific to this record type; the other fields share their
                    // names with the headmaster response.
                    String status = responseData.getString("mentor_status");

                    nameText.setText(name);
                    addressText.setText(address);
                    phoneText.setText(phone);
                    qualificationText.setText(qualification);
                    statusText.setText(status);
                    bankNameText.setText(bankName);
                    bankBranchText.setText(bankBranch);
                    accountNumberText.setText(accountNumber);

                }

            } catch (JSONException ex) {
                ex.printStackTrace();
                Toast.makeText(getContext(), "Error occurred, try again!", Toast.LENGTH_SHORT).show();
            }
        }
        // Closed whether or not a row was found.
        c.close();
    }

    private void fetchDetails() {
        // Shown before the cached paint and hidden only in the callback, so it covers the whole
        // request.
        progressBar.setVisibility(View.VISIBLE);

        loadFromDatabase();

        // The request sends the stored session token in X-token and the form content type from the
        // endpoint config.
        Ion.with(getContext()).load("GET", Endpoints.mentorUrl)
                .setHeader("X-token", session.getToken())
                .setHeader("Content-Type", Endpoints.formContentType)
                .asString().withResponse().setCallback(new FutureCallback<Response<String>>() {
            @Override
            public void onCompleted(Exception e, Response<String> result) {
                // Guards against results arriving after the fragment is detached, when getContext
                // would be null and the views stale.
                if (!isAdded()) return;

                progressBar.setVisibility(View.GONE);

                if (e == null) {
                    Log.d("MENTOR_DETAILS", result.getResult());
                    // keep data in local store for this key
                    databaseHelper.saveData(Endpoints.mentorUrl, result.getResult());
                    // Parsing the just-saved row reuses the same code path that shows cached data.
                    loadFromDatabase();

                } else {
                    e.printStackTrace();
                    // The views still show the last cached copy, if there is one.
                    Toast.makeText(getContext(), "No connection", Toast.LENGTH_SHORT).show();
                }
            }
        });
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Both objects must exist before onCreateView, because fetchDetails reads the token and
        // the cache there.
        databaseHelper = new DatabaseHelper(getContext());
        session = new UserPrefs(getContext());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        rootView = inflater.inflate(R.layout.fragment_mentor_reg_details, container, false);

        progressBar = rootView.findViewById(R.id.progressbar);

        nameText = rootView.findViewById(R.id.txtMentorName);
        addressText = rootView.findViewById(R.id.txtAddress);
        phoneText = rootView.findViewById(R.id.txtMentorPhone);
        qualificationText = rootView.findViewById(R.id.txtQualification);
        statusText = rootView.findViewById(R.id.txtMentorStatus);
        bankNameText = rootView.findViewById(R.id.txtBankName);
        bankBranchText = rootView.findViewById(R.id.txtBankBranch);
        accountNumberText = rootView.findViewById(R.id.txtAccNumber);

        // Runs on every view creation, so each rebuild of this page triggers a fresh request.
        fetchDetails();



        return rootView;
    }

}
