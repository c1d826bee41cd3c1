/*
 * Uploads one DVIR from the local database as JSON to the insDVIRWS.php service through SyncJson.
 * Callers set the static oContext and sDVIRNum first, since both methods read them. updNewDVIR
 * sends the DVIREntered header row plus each field title and value joined from DVIRFields and
 * DVIRFieldValues. updCompletedDVIR sends only the end and out-of-state mileage with the current
 * GMT time. Each returns true only when the reply, ignoring case, is "SUCCESS", and returns false
 * on any caught failure.
 */
package com.selvavel.tis.syncClasses;

import android.content.Context;
import android.util.Log;

import com.selvavel.tis.DateConvertClass;
import com.selvavel.tis.TISDBHelper;
import com.selvavel.tis.webServices.SyncJson;

import java.io.IOException;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class SyncDVIR {

    public static Context oContext;
    /**
     * Selects the rows in both queries; it stays set between calls, so set it before each upload.
     */
    public static String sDVIRNum;
    private static final String sDBName = "TIS.db";


    public static Boolean updNewDVIR() throws Exception {
        Boolean bRtnValue = false;

        TISDBHelper oDB;
        oDB = new TISDBHelper(oContext, sDBName, null, 1);
        try {
            oDB.createDataBase();

        } catch (IOException ioe) {
            // Thrown before the try below, so this Error reaches the caller instead of becoming a
            // false return.
            throw new Error("Unable to create database");

        }
        oDB.openDataBase();

        try {

            //Get the DVIR
            String sDVIRSQL = "select DriverNo, TruckNo, TrailerNo, Location, BeginMileage, Remarks, DVIRDateTime from DVIREntered where DVIRNo = '" + sDVIRNum + "'" ;
            ArrayList<ArrayList<String>> sDVIRList = oDB.selectRecordsFromDBList(sDVIRSQL, null);

            //Get the DVIR list items
            String sDVIRItemsSQL = "select DVIRFields.Title, DVIRFieldValues.value from DVIRFieldValues, DVIRFields where DVIRFields._id = DVIRFieldValues.FieldId and DVIRFieldValues.DVIRNo = '" + sDVIRNum + "'";
            ArrayList<ArrayList<String>> sDVIRItemsList = oDB.selectRecordsFromDBList(sDVIRItemsSQL, null);

            ArrayList<String> tempList;

            // Closed before the JSON and network work so the database is not held during the
            // upload; the finally block closes it again for paths that fail earlier.
            oDB.close();

            //Create the JSON objects
            JSONObject DVIRObject = new JSONObject();

            if (sDVIRList != null) {
                // Only the first row is used. An empty result makes get(0) throw outside the inner
                // try, so the method returns false; a short row stops filling at the missing
                // column and the partial object is still sent.
                tempList = sDVIRList.get(0);
                try {
                    DVIRObject.put("DVIRNo", sDVIRNum);
                    DVIRObject.put("DriverNo", tempList.get(0));
                    DVIRObject.put("TruckNo", tempList.get(1));
                    DVIRObject.put("TrailerNo", tempList.get(2));
                    DVIRObject.put("Location", tempList.get(3));
                    DVIRObject.put("BeginMileage", tempList.get(4));
                    DVIRObject.put("Remarks", tempList.get(5));
                    DVIRObject.put("DVIRDateTime", tempList.get(6));
                }catch(Exception e){
                    ;
                }
            }

            JSONArray DVIRItemsArray = new JSONArray();

            if (sDVIRItemsList != null) {

                for (int i = 0; i < sDVIRItemsList.size(); i++) {
                    JSONObject DVIRItemsObject = new JSONObject();
                    // Each row becomes {"DVIRField": title, "DVIRFieldValue": value}; a row that
                    // fails is skipped and the remaining rows are still added.
                    tempList = sDVIRItemsList.get(i);
                    try {
                        DVIRItemsObject.put("DVIRField", tempList.get(0));
                        DVIRItemsObject.put("DVIRFieldValue",tempList.get(1));
                        DVIRItemsArray.put(DVIRItemsObject);

                    }catch(Exception e){
                        ;
                    }
                }

            }

            JSONObject DVIRInfoObject = new JSONObject();
            // Resulting shape: {"DVIR": {header fields}, "DVIRItems": [items]}; with no item rows
            // the array is empty.
            DVIRInfoObject.put("DVIR", DVIRObject);
            DVIRInfoObject.put("DVIRItems",DVIRItemsArray);

            //Use web service to post DVIR JSON
            SyncJson oSyncDVIRItems = new SyncJson();
            oSyncDVIRItems.oContext = oContext;
            oSyncDVIRItems.sendString = DVIRInfoObject.toString();
            oSyncDVIRItems.webserviceName = "insDVIRWS.php";
            // toUpperCase lets "success" or "Success" count too; any other reply gives false.
            bRtnValue = oSyncDVIRItems.SyncData().toUpperCase().equals("SUCCESS");


        } catch (Throwable t) {
            // Any failure after the database is opened, errors included, is logged and turns into
            // a false return.
            Log.d("updNewDVIR:", t.toString());
            t.printStackTrace();
            bRtnValue = false;

        } finally {
            oDB.close();
        }

        return bRtnValue;
    }

    public static Boolean updCompletedDVIR() throws Exception {
        Boolean bRtnValue = false;

        TISDBHelper oDB;
        oDB = new TISDBHelper(oContext, sDBName, null, 1);

        try {
            oDB.createDataBase();

        } catch (IOException ioe) {
            throw new Error("Unable to create database");

        }
        oDB.openDataBase();

        try {

            //Get the DVIR
            String sDVIRSQL = "select EndMileage, OutOfStateMileage from DVIREntered where DVIRNo = '" + sDVIRNum + "'" ;
            ArrayList<ArrayList<String>> sDVIRList = oDB.selectRecordsFromDBList(sDVIRSQL, null);
            ArrayList<String> tempList;
            oDB.close();

            DateConvertClass oDateConvertClass = new DateConvertClass();
            oDateConvertClass.oContext = oContext;
            // The completion time is taken at send time, not read from the database.
            String sCurrentDateTime = oDateConvertClass.GMTTimestamp();

            //Create the JSON objects
            JSONObject DVIRObject = new JSONObject();

            if (sDVIRList != null) {
                // As in updNewDVIR, an empty result ends in a false return; this object is sent
                // flat, without the DVIR wrapper, to the same service.
                tempList = sDVIRList.get(0);
                try {
                    DVIRObject.put("DVIRNo", sDVIRNum);
                    DVIRObject.put("EndMileage", tempList.get(0));
                    DVIRObject.put("OutOfStateMileage", tempList.get(1));
                    DVIRObject.put("CompleatedDateTime", sCurrentDateTime);
                }catch(Exception e){
                    ;
                }
            }

            //Use web service to post DVIR JSON
            SyncJson oSyncDVIRItems = new SyncJson();
            oSyncDVIRItems.oContext = oContext;
            oSyncDVIRItems.sendString = DVIRObject.toString();
            oSyncDVIRItems.webserviceName = "insDVIRWS.php";
            bRtnValue = oSyncDVIRItems.SyncData().toUpperCase().equals("SUCCESS");


        } catch (Throwable t) {
            Log.d("updCompleteDVIR:", t.toString());
            t.printStackTrace();
            bRtnValue = false;

        } finally {
            oDB.close();
        }

        return bRtnValue;
    }
}
