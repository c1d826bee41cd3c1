package com.selvavel.tis.syncClasses;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.util.Log;

import com.selvavel.tis.DBParameters;
import com.selvavel.tis.TISDBHelper;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Pulls the server user list into the local EmployeeMaster table and pushes one user's stored
 * profile back to the server. oContext must be set before any call, and sUserName before
 * getUsers().
 */
public class SyncUsers {
public static Context oContext;
public static Activity inActivity;
public static String sUserName;
private static final int TIMEOUT_MILLISEC = 600;
private static final String sDBName = "TIS.db";
//***********************************************************************************************
//  getUsers
//***********************************************************************************************
public static void getUsers() throws Exception
{
    String data = "";

    //sync users since...
    int iLastUserID = lastUserIdSync();

    //find the URL for the web service
    DBParameters oDBParameters = new DBParameters();
    String sBaseURL = oDBParameters.readParameter("REST_BASE_URL",oContext,sDBName,1);
    String webserviceName = "userSync.php";
    String serverURL = sBaseURL + webserviceName;

    //write the data for the web service
    try {
        // The body always starts with "&", for example "&lastId=42". The value is a plain int, so
        // only the key goes through the encoder.
        data += "&" + URLEncoder.encode("lastId", "UTF-8")+ "=" + String.valueOf(iLastUserID);
    } catch (UnsupportedEncodingException e) {
        e.printStackTrace();
    }

    // open new connection and read web service results
    BufferedReader reader = null;
    StringBuilder sb = new StringBuilder();
    try
    {
        // if connection is successful
        // sends an HTTP POST request to a url
        URL url = new URL(serverURL);
        URLConnection conn = url.openConnection();
        conn.setDoOutput(true);
        OutputStreamWriter writer = new OutputStreamWriter(conn.getOutputStream());
        writer.write(data);
        writer.flush();
        // Opening the input stream sends the written body and waits for the server reply.
        reader = new BufferedReader(new InputStreamReader(conn.getInputStream()));

        // read the server response
        String line=null;
        while((line = reader.readLine()) != null) {
            // Lines are joined with no separator, so the whole reply is parsed below as one JSON
            // text.
            sb.append(line);
        }
    }
    catch(Exception ex) {
        ex.printStackTrace();
        Log.e("SyncUsers Error:",ex.toString());
    }
    finally {
        // close streams
        try {
            // reader is still null if the connection failed before the input stream opened. The
            // resulting NullPointerException is swallowed here.
            reader.close();
        }
        catch(Exception ex) {}
    }
    //insert/update data in the TIS database
    TISDBHelper oDB = new TISDBHelper(oContext,sDBName,null,1);
    try {
        // An IOException is turned into an Error. An Error is not an Exception, so callers that
        // catch Exception will not stop it.
        oDB.createDataBase();
    } catch (IOException ioe) {
        throw new Error("Unable to create database");
    }
    //open database.
    oDB.openDataBase();
    try
    {
        //Get json object from server
        JSONArray jArray = new JSONArray(sb.toString());

        //send data to the database
        for(int iCounter=0; iCounter<jArray.length(); iCounter++){
            JSONObject json_data = jArray.getJSONObject(iCounter);
            ContentValues oValues = new ContentValues();
            oValues.put("FirstName",json_data.getString("first_name"));
            oValues.put("LastName",json_data.getString("last_name"));
            oValues.put("EmailAddress",json_data.getString("email_address"));
            oValues.put("Title",json_data.getString("title"));
            // Usernames are stored lower-cased so the comparison below and the UserID lookup in
            // updProfile match whatever casing the server sends.
            oValues.put("UserID",json_data.getString("username").toLowerCase());
            oValues.put("DriverImageTaken",json_data.getString("image_name"));
            oValues.put("id", json_data.getString("id"));

            //any user other than the current one is inserted
            if (!oValues.get("UserID").equals(sUserName.toLowerCase())) {
                try {
                    // A failed insert, such as a row that already exists, is only logged. The loop
                    // then moves on to the next user.
                    oDB.insertRecordsInDB("EmployeeMaster", null, oValues);
                } catch (Exception sqlEx) {
                    Log.e("sqlEx:", sqlEx.toString());
                }
            }
            //the current user is updated
            else {
                try {
                    // The current user is updated rather than inserted, so local columns that are
                    // not in oValues keep their values. Single quotes are doubled for the SQL
                    // literal, so a'b becomes 'a''b'.
                    oDB.updateRecordsInDB("EmployeeMaster", "UserID = '" + oValues.getAsString("UserID").replace("'", "''") + "'", oValues);
                } catch (Exception sqlEx) {
                    Log.e("sqlEx:", sqlEx.toString());
                }
            }
        }

    }
    catch(Throwable t)
    {
        Log.d("getUsers():",t.toString());
        t.printStackTrace();
    }
    finally
    {
        // close database
        oDB.close();
    }
}

//***********************************************************************************************
//  lastUserIdSync
//***********************************************************************************************
private static int lastUserIdSync() {
    // Returns the highest stored id, or 0. An empty table still gives one row with a NULL max, and
    // parsing it fails, which also yields 0.
    int iRtnVal = 0;

    //open the database
    TISDBHelper oDB = new TISDBHelper(oContext,sDBName,null,1);
    try {
        oDB.createDataBase();
    } catch (IOException ioe) {
        throw new Error("Unable to create database");
    }
    //open database
    oDB.openDataBase();

    //Read the TIS.db to get the highest user id already stored
    String sSQL="select max(id) from EmployeeMaster";
    ArrayList<ArrayList<String>> sStringList = null;
    sStringList = oDB.selectRecordsFromDBList(sSQL, null);
    // close database
    oDB.close();

    if (sStringList!=null) {
        //read the id from the result rows
        for (int i=0; i < sStringList.size(); i++) {
            ArrayList<String> tempList = sStringList.get(i);
            try {
                iRtnVal = Integer.parseInt(tempList.get(0));
            }
            catch (Exception ex)
            {
                iRtnVal = 0;
            }
        }
    } else
    {
        iRtnVal = 0;
    }
    // return the value
    return iRtnVal;
}

//***********************************************************************************************
//  updProfile
//***********************************************************************************************
public static Boolean updProfile(String sUserName) throws Exception
{
    String data = "";
    Boolean bRtnVal = false;

    //profile values to send
    String sFirstName = "";
    String sLastName="";
    String sPassword="";
    String sImageName="";
    String sSignatureName="";
    String sEmailAddress="";
    String sTitle="";
    String sAcceptedUsagePolicy="";

    //open the database
    TISDBHelper oDB = new TISDBHelper(oContext,sDBName,null,1);
    try {
        oDB.createDataBase();
    } catch (IOException ioe) {
        throw new Error("Unable to create database");
    }
    //open database
    oDB.openDataBase();

    //Read the TIS.db to get the profile of the user
    String sSQL="select FirstName, LastName, Password, DriverImageTaken, '', EmailAddress, Title, AcceptedUsagePolicy from EmployeeMaster ";
    sSQL += "where UserID = '" + sUserName.toLowerCase().replace("'", "''") + "' ";
    // Rows with an empty password are skipped. If no row matches, every profile field is still
    // sent, as an empty string.
    sSQL += "and Password <> '' ";
    ArrayList<ArrayList<String>> sStringList = null;
    sStringList = oDB.selectRecordsFromDBList(sSQL, null);
    // close database
    oDB.close();

    if (sStringList!=null) {
        //load the profile values from the result rows
        for (int i=0; i < sStringList.size(); i++) {
            ArrayList<String> tempList = sStringList.get(i);
            // A short row throws on get() and the exception is swallowed, so fields read before
            // the failure keep their values. With several rows, the last one wins.
            try {
                sFirstName=tempList.get(0);
                sLastName=tempList.get(1);
                sPassword=tempList.get(2);
                sImageName=tempList.get(3);
                sSignatureName=tempList.get(4);
                sEmailAddress=tempList.get(5);
                sTitle=tempList.get(6);
                sAcceptedUsagePolicy=tempList.get(7);
            }
            catch (Exception ex)
            {
            }
        }
    }

    //find the URL for the web service
    DBParameters oDBParameters = new DBParameters();
    String sBaseURL = oDBParameters.readParameter("REST_BASE_URL",oContext,sDBName,1);
    String webserviceName = "updUserInfoWS.php";
    String serverURL = sBaseURL + webserviceName;

    //write the data for the web service
    try {
        // values are encoded too, so & and + arrive as typed; a NULL column still goes as "null"
        data += "&" + URLEncoder.encode("firstName", "UTF-8")+ "=" + URLEncoder.encode(String.valueOf(sFirstName), "UTF-8");
        data += "&" + URLEncoder.encode("lastName", "UTF-8")+ "=" + URLEncoder.encode(String.valueOf(sLastName), "UTF-8");
        data += "&" + URLEncoder.encode("password", "UTF-8")+ "=" + URLEncoder.encode(String.valueOf(sPassword), "UTF-8");
        data += "&" + URLEncoder.encode("imageName", "UTF-8")+ "=" + URLEncoder.encode(String.valueOf(sImageName), "UTF-8");
        data += "&" + URLEncoder.encode("signatureName", "UTF-8")+ "=" + URLEncoder.encode(String.valueOf(sSignatureName), "UTF-8");
        data += "&" + URLEncoder.encode("userID", "UTF-8")+ "=" + URLEncoder.encode(String.valueOf(sUserName), "UTF-8");
        data += "&" + URLEncoder.encode("emailAddress", "UTF-8")+ "=" + URLEncoder.encode(String.valueOf(sEmailAddress), "UTF-8");
        data += "&" + URLEncoder.encode("title", "UTF-8")+ "=" + URLEncoder.encode(String.valueOf(sTitle), "UTF-8");
        data += "&" + URLEncoder.encode("acceptedUsagePolicy", "UTF-8")+ "=" + URLEncoder.encode(String.valueOf(sAcceptedUsagePolicy), "UTF-8");
    } catch (UnsupportedEncodingException e) {
        e.printStackTrace();
    }

    // open new connection and read web service results
    BufferedReader reader = null;
    StringBuilder sb = new StringBuilder();
    try
    {
        // if connection is successful
        // sends an HTTP POST request to a url
        URL url = new URL(serverURL);
        URLConnection conn = url.openConnection();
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
        // Reached only after the whole reply was read without an exception.
        bRtnVal = true;
    }
    catch(Exception ex) {
        ex.printStackTrace();
        Log.e("SyncUsers Error:",ex.toString());
    }
    finally {
        // close streams
        try {
            reader.close();
        }
        catch(Exception ex) {}
    }


    // return the value
    return bRtnVal;
}
}
