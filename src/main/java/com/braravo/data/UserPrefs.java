/*
 * Wraps the private "UserLogin" SharedPreferences file, which holds session tokens, identity,
 * role, department, registration text and the app-expired flag. Each getter returns a fixed
 * fallback when its key is absent. Each setter writes through one shared Editor and commits before
 * returning.
 */
package com.braravo.data;

import android.content.Context;
import android.content.SharedPreferences;

public class UserPrefs {

    SharedPreferences preferences;
    /**
     * Created once in the constructor and reused by every setter.
     */
    SharedPreferences.Editor editor;
    int counter = 0;

    public UserPrefs(Context context){
        preferences = context.getSharedPreferences("UserLogin",Context.MODE_PRIVATE);
        editor = preferences.edit();
    }


    public String getDepartment(){
        return preferences.getString("department","def_department");
    }

    public String getEmail(){
        return preferences.getString("email","");
    }

    public String getFcmToken(){
        // The key is namespaced, and the fallback is a fixed placeholder string rather than an
        // empty one.
        return preferences.getString("com.braravo.fcm_token","com.braravo_token");
    }

    public boolean isAppExpired(){
        return preferences.getBoolean("isAppExpired",false);
    }

    public String getFullname(){
        return preferences.getString("fullname","def-fullname");
    }

    public String getRefreshToken(){
        return preferences.getString("refresh_token","def_refresh_token");
    }

    public String getRegDuration(){
        // An unset value reads as "Registration Closed!", so callers see the closed message until
        // a duration is stored.
        return preferences.getString("reg_duration","Registration Closed!");
    }

    public String getRole(){
        return preferences.getString("role","");
    }

    public String getToken(){
        return preferences.getString("token","def_token");
    }

    public String getUsername(){
        // Returns the placeholder "DEF_USER_ID" until setUsername runs.
        return preferences.getString("username","DEF_USER_ID");
    }

    public boolean isUserLoggedIn(){
        return preferences.getBoolean("isUserLoggedIn",false);
    }

    public void clear() {
        // Removes every key, so isUserLoggedIn and isAppExpired read false afterwards. Apply
        // updates memory at once and writes to disk in the background.
        preferences.edit().clear().apply();
    }

    public void setDepartment(String department){
        editor.putString("department",department);
        // Commit writes to disk synchronously on the calling thread, and its boolean result is not
        // checked.
        editor.commit();
    }

    public void setEmail(String email){
        editor.putString("email",email);
        editor.commit();
    }


    public void setFcmToken(String fcmToken){
        editor.putString("com.braravo.fcm_token",fcmToken);
        editor.commit();
    }

    public void setFaculty(String faculty){
        editor.putString("faculty",faculty);
        editor.commit();
    }

    /**
     * Written by UpdateChecker after each successful version check.
     */
    public void setAppExpired(boolean appExpired){
        editor.putBoolean("isAppExpired",appExpired);
        editor.commit();
    }

    public void setFullname(String fullname){
        editor.putString("fullname",fullname);
        editor.commit();
    }

    public void setUserLoggedIn(boolean isUserLoggedIn){
        editor.putBoolean("isUserLoggedIn",isUserLoggedIn);
        editor.commit();
    }

    public void setRefreshToken(String refreshToken){
        editor.putString("refresh_token",refreshToken);
        editor.commit();
    }

    public void setRegDuration(String regDuration){
        editor.putString("reg_duration",regDuration);
        editor.commit();
    }

    public void setRole(String role){
        editor.putString("role",role);
        editor.commit();
    }

    public void setToken(String token){
        editor.putString("token",token);
        editor.commit();
    }

    public void setUsername(String userId){
        editor.putString("username",userId);
        editor.commit();
    }

}
