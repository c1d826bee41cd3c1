/*
 * Reads, updates, inserts and deletes name/value rows in a Parameters table of the local database.
 * Every method builds its own TISDBHelper, calls createDataBase and then openDataBase before
 * touching the table, and closes it afterwards, so no state is held between calls. Names placed
 * into SQL text have their single quotes doubled. Failures other than the database-creation Error
 * are logged or ignored, so the only signal a caller gets is readParameter's empty-string result.
 */
package com.selvavel.tis;

import android.content.ContentValues;
import android.content.Context;
import android.util.Log;

import java.io.IOException;
import java.util.ArrayList;

public class DBParameters {

    /**
     * Returns the Value of the matching row, or an empty string when no row matches or any
     * Exception occurs; with duplicate names, the last row returned wins. DateConvertClass depends
     * on that empty result making Integer.parseInt throw, which makes it fall back to format 0.
     */
    public String readParameter(String sParamName, Context oContext, String sDBName, int iVersionVal) {
        String sRtnVal = "";

        try {
            TISDBHelper oDB = new TISDBHelper(oContext, sDBName, null, iVersionVal);

            try {
                oDB.createDataBase();
            } catch (IOException ioe) {
                throw new Error("Unable to create database");
            }

            oDB.openDataBase();


            String sSQL = "select Value from Parameters where Name = '";
            // For a name such as it's, the query ends with where Name = 'it''s'.
            sSQL = sSQL + sParamName.replace("'", "''") + "'";

            ArrayList<ArrayList<String>> sParamList = oDB.selectRecordsFromDBList(sSQL, null);

            //  Close DB
            oDB.close();


            // -------------------------------------------- If Parameter was read, retrieve the value
            for (ArrayList<String> sValue : sParamList) {
                sRtnVal = sValue.get(0);
            }

        }
        catch (Exception e) {
            Log.d("DBParameter.readParameter(): ", e.toString());
        }
        return sRtnVal;
    }


    /**
     * The new value is written through a where clause on Name; this method never adds a row, so
     * adding a new name needs insertParameter.
     */
    public void updateParameter(String sParamName, String sParamValue, Context oContext, String sDBName, int iVersionVal) {


        try {
            TISDBHelper oDB = new TISDBHelper(oContext, sDBName, null, iVersionVal);

            try {
                oDB.createDataBase();
            } catch (IOException ioe) {
                throw new Error("Unable to create database");
            }

            oDB.openDataBase();

            //--------------------------------------------------- Write parameter to local DB
            ContentValues oValues = new ContentValues();
            oValues.put("Value", sParamValue);

            oDB.updateRecordsInDB("Parameters", "Name = '" + sParamName.replace("'", "''") + "'", oValues);

            oDB.close();
        } catch (Exception e) {
            Log.d("Error:", e.toString());
        }
    }




    /**
     * The row is added without checking for an existing one, so two inserts with the same name can
     * leave duplicates, and readParameter would then return whichever row comes last.
     */
    public void insertParameter(String sParamName, String sParamValue, Context oContext, String sDBName, int iVersionVal) {



        try {
            TISDBHelper oDB = new TISDBHelper(oContext, sDBName, null, iVersionVal);

            try {
                oDB.createDataBase();
            } catch (IOException ioe) {
                throw new Error("Unable to create database");
            }

            oDB.openDataBase();

            //--------------------------------------------------- Write parameter to local DB
            ContentValues oValues = new ContentValues();
            oValues.put("Name", sParamName);
            oValues.put("Value", sParamValue);


            oDB.insertRecordsInDB("Parameters", null, oValues);

            oDB.close();
        } catch (Exception e) {
        }
    }





    /**
     * Errors here are swallowed without logging, so a delete that fails looks the same to the
     * caller as one that succeeds.
     */
    public void deleteParameter(String sParamName, Context oContext, String sDBName, int iVersionVal) {



        try {
            TISDBHelper oDB = new TISDBHelper(oContext, sDBName, null, iVersionVal);

            try {
                oDB.createDataBase();
            } catch (IOException ioe) {
                throw new Error("Unable to create database");
            }

            oDB.openDataBase();

            //--------------------------------------------------- Delete parameter from local DB

            String sWhereClause = "Name='" + sParamName.replace("'", "''") + "' ";

            oDB.deleteRecordInDB("Parameters", sWhereClause) ;
            oDB.close();
        } catch (Exception e) {
        }
    }





}
