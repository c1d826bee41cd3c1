/*
 * Pulls importers newer than the highest local Importer id from the importerSync.php service and
 * inserts them into the local Importer table. getImporters asks lastImporterIdSync for that id and
 * posts it as the lastId form field to the URL built from the REST_BASE_URL parameter. It then
 * reads the whole reply into one string, parses it as a JSON array and maps address_line to
 * address_line1 and zip to zipcode. The static oContext must be set before calling.
 */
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

public class SyncImporter {
	
	public static Context oContext;
	public static Activity inActivity;
	public static String sUserName;
	private static final String sDBName = "TIS.db";
    private static final int TIMEOUT_MILLISEC = 600;

	public static void getImporters() throws Exception {
		String data = "";
		int iLastImporterID = 0;
		
		// Gives 0 when the table is empty, so the first sync posts lastId=0.
		iLastImporterID = lastImporterIdSync();

		DBParameters oDBParameters = new DBParameters();

	    String serverURL;

	    serverURL = oDBParameters.readParameter("REST_BASE_URL", oContext, sDBName, 1);
	    serverURL += "importerSync.php";

	    try {
			// With a last id of 42 the body is "&lastId=42".
			data +=  "&"  + URLEncoder.encode("lastId", "UTF-8")  + "="
					+ iLastImporterID;
	    } catch (UnsupportedEncodingException e) {
	    	e.printStackTrace();
	    }

        BufferedReader reader = null;
        StringBuilder sb = new StringBuilder();


	    // A network failure is only logged; an empty reply then fails to parse below and nothing
	    // is inserted.
	    try {

	       URLConnection conn = new URL(serverURL).openConnection();
	       conn.setDoOutput(true);
	       OutputStreamWriter wr = new OutputStreamWriter(conn.getOutputStream());
	       wr.write(data);
	       wr.flush();

		   reader = new BufferedReader(
				   new InputStreamReader(conn.getInputStream()));
		   String inputLine;
	 
		    // Lines are joined without separators, which JSON parsing tolerates.
		    while ((inputLine = reader.readLine()) != null) 
		        sb.append(inputLine);

	    }
	    catch(Exception ex)
	    {
	    	ex.printStackTrace();
	    	Log.e("SyncImporters Error:", ex.toString());
	    }
	    finally
	    {
	        // Errors on close are ignored, including reader still being null after a failed
	        // connect.
	        try {reader.close();} catch (Exception ex) {}
	    }

	    JSONObject json;
	
		TISDBHelper oDB;
		
		oDB = new TISDBHelper(oContext, sDBName, null, 1);
		try {
		oDB.createDataBase();
		
		} catch (IOException ioe) {
		// Thrown outside the try below, so it reaches the caller.
		throw new Error("Unable to create database");
	
		}
		
		oDB.openDataBase();
		
		try {

	    JSONArray oJsonArray = new JSONArray(sb.toString());

        //Look at the results
        int iCounter;

        ContentValues oValues;

        for (iCounter = 0; iCounter < oJsonArray.length(); iCounter++) {
        	json = oJsonArray.getJSONObject(iCounter);

            oValues = new ContentValues();

        	// getString throws on a missing key; the outer catch then ends the loop, and importers
        	// already inserted stay.
        	oValues.put("id", json.getString("id"));
        	oValues.put("name", json.getString("name"));
        	oValues.put("address_line1", json.getString("address_line"));
        	oValues.put("address_line2", json.getString("address_line2"));
        	oValues.put("city", json.getString("city"));
        	oValues.put("state", json.getString("state"));
        	oValues.put("zipcode", json.getString("zip"));

          try{
            // A failed insert is logged and ends the loop, so the local max id stays below it and
            // that importer is fetched again on the next sync.
            oDB.insertRecordsInDB("Importer", null, oValues);
          } catch(Exception sqlEx) {
              Log.e("sqlEx:", sqlEx.toString());
              break;
          }

        }

	}catch (Throwable t) {
		// Parse and key errors are only logged; the method still returns normally.
		Log.d("getImporters():", t.toString());
		;
	
	} finally {
	oDB.close();
	
	}

}
	
	/**
	 * Reads max(id) from Importer. A value that does not parse, such as the empty table's NULL,
	 * gives 0, and a null list also gives 0.
	 */
	private static int lastImporterIdSync()
	{
		String sSQL;
		ArrayList<ArrayList<String>> sStringList = null;
	    ArrayList<String> sStringArray;
		int iRtnVal = 0;
		
		TISDBHelper oDB;
		
		oDB = new TISDBHelper(oContext, sDBName, null, 1);
		try {
		oDB.createDataBase();
		
		} catch (IOException ioe) {
		throw new Error("Unable to create database");
	
		}
		oDB.openDataBase();
		sSQL = "select max(id) from Importer";
		sStringList = oDB.selectRecordsFromDBList(sSQL, null);
		oDB.close();
		
		if (sStringList != null){
			for (int i = 0; i < sStringList.size(); i++) {
				sStringArray = sStringList.get(i);
				try{ iRtnVal = Integer.parseInt(sStringArray.get(0));
				}catch(Exception e){
					iRtnVal = 0;
				}
			}
		}else{
			iRtnVal = 0;
		}
		
		
		return iRtnVal;
	}

}
