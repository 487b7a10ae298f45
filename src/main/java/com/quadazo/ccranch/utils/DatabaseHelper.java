/*
 * Stores credentials as url, email and password rows in a single SQLite table, managed through
 * SQLiteOpenHelper. The first open creates the table, and any version upgrade drops and recreates
 * it, which discards stored rows. saveNewCredentials uses checkIfAlreadyExists to insert a row
 * only when no row with the same url exists. getCredentials reads rows for a url back into a
 * CredentialsModel. Errors while saving or reading are printed and swallowed, so callers see
 * either no change or a null result.
 */
package com.quadazo.ccranch.utils;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.quadazo.ccranch.model.CredentialsModel;
import com.quadazo.ccranch.nordic.BLEUtils;

public class DatabaseHelper extends SQLiteOpenHelper {

    private SQLiteDatabase mDb;
    private Context mContext;

    public static final String TABLE_CREDENTIALS = "Credentials";
    private final String CREATE_TABLE_CREDENTIALS = "create table "+TABLE_CREDENTIALS+" (url text,email text,password text)";

    public DatabaseHelper(Context context) {
        // The version number is compared with the one stored on the device, and a device holding
        // an older number gets onUpgrade on its next open.
        super(context, "AlosantDB", null, 2);
        mContext = context;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        mDb = db;
        // The table is dropped first so that onUpgrade can reuse this path. Otherwise create table
        // would fail there, because the table already exists.
        deletePreviousTables(db);
        createTables(db);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Upgrades migrate nothing, so every saved row is lost whenever the version rises.
        onCreate(db);
    }


    private void createTables(SQLiteDatabase db) {
        db.execSQL(CREATE_TABLE_CREDENTIALS);
    }

    /**
     * Opens a separate helper and writable database, then deletes all rows but keeps the table. It
     * closes that connection when done.
     */
    public void clearDB(Context c) {
        DatabaseHelper helper = new DatabaseHelper(c);
        SQLiteDatabase db = helper.getWritableDatabase();
        String clearDBQuery = "delete from " + TABLE_CREDENTIALS;
        db.execSQL(clearDBQuery);
        db.close();
    }

    /**
     * Returns true when at least one row has exactly this url, which is bound as a query argument
     * rather than joined into the SQL.
     */
    public boolean checkIfAlreadyExists(String url) {
        SQLiteDatabase db = this.getWritableDatabase();
        boolean isRecordPresent = false;
        String query = "select * from " + TABLE_CREDENTIALS + " WHERE url=?";
        Cursor cursor = db.rawQuery(query, new String[]{String.valueOf(url)});
        if (cursor.getCount() <= 0) {
            cursor.close();
            isRecordPresent = false;
        } else {
            isRecordPresent = true;
            cursor.close();
        }
        return isRecordPresent;
    }


    public void deletePreviousTables(SQLiteDatabase db) {
        String dropTableCredentials = "DROP TABLE IF EXISTS " + TABLE_CREDENTIALS;
        db.execSQL(dropTableCredentials);
    }


    public void clearTable(String tableName) {
        SQLiteDatabase db = getWritableDatabase();
        db.execSQL("DELETE FROM " + tableName);
        db.close();
    }

    public void saveNewCredentials(CredentialsModel credentialsModel) {
        try {
            SQLiteDatabase db = getWritableDatabase();
            ContentValues values = new ContentValues();
            values.put("url", credentialsModel.getUrl());
            values.put("email", credentialsModel.getEmail());
            values.put("password", credentialsModel.getPassword());

            // For a url that is already present, the existing row is left untouched. A new email
            // or password for that url is not stored.
            if (!checkIfAlreadyExists(credentialsModel.getUrl())) {
                db.insert(TABLE_CREDENTIALS, null, values);
                BLEUtils.showLog("Credentials saved in DB");
            }
            db.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * Returns null when no row matches the url or when the query throws.
     */
    public CredentialsModel getCredentials(String url) {
        CredentialsModel credentialsModel = null;
        try {
            String selectQuery = "select * from "+ TABLE_CREDENTIALS + " WHERE url=?";
            SQLiteDatabase db = this.getReadableDatabase();
            Cursor cursor = db.rawQuery(selectQuery, new String[]{String.valueOf(url)});
            // the last matching row wins
            cursor.moveToFirst();
            while (!cursor.isAfterLast()) {

                credentialsModel = new CredentialsModel(cursor.getString(
                        cursor.getColumnIndexOrThrow("url")),
                        cursor.getString( cursor.getColumnIndexOrThrow("email")),
                        cursor.getString( cursor.getColumnIndexOrThrow("password")));

                cursor.moveToNext();
            }
            // The cursor is only closed on the normal path. If an exception is thrown mid-loop, it
            // is left to the catch below.
            if (!cursor.isClosed()) {
                cursor.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return credentialsModel;
    }

}
