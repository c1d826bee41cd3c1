package com.selvavel.tis;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Scanner;

/**
 * Local TIS database. The first createDataBase() makes the db from the schema shipped in
 * assets (TIS.sql: statements end with ';' at the end of a line). Callers open/close per call.
 */
public class TISDBHelper extends SQLiteOpenHelper {

    private static final String sSchemaFile = "TIS.sql";
    private final Context oContext;
    private final String sDBName;
    private String sSchema;

    public TISDBHelper(Context oContext, String sDBName, SQLiteDatabase.CursorFactory oFactory, int iVersion) {
        super(oContext, sDBName, oFactory, iVersion);
        this.oContext = oContext;
        this.sDBName = sDBName;
    }

    // Creates the database from the schema if the db file does not exist yet
    public void createDataBase() throws IOException {
        if (!oContext.getDatabasePath(sDBName).exists()) {
            sSchema = readSchema();
            getWritableDatabase();
        }
    }

    public void openDataBase() {
        getWritableDatabase();
    }

    @Override
    public void onCreate(SQLiteDatabase oDB) {
        try {
            if (sSchema == null) sSchema = readSchema();
        } catch (IOException ioe) {
            throw new SQLException("Unable to read " + sSchemaFile, ioe);
        }
        for (String sStatement : sSchema.split(";\\s*\\n")) {
            if (sStatement.trim().length() > 0) oDB.execSQL(sStatement);
        }
    }

    @Override
    public void onUpgrade(SQLiteDatabase oDB, int iOldVersion, int iNewVersion) {
    }

    // Rows with their columns in select order
    public ArrayList<ArrayList<String>> selectRecordsFromDBList(String sSQL, String[] sArgs) {
        ArrayList<ArrayList<String>> oRows = new ArrayList<ArrayList<String>>();
        Cursor oCursor = getWritableDatabase().rawQuery(sSQL, sArgs);
        try {
            while (oCursor.moveToNext()) {
                ArrayList<String> oRow = new ArrayList<String>();
                for (int i = 0; i < oCursor.getColumnCount(); i++) oRow.add(oCursor.getString(i));
                oRows.add(oRow);
            }
        } finally {
            oCursor.close();
        }
        return oRows;
    }

    // Every value of every row, each row's columns from last to first
    public ArrayList<String> getList(String sSQL, String[] sArgs) {
        ArrayList<String> oList = new ArrayList<String>();
        for (ArrayList<String> oRow : selectRecordsFromDBList(sSQL, sArgs)) {
            Collections.reverse(oRow);
            oList.addAll(oRow);
        }
        return oList;
    }

    // Returns the new row id; a failed insert (e.g. a duplicate) throws
    public long insertRecordsInDB(String sTable, String sNullColumnHack, ContentValues oValues) {
        return getWritableDatabase().insertOrThrow(sTable, sNullColumnHack, oValues);
    }

    public int updateRecordsInDB(String sTable, String sWhere, ContentValues oValues) {
        return getWritableDatabase().update(sTable, oValues, sWhere, null);
    }

    public int deleteRecordInDB(String sTable, String sWhere) {
        return getWritableDatabase().delete(sTable, sWhere, null);
    }

    public int deleteAllRecords(String sTable) {
        return getWritableDatabase().delete(sTable, null, null);
    }

    private String readSchema() throws IOException {
        InputStream oIn = oContext.getAssets().open(sSchemaFile);
        try {
            return new Scanner(oIn, "UTF-8").useDelimiter("\\A").next();
        } finally {
            oIn.close();
        }
    }
}
