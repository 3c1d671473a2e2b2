/*
 * Turns a past epoch-millisecond timestamp into a localized relative phrase by comparing it with
 * the current clock. formatDate and formatTime give the absolute parts that the older ranges
 * append after the localized "at" text.
 */
package com.braravo.data;

import android.content.Context;

import com.braravo.R;

import java.text.SimpleDateFormat;
import java.util.Date;

public class TimeFormatter {

    private static Long currentTime(Context c){
        return System.currentTimeMillis();
    }
    private static String formatDate(long timeStamp) {

        Date date = new Date(timeStamp);
        // Two-digit day, month and year, in the default locale and time zone.
        SimpleDateFormat dateFormat = new SimpleDateFormat("dd.MM.yy");

        return dateFormat.format(date);
    }

    private static String formatTime(long timeStamp) {
        Date date = new Date(timeStamp);
        // Twelve-hour clock with an AM/PM marker.
        SimpleDateFormat dateFormat = new SimpleDateFormat("hh:mm a");
        return dateFormat.format(date);
    }

    public static String timeAgo(long startTime, Context context) {
        long endTime = currentTime(context);

        String time = formatTime(startTime);
        String date = formatDate(startTime);

        String  timeAgo;
        // endTime now holds the elapsed milliseconds. A future startTime gives a negative value,
        // which is read as "just now".
        endTime = endTime - startTime;
        if (endTime < 60*1000){
            timeAgo = context.getString(R.string.just_now);
        }else if (endTime < 2*60*1000){
            timeAgo = context.getString(R.string.a_min_ago);
        }else if (endTime < 60*60*1000){
            timeAgo = endTime/(60*1000) +" "+context.getString(R.string.mins_ago);
        }else if (endTime < 2*60*60*1000){
            timeAgo = context.getString(R.string.an_hour_ago);
        }else if (endTime < 24*60*60*1000){
            // Integer division truncates: 3 h 10 min is 11,400,000 ms, and 11,400,000 / 3,600,000
            // gives "3".
            timeAgo = endTime/(60*60*1000) +" "+context.getString(R.string.hours_ago);
        }else if (endTime < 2*24*60*60*1000){
            timeAgo = context.getString(R.string.yesterday)+" "+context.getString(R.string.at)+" "+time;
        }else if (endTime > 2*24*60*60*1000 && endTime < 7*24*60*60*1000) {
            // Whole days, truncated: 3.5 days gives "3".
            timeAgo = endTime/(24*60*60*1000)+" "+context.getString(R.string.days_ago)+" "+context.getString(R.string.at)+" "+time;
        }else {
            timeAgo = date+" "+context.getString(R.string.at)+" "+time;
        }

        return timeAgo;
    }


}
