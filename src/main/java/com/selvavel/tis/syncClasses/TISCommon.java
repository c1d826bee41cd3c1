/*
 * Static helpers around the local database TIS.db and the REST backend: two connectivity checks,
 * an upload of stored log rows, and purges of completed sync tasks, old DVIR entries, and old jobs
 * with their attached files. Every database method builds its own TISDBHelper, calls
 * createDataBase and then openDataBase before querying, and closes the helper itself. No state is
 * kept between calls beyond the two constants. Network calls append a service file name to the
 * REST_BASE_URL parameter. Most failures are recorded through DBLogs.insert rather than thrown,
 * but a failed createDataBase is rethrown as an Error.
 */
package com.selvavel.tis.syncClasses;

import android.content.Context;
import android.util.Log;

import com.selvavel.tis.DBLogs;
import com.selvavel.tis.DBParameters;
import com.selvavel.tis.DateConvertClass;
import com.selvavel.tis.TISDBHelper;
import com.selvavel.tis.webServices.SyncJson;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.InetAddress;
import java.net.URL;
import java.net.URLConnection;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TISCommon {
    private static final String sDBName = "TIS.db";
    //parameter to set version of TIS.db
    private static final int iVersionVal = 1;

    /**
     * Returns true whenever resolving the host name and calling isReachable raise no exception. An
     * unresolvable name, such as when DNS is unavailable, gives false, while a resolvable host
     * that does not answer still gives true.
     */
    public static boolean isOnline() {
        boolean bRTNValue = false;
        try {
            InetAddress.getByName("google.com").isReachable(3); //3 ms timeout, result not used
            bRTNValue = true;
        } catch (Exception ex) {
            bRTNValue = false;
        }
        return bRTNValue;
    }

    /**
     * Posts to REST_BASE_URL plus isOnline.php and returns true only when the reply, with its
     * lines joined without separators, is exactly "success". readLine drops a trailing newline, so
     * "success" followed by a newline still passes, but "Success" or surrounding spaces do not.
     */
    public static boolean isOnline(Context oContext) {
        Boolean bRtnVal = false;

        //the URL of the service
        DBParameters oDBParameters = new DBParameters();
        String sBaseURL = oDBParameters.readParameter("REST_BASE_URL",oContext,sDBName,iVersionVal);
        String webserviceName = "isOnline.php";
        String data = "";
        String serverURL = sBaseURL + webserviceName;

        //write the data for the web service

        //nothing needed...

        // open new connection and read web service results
        BufferedReader reader = null;
        StringBuilder sb = new StringBuilder();
        try
        {
            // if connection is successful
            // sends an HTTP POST request to a url
            URL url = new URL(serverURL);
            URLConnection conn = url.openConnection();
            // setDoOutput(true) together with getOutputStream makes URLConnection send a POST,
            // even though the body written is empty.
            conn.setDoOutput(true);
            OutputStreamWriter writer = new OutputStreamWriter(conn.getOutputStream());
            writer.write(data);
            writer.flush();
            reader = new BufferedReader(new InputStreamReader(conn.getInputStream()));

            // read the server response
            String line=null;
            while((line = reader.readLine()) != null) {
                sb.append(line);
            }

            if (sb.toString().equals("success")) {
                bRtnVal = true;
            } else {
                bRtnVal = false;
            }
        }
        catch(Exception ex) {
            // Any failure, such as a malformed base URL or no network, is logged to Logcat and
            // through DBLogs and yields false.
            ex.printStackTrace();
            Log.e("isOnline Error:",ex.toString());
            String sErrorMsg = "isOnline Error: " + ex.toString();
            DBLogs.insert(sErrorMsg, "TISCommon.isOnline(Context)", oContext, sDBName, iVersionVal);
            bRtnVal = false;
        }
        finally {
            // close streams
            try {
                // If the connection failed before reader was assigned, reader is still null and
                // close throws, so that path writes a second DBLogs entry; bRtnVal is already
                // false there.
                reader.close();
            }
            catch(Exception ex) {
                String sErrorMsg = "isOnline Error reader.close(): " + ex.toString();
                DBLogs.insert(sErrorMsg, "TISCommon.isOnline(Context)", oContext, sDBName, iVersionVal);
                bRtnVal = false;
            }
        }
        //return the value that was read from the server
        return bRtnVal;
    }

    /**
     * Sends every Logs row as one JSON array to inslogsWS.php, each row tagged with the
     * CurrentUserID parameter as DriverID. All Logs rows are deleted only when the reply equals
     * SUCCESS in any letter case. Returns false when the select gives null, when any row fails to
     * convert, or when the reply differs.
     */
    public static boolean uploadLogs(Context oContext) {
        boolean bRTNValue = false;

        //get sDriverID for JSON
        DBParameters oDBParameters = new DBParameters();
        String sDriverID = oDBParameters.readParameter("CurrentUserID",oContext,sDBName,iVersionVal);

        //open database
        TISDBHelper oDB = new TISDBHelper(oContext,sDBName,null,iVersionVal);
        try {
            oDB.createDataBase();
        } catch (IOException ioe) {
            DBLogs.insert("Error: " + ioe.toString(),
                    "TISCommon.uploadLogs",
                    oContext,
                    sDBName,
                    iVersionVal);
            // The creation failure is logged first and then rethrown as an Error, which callers
            // catching only Exception will not catch.
            throw new Error("Unable to create database");
        }
        oDB.openDataBase();

        //read values from the database
        String sLogSQL = "select TimeDate, Class, Message from Logs";
        ArrayList<ArrayList<String>> sLogList = oDB.selectRecordsFromDBList(sLogSQL, null);
        //if there are values to sync
        if (sLogList != null) {
            // A non-null but empty list also counts as success here, so an empty array "[]" is
            // sent and the reply still decides whether the table is cleared.
            bRTNValue = true;
            //try loading list contents into the array that will hold the JSON values to send
            JSONObject oLogObject = null;
            JSONArray oLogArray = new JSONArray();
            for (int iCounter = 0; iCounter < sLogList.size(); iCounter++) {
                oLogObject = new JSONObject();
                ArrayList<String> tempList = sLogList.get(iCounter);
                try {
                    oLogObject.put("DriverID",sDriverID);
                    oLogObject.put("TimeDate",tempList.get(0));
                    oLogObject.put("Class",tempList.get(1));
                    oLogObject.put("Message",tempList.get(2));
                    oLogArray.put(oLogObject);
                } catch (JSONException ex) {
                    ex.printStackTrace();
                    DBLogs.insert("Error: " + ex.toString(),
                            "TISCommon.uploadLogs",
                            oContext,
                            sDBName,
                            iVersionVal);
                    // One bad row marks the whole upload as failed; the loop keeps going, but
                    // nothing is sent and no rows are deleted, so they remain for a later call.
                    bRTNValue = false;
                }
            }
            //if everything went OK send the data to the web service
            if (bRTNValue) {

                SyncJson oSyncLogItems = new SyncJson();
                oSyncLogItems.oContext=oContext;
                oSyncLogItems.sendString = oLogArray.toString();
                oSyncLogItems.webserviceName="inslogsWS.php";
                String sResponse = oSyncLogItems.SyncData();

                //if successfully synced, then delete old records
                if (sResponse.toUpperCase().equals("SUCCESS")) {
                    bRTNValue = true;
                    oDB.deleteAllRecords("Logs");
                } else {
                    bRTNValue = false;
                }

            }

        }
        // close database
        oDB.close();

        return bRTNValue;
    }

    /**
     * Deletes SyncTasks rows whose Completed column is '1'. Exceptions from opening or deleting
     * are logged, but the Error from a failed createDataBase is not an Exception and reaches the
     * caller.
     */
    public static void cleanSyncTable(Context oContext)
    {
        try
        {
            //delete all the completed records from the SyncTasks table
            TISDBHelper oDB = new TISDBHelper(oContext,sDBName,null,iVersionVal);
            // create database
            try {
                oDB.createDataBase();
            } catch (IOException ioe) {
                throw new Error("Unable to create database");
            }
            oDB.openDataBase();

            //delete command
            String sWhereClause="Completed='1'";
            oDB.openDataBase();
            oDB.deleteRecordInDB("SyncTasks", sWhereClause);
            // close database
            oDB.close();

        }
        catch (Exception ex)
        {
            DBLogs.insert("Database Exception " + ex.getMessage(),
                    "TISCommon.cleanSyncTable",
                    oContext,
                    sDBName,
                    iVersionVal);
        }
    }

    /**
     * Removes DVIR entries dated before the current GMT timestamp minus seven days. Each matching
     * DVIRNo is deleted from both DVIREntered and DVIRFieldValues, so field values are removed
     * together with their entry.
     */
    public static void cleanDVIRTable(Context oContext)
    {
        DateConvertClass oDateConvertClass = new DateConvertClass();
        oDateConvertClass.oContext=oContext;
        String sCurrentDateTime = oDateConvertClass.GMTTimestamp();

        try
        {
            DBParameters oDBParameters = new DBParameters();
            oDBParameters.readParameter("DVIR_Keep_Days",oContext,sDBName,iVersionVal);
        }
        catch (Exception ex)
        {
            //nothing to do...
        }


        TISDBHelper oDB = new TISDBHelper(oContext,sDBName,null,iVersionVal);
        try {
            // create database
            try {
                oDB.createDataBase();
            } catch (IOException ioe) {
                throw new Error("Unable to create database");
            }

            SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            Date currentDate = dateFormat.parse(sCurrentDateTime);
            long ldayMillis = 1000*60*60*24;
            // 1000*60*60*24 is 86,400,000 ms, and the 7L makes the cutoff a long: 604,800,000 ms.
            long l7days = 7L*ldayMillis;
            Date lastWeek = new Date(currentDate.getTime() - l7days);
            String slastWeek = dateFormat.format(lastWeek);

            // Comparing strings works as a date comparison because the zero-padded yyyy-MM-dd
            // HH:mm:ss form sorts in time order, provided DVIRDateTime is stored in that same
            // form.
            String sDVIRSQL = "select DVIRNo, DVIRDateTime from DVIREntered where DVIRDateTime < '" + slastWeek + "'";

            oDB.openDataBase();
            ArrayList<ArrayList<String>> dvirArray = oDB.selectRecordsFromDBList(sDVIRSQL, null);
            // A null result would throw here; the catch below logs it, and nothing further is
            // deleted.
            if (dvirArray.size()>0) {
                for (ArrayList<String> sValue : dvirArray) {
                    String sDVIRNumber = sValue.get(0);

                    String sWhereClause = "DVIRNo='" + sDVIRNumber + "' ";
                    oDB.deleteRecordInDB("DVIREntered", sWhereClause);
                    oDB.deleteRecordInDB("DVIRFieldValues", sWhereClause);
                }
            }

            oDB.close();

        }
        catch (Exception ex)
        {
            DBLogs.insert("Database Exception " + ex.getMessage(),
                    "TISCommon.cleanDVIRTable",
                    oContext,
                    sDBName,
                    iVersionVal);
        }
        finally
        {
            // The finally closes the helper on every path, including the Error from
            // createDataBase, which the catch does not handle.
            oDB.close();
        }
    }

    /**
     * Deletes jobs older than JOBS_Keep_Days days and skips those with job_status_id 4 or 5. For
     * each deleted job, an attached document file in the app-private jobs directory is also
     * removed.
     */
    public static void cleanJobsTable(Context oContext)
    {
        String sJobsDaysToKeep = "7";
        DateConvertClass oDateConvertClass = new DateConvertClass();
        oDateConvertClass.oContext=oContext;
        String sCurrentDateTime = oDateConvertClass.GMTTimestamp();

        try
        {
            DBParameters oDBParameters = new DBParameters();
            sJobsDaysToKeep = oDBParameters.readParameter("JOBS_Keep_Days",oContext,sDBName,iVersionVal);
        }
        catch (Exception ex)
        {
            // When the read throws, the default of 7 days stays in force.
            DBLogs.insert("Database Exception " + ex.getMessage(),
                    "TISCommon.cleanJobsTable",
                    oContext,
                    sDBName,
                    iVersionVal);
        }


        try {
            TISDBHelper oDB = new TISDBHelper(oContext,sDBName,null,iVersionVal);
            // create database
            try {
                oDB.createDataBase();
            } catch (IOException ioe) {
                throw new Error("Unable to create database");
            }

            SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            Date currentDate = dateFormat.parse(sCurrentDateTime);
            long ldayMillis = 1000*60*60*24;
            // parseInt gives an int, but multiplying by the long day length makes the product a
            // long, so 30 days gives 2,592,000,000 ms without int overflow. A null or non-numeric
            // parameter throws NumberFormatException here; the catch logs it and nothing is
            // deleted.
            long lKeepMillis = Integer.parseInt(sJobsDaysToKeep)*ldayMillis;
            Date fromDate = new Date(currentDate.getTime() - lKeepMillis);
            String sfromDate = dateFormat.format(fromDate);

            //old jobs, except those with status 4 or 5
            String sJobsSQL = "select job_id, pickup_order_doc_name from jobs where date_time < '" + sfromDate + "' and job_status_id <> 4 and job_status_id <> 5";

            oDB.openDataBase();
            ArrayList<ArrayList<String>> jobsArray = oDB.selectRecordsFromDBList(sJobsSQL, null);
            if (jobsArray.size()>0) {
                for (ArrayList<String> sValue : jobsArray) {
                    String sJob_id = sValue.get(0);
                    String sJobDoc = sValue.get(1);

                    //delete the job
                    String sWhereClause = "job_id='" + sJob_id + "' ";
                    oDB.deleteRecordInDB("Jobs", sWhereClause);
                    //if there is a document attached to the job, delete it too
                    if (sJobDoc.length()>2) {
                        //get the file path
                        File filePath = oContext.getDir("jobs",Context.MODE_PRIVATE);
                        //delete the file
                        File fileTodelete = new File(filePath,sJobDoc);
                        // Only names longer than two characters are treated as attachments,
                        // resolved inside the directory from getDir("jobs", MODE_PRIVATE).
                        // File.delete returns false instead of throwing when the file is absent,
                        // so a missing document does not stop the loop.
                        fileTodelete.delete();
                    }

                }
            }

            oDB.close();

        }
        catch (Exception ex)
        {
            DBLogs.insert("Database Exception " + ex.getMessage(),
                    "TISCommon.cleanJobsTable",
                    oContext,
                    sDBName,
                    iVersionVal);
        }
    }
}
