/*
 * Writes and clears rows of a local Logs table. Each call opens the database through TISDBHelper,
 * performs one operation and closes it, and each inserted row is stamped with the current GMT
 * time.
 */
package com.selvavel.tis;

import android.content.ContentValues;
import android.content.Context;

import java.io.IOException;

public class DBLogs {

    /**
     * Any Exception raised while opening or inserting is swallowed, so a failed log write never
     * reaches the caller; the Error thrown when creation fails is not an Exception and does
     * propagate.
     */
    public static void insert(String sMessage, String sClass, Context oContext, String sDBName, int iVersionVal) {

        try {
            TISDBHelper oDB = new TISDBHelper(oContext, sDBName, null, iVersionVal);

            try {
                oDB.createDataBase();

            } catch (IOException ioe) {
                throw new Error("Unable to create database");
            }

            oDB.openDataBase();

            //--------------------------------------------------- Write log entry to local DB
            String sTimeDate = getDateTime();
            ContentValues oValues = new ContentValues();
            oValues.put("TimeDate", sTimeDate);
            oValues.put("Class", sClass);
            oValues.put("Message", sMessage);

            oDB.insertRecordsInDB("Logs", null, oValues);
            oDB.close();
        } catch (Exception e) {
        }
    }


    /**
     * The stamp has the form yyyy-MM-dd HH:mm:ss, which is the same form GMTToLocal parses.
     */
    public static String getDateTime(){
        // Gets current date and time in GMT format
        DateConvertClass oDateConvertClass = new DateConvertClass();
        String sTimeStamp = oDateConvertClass.GMTTimestamp();
        return sTimeStamp;
    }

    /**
     * Only an IOException from createDataBase is caught, and when it occurs the delete is skipped
     * silently.
     */
    public static void deleteAll(Context oContext, String sDBName, int iVersionVal) {

        TISDBHelper oDB = new TISDBHelper(oContext, sDBName, null, iVersionVal);

        try {
            oDB.createDataBase();
            oDB.openDataBase();
            //--------------------------------------------------- Delete all log entries
            oDB.deleteAllRecords("Logs");
            oDB.close();
        } catch (IOException ioe) {
        }

    }

}
