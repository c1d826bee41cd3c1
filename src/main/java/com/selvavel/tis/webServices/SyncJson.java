package com.selvavel.tis.webServices;

import android.content.Context;
import android.util.Log;

import com.selvavel.tis.DBLogs;
import com.selvavel.tis.DBParameters;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;

/**
 * Posts one JSON text to a web service under REST_BASE_URL and hands back the reply. Set
 * oContext, sendString and webserviceName before calling SyncData().
 */
public class SyncJson {

    public Context oContext;
    public String sendString;
    public String webserviceName;
    private static final String sDBName = "TIS.db";
    private static final int iVersionVal = 1;

    /**
     * SyncData - POST sendString as the request body to REST_BASE_URL + webserviceName
     * @return - the reply text trimmed, "" when the call fails
     */
    public String SyncData() {
        String sRtnVal = "";

        //find the URL for the web service
        DBParameters oDBParameters = new DBParameters();
        String serverURL = oDBParameters.readParameter("REST_BASE_URL", oContext, sDBName, iVersionVal) + webserviceName;

        BufferedReader reader = null;
        StringBuilder sb = new StringBuilder();
        try {
            // sends an HTTP POST request with the JSON text as its body
            URLConnection conn = new URL(serverURL).openConnection();
            conn.setDoOutput(true);
            conn.setRequestProperty("Content-Type", "application/json; charset=utf-8");
            OutputStream writer = conn.getOutputStream();
            writer.write(sendString.getBytes("UTF-8"));
            writer.flush();
            reader = new BufferedReader(new InputStreamReader(conn.getInputStream(), "UTF-8"));

            // read the server response
            String line;
            while ((line = reader.readLine()) != null) {
                sb.append(line);
            }
            sRtnVal = sb.toString().trim();
        } catch (Exception ex) {
            Log.e("SyncJson Error:", ex.toString());
            DBLogs.insert("Error: " + webserviceName + " " + ex.toString(), "SyncJson.SyncData", oContext, sDBName, iVersionVal);
        } finally {
            try {
                reader.close();
            } catch (Exception ex) {}
        }
        return sRtnVal;
    }
}
