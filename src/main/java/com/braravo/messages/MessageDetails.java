/*
 * Shows one message by reading the "sender", "date_created" and "message" string extras from the
 * starting intent and putting each into its own text view. An extra that is absent gives null,
 * which leaves that view empty.
 */
package com.braravo.messages;

import android.os.Bundle;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.braravo.R;

/**
 * One pushed message, as FcmMessagingService hands it on in the intent's extras.
 */
public class MessageDetails extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_message_details);
        getSupportActionBar().setTitle("Message");

        ((TextView) findViewById(R.id.txtNoticeFrom)).setText(getIntent().getStringExtra("sender"));
        ((TextView) findViewById(R.id.txtTime)).setText(getIntent().getStringExtra("date_created"));
        ((TextView) findViewById(R.id.txtnoticeDetail)).setText(getIntent().getStringExtra("message"));
    }
}
