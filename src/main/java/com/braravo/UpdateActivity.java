package com.braravo;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import com.braravo.data.UpdateChecker;

/**
 * Shown while this version is marked discontinued. The version is checked again on each start;
 * once the server calls it current, UpdateChecker returns to the login screen.
 */
public class UpdateActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_update);
        getSupportActionBar().setTitle("Update Required");

        findViewById(R.id.btnUpdateApp).setOnClickListener(v -> startActivity(
                new Intent(Intent.ACTION_VIEW, Uri.parse(getString(R.string.app_link)))));

        new UpdateChecker(this).checkVersion("updateActivity");
    }
}
