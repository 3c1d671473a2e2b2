/*
 * Fills a ListView with sessions, cache first. fetchSessions shows sessions parsed from the JSON
 * stored under the session URL, then GETs that URL with the saved token, stores the body and
 * reparses it. A network failure is only logged, so the cached sessions stay on screen. The
 * sessions list is shared by reference with the adapter, so changing it and then notifying updates
 * the view.
 */
package com.braravo.loader;

import android.app.Activity;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Ion;
import com.koushikdutta.ion.Response;

import com.braravo.adapter.SessionListAdapter;
import com.braravo.config.Endpoints;
import com.braravo.data.DatabaseHelper;
import com.braravo.data.Session;
import com.braravo.data.UserPrefs;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SessionLoader {
    private List<Session> sessions = new ArrayList<>();
    private Activity activity;
    private SessionListAdapter adapter;
    private UserPrefs sessionManager;
    private DatabaseHelper myDb;
    /**
     * After a load, this refers to the last session parsed.
     */
    private Session selectedSession;

    public SessionLoader(Activity activity, ListView sessionList, ProgressBar progressBar) {
        this.activity = activity;
        sessionManager = new UserPrefs(activity);
        myDb = new DatabaseHelper(activity);
        adapter = new SessionListAdapter(activity, sessions);
        sessionList.setAdapter(adapter);
    }

    /**
     * Clearing and notifying first empties the view before the read. The stored JSON needs a
     * "data" array whose items each carry "id" and "session_name"; getString turns a numeric id
     * such as 3 into "3".
     */
    private void loadFromDatabase() {
        sessions.clear();
        adapter.notifyDataSetChanged();
        String query = "SELECT * FROM coltek_datatb WHERE id='" + Endpoints.sessionUrl + "' ";
        SQLiteDatabase database = myDb.getWritableDatabase();
        Cursor cursor = database.rawQuery(query, null);
        if (cursor.moveToFirst()) {
            String sessionRecord = cursor.getString(1);
            try {
                JSONObject sessionObject = new JSONObject(sessionRecord);
                JSONArray sessionsArray = sessionObject.getJSONArray("data");
                for (int i = 0; i < sessionsArray.length(); i++) {
                    JSONObject jsonObject = sessionsArray.getJSONObject(i);
                    String id = jsonObject.getString("id");
                    String name = jsonObject.getString("session_name");
                    selectedSession = new Session();
                    selectedSession.setSessionId(id);
                    selectedSession.setSessionName(name);
                    sessions.add(selectedSession);
                    // The view is notified once per item, so n sessions cause n refreshes.
                    adapter.notifyDataSetChanged();
                }

            } catch (JSONException e) {
                e.printStackTrace();
                Toast.makeText(activity, "Error occurred, try again!", Toast.LENGTH_SHORT).show();
            }
        }
        // The cursor is closed in both branches, because parse errors are caught above.
        cursor.close();
    }

    /**
     * Shows the cached sessions at once, then replaces them when the request succeeds.
     */
    public void fetchSessions(){
        loadFromDatabase();
        Ion.with(activity).load("GET", Endpoints.sessionUrl)
                .setHeader("Content-type", Endpoints.formContentType)
                .setHeader("X-token", sessionManager.getToken())
                .asString()
                .withResponse()
                .setCallback(new FutureCallback<Response<String>>() {
                    @Override
                    public void onCompleted(Exception e, Response<String> response) {
                        // On success, the stored copy is replaced by the response and the list is
                        // rebuilt from it.
                        if (e == null){
                            Log.d("SESSIONS", response.getResult());
                            myDb.saveData(Endpoints.sessionUrl, response.getResult());
                            loadFromDatabase();
                        }else {
                            e.printStackTrace();
                        }
                    }
                });
    }

}
