/*
 * Stores text records in one SQLite table keyed by id, using the platform's open-helper lifecycle
 * to create the table on first use. saveData writes a record by checking for its id first and then
 * updating or inserting, and clearData deletes every row. A version change drops and recreates the
 * table, so stored rows are lost on upgrade.
 */
package com.braravo.data;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class DatabaseHelper extends SQLiteOpenHelper {

    public DatabaseHelper(Context context) {
        // Database file "coltekindb" at schema version 1; raising this number makes onUpgrade run
        // on existing installs.
        super(context,"coltekindb",null,1);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE IF NOT EXISTS coltek_datatb ( id VARCHAR(60) NOT NULL PRIMARY KEY, col_data TEXT NOT NULL )");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        db.execSQL("DROP TABLE IF EXISTS coltek_datatb");
        onCreate(db);
    }


    public void saveData(String id, String data){
        SQLiteDatabase db = this.getWritableDatabase();

        ContentValues values = new ContentValues();
        values.put("id", id);
        values.put("col_data", data);
        // Looks for an existing row first so a repeated id is updated in place, not inserted a
        // second time against the primary key.
        Cursor cursor = db.rawQuery("SELECT * FROM coltek_datatb WHERE id = ? ", new String[]{String.valueOf(id)});
        if (cursor.moveToFirst()){
            //update //
            db.update("coltek_datatb", values, "id=? ", new String[]{String.valueOf(id)});
        }else {
            //insert //
            db.insert("coltek_datatb", null, values);
        }
        cursor.close();
        // Each save opens and then closes the writable database.
        db.close();
    }
    public void clearData(){
        SQLiteDatabase db = this.getWritableDatabase();
        // Empties the table but keeps its schema.
        db.execSQL("DELETE FROM coltek_datatb");
    }
}
