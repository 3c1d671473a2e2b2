/*
 * Shows a headmaster's details form and sends it to the server. onCreateView binds the views, sets
 * the submit button from the stored registration status, then calls loadDetails. loadDetails fills
 * the form at once from the cached server reply, then fetches a fresh copy, caches it under the
 * headmaster endpoint URL and fills the form again. A submit-button click runs validateForm, which
 * copies the trimmed input into fields it shares with submitUpdate. Only when it finds no problem
 * does submitUpdate post those fields to the same endpoint and show the server's message.
 */
package com.braravo.intern.registration;

import android.database.Cursor;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.braravo.R;
import com.braravo.config.Endpoints;
import com.braravo.data.DatabaseHelper;
import com.braravo.data.UserPrefs;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;
import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Ion;
import com.koushikdutta.ion.Response;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A simple {@link Fragment} subclass.
 */
public class HeadmasterRegistrationFragment extends Fragment implements View.OnClickListener {

    /**
     * Created in onCreateView; it supplies the token sent as the X-token header on both requests
     * and the registration status that decides whether the button starts enabled.
     */
    private UserPrefs session;
    // Views
    private TextInputEditText nameInput, phoneInput, addressInput, qualificationInput, bankNameInput, branchInput, bankAccNumberInput;
    /**
     * Layouts that show required-field errors; there is none kept for the branch because the
     * branch input is never checked for being empty.
     */
    private TextInputLayout nameLayout, phoneLayout, addressLayout, qualificationLayout, bankNameLayout, bankAccNumberLayout;
    private Button submitButton;
    private ProgressBar progressBar;
    private View rootView;
    private DatabaseHelper dbHelper;
    /**
     * Trimmed form values written by validateForm and read by submitUpdate, so validateForm must
     * run first for the post to carry the current input.
     */
    private String fullName, phone, address, qualification, bankName, bankBranch, bankAccNumber;

    public HeadmasterRegistrationFragment() {
        // Required empty public constructor
    }

    // Fetches data and Save to Database
    private void loadDetails() {
        // The cached copy is shown before the request so the form is not blank while it runs; the
        // callback hides the progress bar whether the request succeeded or failed.
        progressBar.setVisibility(View.VISIBLE);
        populateFields();
        Ion.with(getContext())
                .load("GET", Endpoints.headmasterUrl)
                .setHeader("X-token", session.getToken())
                .setHeader("Content-Type", Endpoints.formContentType)
                .asString()
                .withResponse()
                .setCallback(new FutureCallback<Response<String>>() {
                    @Override
                    public void onCompleted(Exception e, Response<String> result) {
                        if (e == null) {
                            Log.d("HEADMASTER_DETAILS", result.getResult());
                            // The raw reply is stored with the endpoint URL as its key, the same
                            // id populateFields looks up, so calling it again puts the new values
                            // on screen.
                            dbHelper.saveData(Endpoints.headmasterUrl, result.getResult());
                            populateFields();
                        } else {
                            // On failure the form keeps whatever the cache already showed.
                            e.printStackTrace();
                        }
                        progressBar.setVisibility(View.GONE);
                    }
                });
    }
    // Show headmaster details if it exists in the system
    private void populateFields() {
        // The id matched here is the headmaster endpoint URL, the key loadDetails passes to
        // saveData.
        String statement = "SELECT * FROM coltek_datatb WHERE id='" + Endpoints.headmasterUrl + "'";
        Cursor cursor = dbHelper.getWritableDatabase().rawQuery(statement, null);
        if (cursor.moveToFirst()) {
            // Column index 1 holds the stored reply text; only the first matching row is read, and
            // with no row the form is left unchanged.
            String serverDetails = cursor.getString(1);
            try {
                // Fields are filled only when the reply's error flag is false. A reply missing
                // error, data or any of the seven keys throws JSONException before any setText
                // runs, so the form is left untouched and the exception is only logged.
                JSONObject jsonObject = new JSONObject(serverDetails);
                // no errors
                if (!jsonObject.getBoolean("error")) {
                    // get headmaster data
                    JSONObject data = jsonObject.getJSONObject("data");
                    // These locals shadow the fields of the same names, so showing cached data
                    // does not change what submitUpdate would send.
                    String fullName = data.getString("full_name");
                    String address = data.getString("address");
                    String phone = data.getString("phone");
                    String qualification = data.getString("qualification");
                    String bankName = data.getString("bank_name");
                    String bankBranch = data.getString("bank_branch");
                    String bankAccNumber = data.getString("bank_acc_number");

                    // set values to fields
                    nameInput.setText(fullName);
                    addressInput.setText(address);
                    phoneInput.setText(phone);
                    qualificationInput.setText(qualification);
                    bankNameInput.setText(bankName);
                    branchInput.setText(bankBranch);
                    bankAccNumberInput.setText(bankAccNumber);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        // Reached on every path, since the JSONException is caught inside the if.
        cursor.close();
    }

    /**
     * Posts the values last captured by validateForm as form parameters. The button is disabled
     * and relabelled while the request runs so it cannot be pressed twice, and each outcome in the
     * callback restores the register label and enables it again.
     */
    private void submitUpdate() {
        // Change button text to please wait
        submitButton.setText(getString(R.string.please_wait));
        submitButton.setEnabled(false);
        // Post to the server
        String url = Endpoints.headmasterUrl;
        // set the parameters
        Ion.with(getContext())
                .load("POST", url)
                .setHeader("X-token", session.getToken())
                .setHeader("Content-Type", Endpoints.formContentType)
                .setBodyParameter("full_name", fullName)
                .setBodyParameter("address", address)
                .setBodyParameter("phone", phone)
                .setBodyParameter("qualification", qualification)
                .setBodyParameter("bank_name", bankName)
                .setBodyParameter("bank_branch", bankBranch)
                .setBodyParameter("bank_acc_number", bankAccNumber)
                .asString()
                .withResponse()
                .setCallback(new FutureCallback<Response<String>>() {
                    @Override
                    public void onCompleted(Exception e, Response<String> result) {
                        // Returns without touching views or showing a toast once the fragment is
                        // detached, because getString needs an attached fragment.
                        if (!isAdded()) return;
                        if (e == null) {
                            Log.d("HEADMASTER_UPDATE", result.getResult());
                            try {
                                JSONObject jsonObject = new JSONObject(result.getResult());
                                // Any reply that parses and has a message string shows that
                                // message, whether the server reports success or failure.
                                Toast.makeText(getContext(), jsonObject.getString("message"), Toast.LENGTH_SHORT).show();
                            } catch (JSONException ex) {
                                ex.printStackTrace();
                                // Reached when the reply is not JSON or has no message key.
                                Toast.makeText(getContext(), "Error occurred, try again!", Toast.LENGTH_SHORT).show();
                            }
                            submitButton.setText(getString(R.string.register));
                            submitButton.setEnabled(true);
                        } else {
                            // Every exception handed to the callback is reported to the user as no
                            // connection.
                            e.printStackTrace();
                            submitButton.setText(getString(R.string.register));
                            submitButton.setEnabled(true);
                            Toast.makeText(getContext(), "No connection", Toast.LENGTH_SHORT).show();
                        }
                    }
                });
    }

    // Ensure all fields are filled
    private boolean validateForm() {
        // Old errors are cleared first so only the first failing field shows an error on this
        // attempt.
        nameLayout.setErrorEnabled(false);
        phoneLayout.setErrorEnabled(false);
        qualificationLayout.setErrorEnabled(false);
        addressLayout.setErrorEnabled(false);
        bankNameLayout.setErrorEnabled(false);
        bankAccNumberLayout.setErrorEnabled(false);

        // Each value is trimmed, so input made only of spaces counts as empty below.
        fullName = nameInput.getText().toString().replaceAll("'", "'").trim();
        phone = phoneInput.getText().toString().replaceAll("'", "'").trim();
        address = addressInput.getText().toString().replaceAll("'", "'").trim();
        qualification = qualificationInput.getText().toString().replaceAll("'", "'").trim();
        bankName = bankNameInput.getText().toString().replaceAll("'", "'").trim();
        bankBranch = branchInput.getText().toString().replaceAll("'", "'").trim();
        bankAccNumber = bankAccNumberInput.getText().toString().replaceAll("'", "'").trim();

        // Checks run in the order name, address, phone, qualification, bank name, account number,
        // and stop at the first empty one. Returning true means the form is not valid; false means
        // every checked field has text. The branch is captured but not required.
        if (fullName.isEmpty()) {
            nameLayout.setErrorEnabled(true);
            nameLayout.setError(getString(R.string.field_required));
            return true;
        }
        if (address.isEmpty()) {
            addressLayout.setErrorEnabled(true);
            addressLayout.setError(getString(R.string.field_required));
            return true;
        }
        if (phone.isEmpty()) {
            phoneLayout.setErrorEnabled(true);
            phoneLayout.setError(getString(R.string.field_required));
            return true;
        }
        // Longer entries keep their first ten characters, drop the eleventh and put a slash in its
        // place: 0241234567,0551234567 becomes 0241234567/0551234567, and an 11-character entry
        // 02412345678 becomes 0241234567/.
        if (phone.length() > 10) {
            phone = phone.substring(0,10) + "/" + phone.substring(11);
        }


        if (qualification.isEmpty()) {
            qualificationLayout.setErrorEnabled(true);
            qualificationLayout.setError(getString(R.string.field_required));
            return true;
        }
        if (bankName.isEmpty()) {
            bankNameLayout.setErrorEnabled(true);
            bankNameLayout.setError(getString(R.string.field_required));
            return true;
        }
        if (bankAccNumber.isEmpty()) {
            bankAccNumberLayout.setErrorEnabled(true);
            bankAccNumberLayout.setError(getString(R.string.field_required));
            return true;
        }
        return false;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onClick(View view) {
        // Only the submit button is registered with this listener, and submitUpdate runs only when
        // validateForm returns false.
        if (view == submitButton) {
            if (!validateForm()) {
                submitUpdate();
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        rootView = inflater.inflate(R.layout.fragment_headmaster_registration, container, false);

        // Initialize the session and read the stored username
        session = new UserPrefs(rootView.getContext());
        session.getUsername();
        dbHelper = new DatabaseHelper(rootView.getContext());

        // Get views
        nameLayout = rootView.findViewById(R.id.layout_headmaster_name);
        phoneLayout = rootView.findViewById(R.id.layout_headmaster_phone);
        addressLayout = rootView.findViewById(R.id.layout_address);
        qualificationLayout = rootView.findViewById(R.id.layout_qualification);
        bankNameLayout = rootView.findViewById(R.id.layout_bank_name);
        TextInputLayout branchLayout = rootView.findViewById(R.id.layout_branch);
        bankAccNumberLayout = rootView.findViewById(R.id.layout_bank_acc_number);

        nameInput = rootView.findViewById(R.id.edtHeadmasterName);
        phoneInput = rootView.findViewById(R.id.edtPhone);
        addressInput = rootView.findViewById(R.id.edtAddress);
        qualificationInput = rootView.findViewById(R.id.edtQualification);
        bankNameInput = rootView.findViewById(R.id.edtBankName);
        branchInput = rootView.findViewById(R.id.edtBranch);
        bankAccNumberInput = rootView.findViewById(R.id.edtBankAccNumber);

        progressBar = rootView.findViewById(R.id.progressBar);
        submitButton = rootView.findViewById(R.id.btnRegisterHeadmaster);
        submitButton.setOnClickListener(this);

        // check regDuration
        String regDuration = session.getRegDuration();
        // The stored status is compared exactly, so any other value leaves the button enabled with
        // the register label.
        if (regDuration.equals("Registration Closed!")) {
            submitButton.setEnabled(false);
            submitButton.setText(R.string.registration_closed);
        } else {
            submitButton.setEnabled(true);
            submitButton.setText(getString(R.string.register));
        }
        // Called after every view is bound, because loadDetails and populateFields write to the
        // inputs and the progress bar.
        loadDetails();
        return rootView;
    }
}
