/*
 * Displays the headmaster record, using the local SQLite cache as the only source the views are
 * filled from. fetchDetails first paints whatever is cached under the headmaster endpoint key,
 * then requests that endpoint with the session token. On success the raw response replaces the
 * cached row and loadFromDatabase repaints from it. On failure the cached values stay on screen.
 * The helpers are created in onCreate, which runs before onCreateView calls fetchDetails.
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

public class HeadmasterDetailsFragment extends Fragment {

    View rootView;
    ProgressBar progressBar;
    UserPrefs session;

    /**
     * Used for both the cache reads and the write in the network callback. The row key is the
     * endpoint URL.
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
        // The endpoint URL serves as the row id, so this query finds the row that fetchDetails
        // saved for the same URL.
        String query = "SELECT * FROM coltek_datatb WHERE id='" +
                Endpoints.headmasterUrl + "'";

        SQLiteDatabase db = databaseHelper.getWritableDatabase();

        Cursor  c = db.rawQuery(query, null);
        // moveToFirst is false when nothing is cached yet, for example on first open without
        // network, and the views keep their inflated text.
        if(c.moveToFirst()) {

            // Column index 1 is read as the stored response body. With SELECT * this relies on the
            // table's column order putting the body second.
            String data = c.getString(1);

            // parse JSON
            try {
                JSONObject jsonObject = new JSONObject(data);

                // The body needs a boolean error flag. When the flag is true nothing is set and no
                // toast appears, so the views keep whatever they showed before.
                boolean error = jsonObject.getBoolean("error");
                if(!error) {
                    JSONObject responseData = jsonObject.getJSONObject("data");
                    // Each getString throws JSONException if its key is missing. That skips every
                    // setText below and shows the error toast instead.
                    String name = responseData.getString("full_name");
                    String address = responseData.getString("address");
                    String phone = responseData.getString("phone");
                    String qualification = responseData.getString("qualification");
                    String bankName = responseData.getString("bank_name");
                    String bankBranch = responseData.getString("bank_branch");
                    String accountNumber = responseData.getString("bank_acc_number");
                    String status = responseData.getString("head_status");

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
        // Reached on both the found and empty paths, so the cursor is always closed.
        c.close();
    }

    private void fetchDetails() {
        // The spinner stays visible until the network call finishes; the cached data is painted
        // synchronously before the request starts.
        progressBar.setVisibility(View.VISIBLE);

        loadFromDatabase();

        // The X-token header carries the token stored in the session. The form content type comes
        // from the shared endpoint config.
        Ion.with(getContext()).load("GET", Endpoints.headmasterUrl)
            .setHeader("X-token", session.getToken())
            .setHeader("Content-Type", Endpoints.formContentType)
            .asString().withResponse().setCallback(new FutureCallback<Response<String>>() {
                @Override
                public void onCompleted(Exception e, Response<String> result) {
                    // The result can arrive after the fragment has left its activity. Returning
                    // early avoids a null context and views that are no longer shown.
                    if (!isAdded()) return;

                    progressBar.setVisibility(View.GONE);

                    if (e == null) {
                        Log.d("HEADMASTER_DETAILS", result.getResult());
                        // keep data in local store for this key
                        databaseHelper.saveData(Endpoints.headmasterUrl, result.getResult());
                        // Repainting from the cache rather than from the response keeps a single
                        // parsing path for cached and fresh data.
                        loadFromDatabase();

                    } else {
                        e.printStackTrace();
                        // On failure the spinner is already hidden and any cached values remain
                        // visible.
                        Toast.makeText(getContext(), "No connection", Toast.LENGTH_SHORT).show();
                    }
                }
            });
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Created here, before onCreateView, because fetchDetails needs both the database helper
        // and the session.
        databaseHelper = new DatabaseHelper(getContext());
        session = new UserPrefs(getContext());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        rootView = inflater.inflate(R.layout.fragment_headmaster_reg_details, container, false);

        progressBar = rootView.findViewById(R.id.progressbar);

        nameText = rootView.findViewById(R.id.txtHeadmasterName);
        addressText = rootView.findViewById(R.id.txtAddress);
        phoneText = rootView.findViewById(R.id.txtHeadmasterPhone);
        qualificationText = rootView.findViewById(R.id.txtQualification);
        statusText = rootView.findViewById(R.id.txtHeadmasterStatus);
        bankNameText = rootView.findViewById(R.id.txtBankName);
        bankBranchText = rootView.findViewById(R.id.txtBankBranch);
        accountNumberText = rootView.findViewById(R.id.txtAccNumber);

        // Because the fetch starts from onCreateView, it repeats each time the pager recreates
        // this page's view.
        fetchDetails();

        return rootView;
    }

}
