package com.selvavel.tis.syncClasses;

import android.content.ContentValues;
import android.content.Context;
import android.util.Log;

import com.selvavel.tis.DBLogs;
import com.selvavel.tis.TISDBHelper;

import java.io.IOException;
import java.util.ArrayList;

/**
 * All record fields are static, so the class holds one shared record that read, write and
 * getNexRec overwrite. oContext must be assigned before any method is called. Each method opens
 * its own TISDBHelper and closes it before returning.
 */
public class SyncTasks {

    //SyncTasks record fields
    public static String sDateTime,sRecType, sRecID, sQueued, sCompleted, sDateTimeQueued, sDateTimeCompleted, sID;
    public static Context oContext;

    // Database objects
    private static final int iVersionVal = 1;
    private static final String sDBName = "TIS.db";

    public static void read(String sInID){
        String sSQL = "select _id, DateTime, RecType, RecID, Completed, DateTimeCompleted ";
        sSQL = sSQL + "from SyncTasks ";
        sSQL = sSQL + "where _id = '"+sInID+"' ";

        //Objects
        TISDBHelper oDB = new TISDBHelper(oContext, sDBName, null, iVersionVal);
        // An IOException is turned into java.lang.Error, which is not an Exception, so catch
        // (Exception) blocks in callers do not stop it.
        try {
            oDB.createDataBase();
        } catch (IOException e) {
            //Throw Error
            throw new Error("Unable to create database");
        }
        oDB.openDataBase();
        ArrayList<String> oArray = oDB.getList(sSQL, null);

        try {
            oDB.close();
        } catch (Throwable e) {
            DBLogs.insert("Error: " + e.toString(), "SyncTasks.read", oContext, sDBName, iVersionVal);
            e.printStackTrace();
        }

        // The query result must hold at least six values; with fewer, the index reads below throw
        // ArrayIndexOutOfBoundsException.
        String[] oInfoArray = new String[oArray.size()];
        oInfoArray = oArray.toArray(oInfoArray);

        sID = oInfoArray[5];
        sDateTime = oInfoArray[4];
        sRecType = oInfoArray[3];
        sRecID = oInfoArray[2];
        sCompleted = oInfoArray[1];
        sDateTimeCompleted = oInfoArray[0];
    }

    /**
     * write - Write a record to the SyncTasks db table
     */
    public static long write(){
        // Returns the value from insertRecordsInDB, or 0 when opening or inserting throws.
        long lRetValue = 0;

        //Helper object
        ContentValues oValues = new ContentValues();

        //Load the table fields and data into the ContentValues object
        oValues.put("DateTime",   sDateTime);
        oValues.put("RecType",    sRecType);
        oValues.put("RecID",      sRecID);
        // read never sets sQueued or sDateTimeQueued, so values left from an earlier write are
        // inserted unless they are reset first.
        oValues.put("Queued",     sQueued);
        oValues.put("DateTimeQueued", sDateTimeQueued);
        oValues.put("Completed",     sCompleted);
        oValues.put("DateTimeCompleted", sDateTimeCompleted);

        //objects
        TISDBHelper oDB = new TISDBHelper(oContext, sDBName, null, iVersionVal);
        try {
            oDB.createDataBase();
        } catch (IOException e) {
            //Throw Error
            throw new Error("Unable to create database");
        }

        try {
            oDB.openDataBase();
            Log.d("insert", "Inserting SyncTasks");
            lRetValue = oDB.insertRecordsInDB("SyncTasks", null, oValues);
            oDB.close();
        }catch (Exception sqlEx){
            Log.d("sqlEx:", sqlEx.toString());
            oDB.close();
        }

        return lRetValue;
    }

    /**
     * update - Mark the record as completed, record the date and time of the completion
     * @param sInCompleted - "1"
     * @param sInDateTimeCompleted - current datetime
     */
    public static void update(String sInCompleted, String sInDateTimeCompleted, String sInID) {
        //Helper object
        ContentValues oValues = new ContentValues();
        // Sets only Completed and DateTimeCompleted and leaves Queued as it is. getNexRec and
        // getNumRecs look only at Queued, so they are not affected.
        String sWhere;

        //Load the table fields and data into the ContentValues object
        oValues.put("Completed", sInCompleted);
        oValues.put("DateTimeCompleted", sInDateTimeCompleted);

        //objects
        TISDBHelper oDB = new TISDBHelper(oContext, sDBName, null, iVersionVal);
        try {
            oDB.createDataBase();
        } catch (IOException e) {
            //Throw Error
            throw new Error("Unable to create database");
        }

        try {
            oDB.openDataBase();
            Log.d("update", "Inserting TRTransLog");
            sWhere = "_id = '"+sInID+"'";
            oDB.updateRecordsInDB("SyncTasks", sWhere, oValues);
            oDB.close();
        }catch (Exception sqlEx){
            Log.d("sqlEx:", sqlEx.toString());
            oDB.close();
        }
    }

    /**
     * updatequeued - Update the QUEUED fields of the SyncTasks DB table
     * @param sInQueued - "1" or "0"
     * @param sInDateTimeQueued - Current date time
     * @param sInID - This is the _ID of the SyncTasks record
     */
    public static void updatequeued(String sInQueued, String sInDateTimeQueued, String sInID) {
        //Helper object
        ContentValues oValues = new ContentValues();
        // Writing "0" makes the row eligible again for getNexRec and getNumRecs, which both select
        // on Queued = '0' alone.
        String sWhere;

        //Load the table fields and data into the ContentValues object
        oValues.put("Queued", sInQueued);
        oValues.put("DateTimeQueued", sInDateTimeQueued);

        //objects
        TISDBHelper oDB = new TISDBHelper(oContext, sDBName, null, iVersionVal);
        try {
            oDB.createDataBase();
        } catch (IOException e) {
            //Throw Error
            throw new Error("Unable to create database");
        }

        try {
            oDB.openDataBase();
            Log.d("update", "Inserting TRTransLog");
            sWhere = "_id = '"+sInID+"'";
            oDB.updateRecordsInDB("SyncTasks", sWhere, oValues);
            oDB.close();
        }catch (Exception sqlEx){
            Log.d("sqlEx:", sqlEx.toString());
            oDB.close();
        }
    }

    /**
     * getNexRec - Load into sID the next record _ID which needs to be synced with the backend server
     */
    public static void getNexRec(){
        String sSQL;

        // Picks the lowest _id among unqueued rows, so tasks are taken oldest first; Completed is
        // not checked. The aggregate yields a single row.
        sSQL =  "select min(_id) ";
        sSQL = sSQL + "from SyncTasks ";
        sSQL = sSQL + "where Queued = '0' ";
        sSQL = sSQL + "order by _id ";

        //objects
        TISDBHelper oDB = new TISDBHelper(oContext, sDBName, null, iVersionVal);
        try {
            oDB.createDataBase();
        } catch (IOException e) {
            //Throw Error
            throw new Error("Unable to create database");
        }
        oDB.openDataBase();
        ArrayList<String> oArray = oDB.getList(sSQL, null);
        try {
            oDB.close();
        } catch (Throwable e) {
            DBLogs.insert("Error: " + e.toString(), "SyncTasks.read", oContext, sDBName, iVersionVal);
            e.printStackTrace();
        }

        String[] oInfoArray = new String[oArray.size()];
        oInfoArray = oArray.toArray(oInfoArray);
        // Overwrites the shared sID, the same field that read fills.
        sID = oInfoArray[0];
    }

    /**
     * getNumRecs - Get the number of records in the synctasks table that hasnt been queued completed
     * @return - the number of records, 0 on error
     */
    public static int getNumRecs(){
        int iRtnVal;
        String sSQL;

        // Any Exception, including a count that does not parse as an integer, gives 0. An Error
        // from createDataBase still passes out.
        try {
            sSQL = "select count(*) ";
            sSQL = sSQL + "from SyncTasks ";
            sSQL = sSQL + "where Queued = '0' ";

            //objects
            TISDBHelper oDB = new TISDBHelper(oContext, sDBName, null, iVersionVal);
            try {
                oDB.createDataBase();
            } catch (IOException e) {
                //Throw Error
                throw new Error("Unable to create database");
            }
            oDB.openDataBase();
            ArrayList<String> oArray = oDB.getList(sSQL, null);
            try {
                oDB.close();
            } catch (Throwable e) {
                DBLogs.insert("Error: " + e.toString(), "SyncTasks.read", oContext, sDBName, iVersionVal);
                e.printStackTrace();
            }

            String[] oInfoArray = new String[oArray.size()];
            oInfoArray = oArray.toArray(oInfoArray);
            iRtnVal = Integer.parseInt(oInfoArray[0]);
        } catch(Exception ex){
            iRtnVal = 0;
            DBLogs.insert("SyncTasks.getNumRecs() Error:", ex.toString(), oContext, sDBName, iVersionVal);
        }
        return iRtnVal;
    }
}
