/*
 * Lists a supervisor's interns in a RecyclerView. start shows cached records, then GETs the
 * supervisor-interns URL with username, sessionId and region as query parameters and the saved
 * token. The response is stored under that URL and the list is rebuilt from it. The cache key is
 * the URL without its query, so only the latest response is kept whatever its parameters, and only
 * records whose sessionId matches the requested one, ignoring case, are shown. Pulling to refresh
 * repeats the fetch with the arguments given to start.
 */
package com.braravo.loader;

import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.util.Log;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.Toast;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Ion;
import com.koushikdutta.ion.Response;

import com.braravo.adapter.SupervisorAdapter;
import com.braravo.config.Endpoints;
import com.braravo.data.DatabaseHelper;
import com.braravo.data.UserPrefs;
import com.braravo.data.UserRecord;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SupervisedInternLoader {
    /**
     * Shared by reference with the adapter, which clears and fills it.
     */
    private List<UserRecord> interns = new ArrayList<>();
    private Context context;
    private SupervisorAdapter adapter;
    private LinearLayoutManager layoutManager;
    private DatabaseHelper myDb;
    private UserPrefs sessionManager;
    private ProgressBar progressBar;
    private UserRecord selectedIntern;
    private SwipeRefreshLayout swipeRefresh;
    /**
     * False during start's own fetch so the swipe spinner stays hidden; it becomes true once the
     * user pulls and is never reset.
     */
    private boolean refreshing = false;

    public SupervisedInternLoader(Activity activity, RecyclerView recyclerView, SwipeRefreshLayout swipeRefresh, ProgressBar progressBar){
        this.context = activity;
        this.swipeRefresh = swipeRefresh;
        this.progressBar = progressBar;
        layoutManager = new LinearLayoutManager(activity, LinearLayoutManager.VERTICAL, false);
        adapter = new SupervisorAdapter(activity, interns);
        sessionManager = new UserPrefs(activity);
        sessionManager.getToken();
        myDb = new DatabaseHelper(activity);

        recyclerView.setHasFixedSize(true);
        recyclerView.setAdapter(adapter);
        recyclerView.setLayoutManager(layoutManager);
    }

    private void fetchInterns(final String username, final String sessionId, final String region){
        // The spinner shows only when the fetch came from a pull.
        swipeRefresh.setRefreshing(refreshing);
        Ion.with(context).load("GET", Endpoints.supervisorInternsUrl)
                .setHeader("X-token", sessionManager.getToken())
                .setHeader("Content-Type", Endpoints.formContentType)
                .addQuery("username", username)
                .addQuery("sessionId", sessionId)
                .addQuery("region", region)
                .asString()
                .withResponse()
                .setCallback(new FutureCallback<Response<String>>() {
                    @Override
                    public void onCompleted(Exception e, Response<String> result) {
                        // The spinner and progress bar stop whether the request succeeds or fails.
                        swipeRefresh.setRefreshing(false);
                        progressBar.setVisibility(View.GONE);
                        if (e == null){
                            Log.d("SUP_INTERNS", result.getResult());
                            myDb.saveData(Endpoints.supervisorInternsUrl, result.getResult());
                            // The body overwrites the single cached copy and is then reparsed,
                            // filtered by the same session.
                            loadInternsFromDatabase(sessionId, region);
                            swipeRefresh.setRefreshing(false);
                        }else {
                            e.printStackTrace();
                            Toast.makeText(context, "Error occurred, try again!", Toast.LENGTH_SHORT).show();
                        }
                    }
                });
    }

    /**
     * adapter.clear empties the shared list and notifies before the read. Every item in "data"
     * must carry all ten keys read below, because any missing key throws and ends the parse.
     */
    private void loadInternsFromDatabase(String sessionId, String region){
        adapter.clear();
        String query = " SELECT * FROM coltek_datatb WHERE id = '"+ Endpoints.supervisorInternsUrl +"' ";
        Cursor cursor = myDb.getWritableDatabase().rawQuery(query, null);
        if (cursor.moveToFirst()){
            String internRecord = cursor.getString(1);
            try {
                JSONObject internObject = new JSONObject(internRecord);
                JSONArray internArray = internObject.getJSONArray("data");
                for (int i = 0; i < internArray.length(); i++){
                    JSONObject jsonObject = internArray.getJSONObject(i);
                    String indexNumber = jsonObject.getString("index_number");
                    String fullName = jsonObject.getString("full_name");
                    String session = jsonObject.getString("sessionId");
                    String internRegion = jsonObject.getString("region");
                    String district = jsonObject.getString("district");
                    String school = jsonObject.getString("school");
                    String town = jsonObject.getString("town");
                    String phone = jsonObject.getString("phone");
                    String coordinates = jsonObject.getString("locationcoord");
                    String supervised = jsonObject.getString("supervised");

                    // Only matching sessions are kept; for example, a stored "S2" matches a
                    // requested "s2", and other sessions are skipped.
                    if (session.equalsIgnoreCase(sessionId)){
                        selectedIntern = new UserRecord();
                        selectedIntern.setIndexNumber(indexNumber);
                        selectedIntern.setFullName(fullName);
                        selectedIntern.setRegion(internRegion);
                        selectedIntern.setDistrict(district);
                        selectedIntern.setSchool(school);
                        selectedIntern.setTown(town);
                        selectedIntern.setPhone(phone);
                        selectedIntern.setLocationCoordinates(coordinates);
                        selectedIntern.setSupervised(supervised);

                        // addIntern notifies on each call, so every kept intern triggers a full
                        // refresh.
                        adapter.addIntern(selectedIntern);
                    }
                }
                adapter.notifyDataSetChanged();
                // This toast depends on the stored array length, not on how many records passed
                // the session filter.
                if (internArray.length() == 0){
                    Toast.makeText(context, "No record found", Toast.LENGTH_SHORT).show();
                }
            } catch (JSONException e) {
                e.printStackTrace();
                Toast.makeText(context, "Error occurred, try again!", Toast.LENGTH_SHORT).show();
            }
        }
        // The cursor is closed in both branches because JSON errors are caught.
        cursor.close();
    }

    /**
     * Clears the list, shows cached matches, then fetches fresh data. The pull listener captures
     * these arguments, so later pulls reuse them until start is called again.
     */
    public void start(final String username, final String sessionId, final String region){
        adapter.clear();
        loadInternsFromDatabase(sessionId, region);
        adapter.notifyDataSetChanged();
        refreshing = false;
        fetchInterns(username, sessionId, region);

        swipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // From here on, fetches show the swipe spinner while they run.
                refreshing = true;
                fetchInterns(username, sessionId, region);
            }
        });
    }
}
