/*
 * Loads notices into a RecyclerView, cache first. refresh first shows the JSON stored in the local
 * table under the notices URL, then requests that URL with the saved token. On success, the
 * response body is stored under the same key and the list is rebuilt from the cache, so what is
 * shown always comes from the table. The list is shared with the adapter, which clears and refills
 * it. Any completed request hides the progress bar, and pulling to refresh repeats only the
 * network request.
 */
package com.braravo.loader;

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

import com.braravo.adapter.NoticeAdapter;
import com.braravo.config.Endpoints;
import com.braravo.data.DatabaseHelper;
import com.braravo.data.UserPrefs;
import com.braravo.data.UserRecord;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NoticeLoader {
    /**
     * This same list instance is handed to the adapter, which changes it in place.
     */
    private List<UserRecord> notices = new ArrayList<>();
    private NoticeAdapter adapter;
    private LinearLayoutManager layoutManager;
    private SwipeRefreshLayout swipeRefresh;
    private Context context;
    private ProgressBar progressBar;
    private UserRecord notice;
    private DatabaseHelper myDb;
    private UserPrefs sessionManager;
    /**
     * Decides whether the swipe spinner shows when a fetch starts. It is false for the first load
     * and becomes true after the first pull, and nothing resets it.
     */
    boolean refreshing = false;

    public NoticeLoader(Context context, RecyclerView recyclerView, SwipeRefreshLayout swipeRefresh, ProgressBar progressBar){
        this.context = context;
        this.swipeRefresh = swipeRefresh;
        this.progressBar = progressBar;
        layoutManager = new LinearLayoutManager(context, LinearLayoutManager.VERTICAL, false);
        adapter = new NoticeAdapter(context, notices);
        sessionManager = new UserPrefs(context);
        myDb = new DatabaseHelper(context);

        recyclerView.setHasFixedSize(true);
        recyclerView.setAdapter(adapter);
        recyclerView.setLayoutManager(layoutManager);
    }

    /**
     * Clearing first makes a reload replace the rows instead of adding duplicates. The stored JSON
     * in column 1 needs a boolean "error" and a "data" array. Every item must have all seven keys
     * read below, because any missing key throws and stops the parse.
     */
    private void loadFromDatabase(){
        adapter.clear();
        String query = "SELECT * FROM coltek_datatb WHERE id='"+ Endpoints.noticesUrl +"'";
        Cursor cursor = myDb.getWritableDatabase().rawQuery(query, null);
        // If no row has been stored yet, the list stays empty.
        if (cursor.moveToFirst()){
            String currentRecord = cursor.getString(1);
            String type, sender, name, receiver, message, created;
            int id;

            try {
                JSONObject jsonObject = new JSONObject(currentRecord);
                if (!jsonObject.getBoolean("error")){
                    JSONArray noticesArray = jsonObject.getJSONArray("data");

                    for (int i = 0; i < noticesArray.length(); i++){
                        jsonObject = noticesArray.getJSONObject(i);

                        id = jsonObject.getInt("id");
                        type = jsonObject.getString("type");
                        sender = jsonObject.getString("sender");
                        name = jsonObject.getString("full_name");
                        receiver = jsonObject.getString("receiver");
                        message = jsonObject.getString("message");
                        created = jsonObject.getString("created_at");

                        notice = new UserRecord();

                        notice.setCreatedAt(created);
                        notice.setSenderName(name);
                        notice.setMessage(message);

                        // The notice field is reassigned for each item, and the adapter keeps
                        // every new object it is given.
                        adapter.addNotice(notice);
                    }
                }
                // A single refresh after the loop is needed because addNotice does not notify; it
                // also runs when error is true and the list stays empty.
                adapter.notifyDataSetChanged();
            } catch (JSONException e) {
                e.printStackTrace();
                Toast.makeText(context, "Error occurred, try again!", Toast.LENGTH_SHORT).show();
            }
        }
        // The cursor is closed in both branches, because JSON failures are caught above this line.
        cursor.close();
    }

    private void fetchNotices(){
        swipeRefresh.setRefreshing(refreshing);
        Ion.with(context).load("GET", Endpoints.noticesUrl)
                .setHeader("X-token", sessionManager.getToken())
                .setHeader("Content-Type", Endpoints.formContentType)
                .asString()
                .withResponse()
                .setCallback(new FutureCallback<Response<String>>() {
                    @Override
                    public void onCompleted(Exception e, Response<String> result) {
                        // The spinner and progress bar are reset before the outcome is checked, so
                        // they stop on failure as well.
                        swipeRefresh.setRefreshing(false);
                        progressBar.setVisibility(View.GONE);
                        if (e == null){
                            Log.d("NOTICES", result.getResult());
                            // The raw body is stored under the URL key and then reparsed, so the
                            // display always comes from the cache.
                            myDb.saveData(Endpoints.noticesUrl, result.getResult());
                            loadFromDatabase();
                            swipeRefresh.setRefreshing(false);
                        }else {
                            Toast.makeText(context, "No connection", Toast.LENGTH_SHORT).show();
                            e.printStackTrace();
                        }
                    }
                });
    }

    /**
     * Shows the cached notices at once, then fetches fresh ones. Each call installs the pull
     * listener again, replacing the previous one.
     */
    public void refresh(){
        loadFromDatabase();
        fetchNotices();

        swipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                refreshing = true;
                fetchNotices();
            }
        });
    }
}
