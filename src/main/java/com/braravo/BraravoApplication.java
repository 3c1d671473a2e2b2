package com.braravo;

import android.app.Application;

import com.google.firebase.FirebaseApp;

/**
 * Starts Firebase where the library's content provider does not run (as under Robolectric); on a
 * device the provider has done it already and this call changes nothing.
 */
public class BraravoApplication extends Application {

    @Override
    public void onCreate() {
        super.onCreate();
        FirebaseApp.initializeApp(this);
    }
}
