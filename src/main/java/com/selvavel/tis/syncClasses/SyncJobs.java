package com.selvavel.tis.syncClasses;

import android.content.ContentValues;
import android.content.Context;
import android.util.Log;

import com.selvavel.tis.DBLogs;
import com.selvavel.tis.DBParameters;
import com.selvavel.tis.DateConvertClass;
import com.selvavel.tis.TISDBHelper;
import com.selvavel.tis.webServices.SyncJson;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Pulls the user's jobs (with their pickup order documents), the job status types and the job
 * coordinates from the server, and sends the job status changes still waiting in SyncTasks.
 * oContext must be set before any call, and sUserName before getJobs() and getgpscoords().
 */
public class SyncJobs {

    public static Context oContext;
    public static String sUserName;
    private static final String sDBName = "TIS.db";
    private static final int iVersionVal = 1;

    // jobs columns as jobSync.php names them, in table order after id
    private static final String[] sJobColumns = {"job_id", "date_time", "job_status_id", "status_name",
            "assigned_id", "manifest_num", "container_num", "delivery_address_line1", "delivery_address_line2",
            "delivery_city", "delivery_state", "delivery_postal_code", "pickup_address_line1",
            "pickup_address_line2", "pickup_city", "pickup_state", "pickup_postal_code", "username",
            "importer_id", "importer_name", "job_num", "pickup_order_doc_name", "pickup_date_time",
            "delivery_date_time"};

    /**
     * getJobs - insert new jobs, update known ones (by job_id), and store each job's pickup order
     * document in the app's jobs folder under its pickup_order_doc_name
     */
    public static void getJobs() throws Exception {
        String sReply = postForm(oContext, "jobSync.php", "&" + URLEncoder.encode("userName", "UTF-8") + "=" + URLEncoder.encode(sUserName, "UTF-8"));
        ArrayList<ContentValues> oJobs = saveRows(sReply, "jobs", "job_id", sJobColumns);

        // fetch the documents not stored yet
        File filePath = oContext.getDir("jobs", Context.MODE_PRIVATE);
        for (ContentValues oJob : oJobs) {
            String sDocName = oJob.getAsString("pickup_order_doc_name");
            File fDoc = new File(filePath, sDocName);
            if (sDocName.length() > 0 && !fDoc.exists()) {
                String sDoc = postForm(oContext, "getPODoc.php", "&" + URLEncoder.encode("docName", "UTF-8") + "=" + URLEncoder.encode(sDocName, "UTF-8"));
                if (sDoc.length() > 0) {
                    try {
                        FileOutputStream oOut = new FileOutputStream(fDoc);
                        oOut.write(sDoc.getBytes("UTF-8"));
                        oOut.close();
                    } catch (IOException ex) {
                        DBLogs.insert("Error: " + ex.toString(), "SyncJobs.getJobs", oContext, sDBName, iVersionVal);
                    }
                }
            }
        }
    }

    /**
     * getJobStatusType - the job status types into job_status_type
     */
    public static void getJobStatusType() throws Exception {
        String sReply = postForm(oContext, "jobStatusTypeSync.php", "&" + URLEncoder.encode("lastId", "UTF-8") + "=0");
        saveRows(sReply, "job_status_type", "id", new String[]{"id", "name"});
    }

    /**
     * getgpscoords - the pickup and delivery coordinates of the user's jobs into JobCoords, for
     * the geofence
     */
    public static void getgpscoords() throws Exception {
        String sReply = postForm(oContext, "jobCoordsSync.php", "&" + URLEncoder.encode("userName", "UTF-8") + "=" + URLEncoder.encode(sUserName, "UTF-8"));
        saveRows(sReply, "JobCoords", "job_id", new String[]{"job_id", "pickup_lat", "pickup_lng", "delivery_lat", "delivery_lng"});
    }

    /**
     * syncJobs - send the JOBSTATUP tasks not completed yet, and mark each one done on SUCCESS
     */
    public static void syncJobs() throws Exception {
        TISDBHelper oDB = openDB(oContext);
        ArrayList<ArrayList<String>> sTaskList = oDB.selectRecordsFromDBList(
                "select _id, RecID from SyncTasks where RecType = ? and Completed = ?", new String[]{"JOBSTATUP", "0"});
        oDB.close();

        DateConvertClass oDateConvertClass = new DateConvertClass();
        oDateConvertClass.oContext = oContext;
        SyncTasks.oContext = oContext;
        for (ArrayList<String> tempList : sTaskList) {
            if (sendJson(oContext, tempList.get(1), "updJobStatusWS.php")) {
                SyncTasks.update("1", oDateConvertClass.GMTTimestamp(), tempList.get(0));
            }
        }
    }

    /**
     * saveRows - store each object of the reply's JSON array (sColumns of it) by sKeyColumn
     * @return - the rows stored
     */
    private static ArrayList<ContentValues> saveRows(String sReply, String sTable, String sKeyColumn, String[] sColumns) {
        ArrayList<ContentValues> oRows = new ArrayList<ContentValues>();
        TISDBHelper oDB = openDB(oContext);
        try {
            JSONArray jArray = new JSONArray(sReply);
            for (int iCounter = 0; iCounter < jArray.length(); iCounter++) {
                JSONObject json = jArray.getJSONObject(iCounter);
                ContentValues oValues = new ContentValues();
                for (String sColumn : sColumns) {
                    oValues.put(sColumn, json.getString(sColumn));
                }
                saveRow(oDB, sTable, sKeyColumn, oValues);
                oRows.add(oValues);
            }
        } catch (Throwable t) {
            Log.d("SyncJobs." + sTable, t.toString());
        } finally {
            oDB.close();
        }
        return oRows;
    }

    /**
     * saveRow - update the row whose sKeyColumn matches, else insert it
     */
    private static void saveRow(TISDBHelper oDB, String sTable, String sKeyColumn, ContentValues oValues) {
        String sKey = oValues.getAsString(sKeyColumn);
        try {
            if (oDB.getWritableDatabase().update(sTable, oValues, sKeyColumn + " = ?", new String[]{sKey}) == 0) {
                oDB.insertRecordsInDB(sTable, null, oValues);
            }
        } catch (Exception sqlEx) {
            DBLogs.insert("SQL exception: " + sqlEx.toString(), "SyncJobs.saveRow." + sTable, oContext, sDBName, iVersionVal);
        }
    }

    /**
     * openDB - create TIS.db if needed and open it (also used by SyncMessages and SynJobTracking)
     */
    static TISDBHelper openDB(Context oContext) {
        TISDBHelper oDB = new TISDBHelper(oContext, sDBName, null, iVersionVal);
        try {
            oDB.createDataBase();
        } catch (IOException ioe) {
            throw new Error("Unable to create database");
        }
        oDB.openDataBase();
        return oDB;
    }

    /**
     * postForm - POST a form body to REST_BASE_URL + sWebServiceName (also used by SyncMessages)
     * @return - the reply text, "" when the call fails
     */
    static String postForm(Context oContext, String sWebServiceName, String data) {
        DBParameters oDBParameters = new DBParameters();
        String serverURL = oDBParameters.readParameter("REST_BASE_URL", oContext, sDBName, iVersionVal) + sWebServiceName;

        String sRtnVal = "";
        BufferedReader reader = null;
        StringBuilder sb = new StringBuilder();
        try {
            URLConnection conn = new URL(serverURL).openConnection();
            conn.setDoOutput(true);
            OutputStreamWriter writer = new OutputStreamWriter(conn.getOutputStream());
            writer.write(data);
            writer.flush();
            reader = new BufferedReader(new InputStreamReader(conn.getInputStream(), "UTF-8"));
            // lines are kept, the documents are html
            String line;
            while ((line = reader.readLine()) != null) {
                sb.append(line).append("\n");
            }
            sRtnVal = sb.toString().trim();
        } catch (Exception ex) {
            Log.e("SyncJobs Error:", ex.toString());
            DBLogs.insert("Error: " + sWebServiceName + " " + ex.toString(), "SyncJobs.postForm", oContext, sDBName, iVersionVal);
        } finally {
            try {
                reader.close();
            } catch (Exception ex) {}
        }
        return sRtnVal;
    }

    /**
     * sendJson - POST a JSON text through SyncJson (also used by SyncMessages and SynJobTracking)
     * @return - true when the server replies SUCCESS
     */
    static boolean sendJson(Context oContext, String sSendString, String sWebServiceName) {
        SyncJson oSync = new SyncJson();
        oSync.oContext = oContext;
        oSync.sendString = sSendString;
        oSync.webserviceName = sWebServiceName;
        return oSync.SyncData().toUpperCase().equals("SUCCESS");
    }
}
