/*
 * Sets up the notices screen and hands its list, swipe-refresh layout and progress bar to
 * NoticeLoader, which fetches and shows the notices. The single refresh call at creation starts
 * the first load. The up arrow finishes the activity.
 */
package com.braravo.messages;

import android.os.Bundle;
import android.view.MenuItem;

import androidx.appcompat.app.AppCompatActivity;

import com.braravo.R;
import com.braravo.loader.NoticeLoader;

/**
 * The notices sent to the intern, newest as the server orders them; swipe down to refresh.
 */
public class Notices extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_notices);
        getSupportActionBar().setTitle("Notices");
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // The loader is not kept in a field. It lives on through the views and listeners it is
        // given.
        new NoticeLoader(this, findViewById(R.id.recyclerView), findViewById(R.id.swipeRefresh),
                findViewById(R.id.progressBar)).refresh();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
        }
        return super.onOptionsItemSelected(item);
    }
}
