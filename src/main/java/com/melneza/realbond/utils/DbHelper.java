/*
 * Keeps one string of login data in a local SQLite table with a single text column. insertUserData
 * clears the table before inserting, so at most one row is kept. getuserData reads the first row
 * and returns null when the table is empty. deleteUserData empties the table and returns how many
 * rows were removed.
 */
package com.melneza.realbond.utils;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.HashMap;

public class DbHelper extends SQLiteOpenHelper {

    private final static String DATABASE_NAME = "rb_userdata";
    private static final String USER_DATA_TABLE_NAME = "userData";

    private HashMap hp;
    Context con;

    public DbHelper(Context context) {
        // A null cursor factory selects the default cursors. The schema version is 1, and onCreate
        // runs only when the database file is first created.
        super(context, DATABASE_NAME, null, 1);
    }

    @Override
    public void onCreate(SQLiteDatabase sqLiteDatabase) {
        sqLiteDatabase.execSQL(
                "create table if not exists userData(userLoginData text)");

    }

    @Override
    public void onUpgrade(SQLiteDatabase sqLiteDatabase, int i, int i1) {
    }

    public boolean insertUserData(String userData) {
        SQLiteDatabase db = this.getWritableDatabase();
        // Deleting first means the new value replaces any earlier one instead of adding a second
        // row.
        db.delete(USER_DATA_TABLE_NAME, null, null);
        ContentValues contentValues = new ContentValues();
        contentValues.put("userLoginData", userData);
        db.insert(USER_DATA_TABLE_NAME, null, contentValues);
        return true;
    }

    public String getuserData() {
        SQLiteDatabase db = this.getReadableDatabase();
        Cursor cursor = db.rawQuery("select * from userData", null);
        if (cursor.getCount() == 0) {
            cursor.close();
            return null;
        } else {
            cursor.moveToFirst();
            String userData = cursor.getString(cursor.getColumnIndex("userLoginData"));
            cursor.close();
            return userData;
        }
    }

    public Integer deleteUserData() {
        SQLiteDatabase db = this.getWritableDatabase();
        return db.delete(USER_DATA_TABLE_NAME, null, null);
    }
}
