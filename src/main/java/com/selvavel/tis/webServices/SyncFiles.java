package com.selvavel.tis.webServices;

import android.content.Context;
import android.util.Log;

import com.selvavel.tis.DBLogs;
import com.selvavel.tis.DBParameters;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;

import org.json.JSONObject;

/**
 * Uploads one file (fFilePath/sFileName) to sWebServiceName as multipart/form-data, and sends a
 * job's pickup/delivery status. All fields are static and are set by the caller before each
 * upload.
 */
public class SyncFiles {

    public static Context oContext;
    public static File fFilePath;
    public static String sFileName;
    public static String sFileType;
    public static String sWebServiceName;
    private static final String sDBName = "TIS.db";
    private static final int iVersionVal = 1;

    /**
     * uploadFile - POST the file with a fileType field and an uploaded_file part
     * @return - true when the server replies SUCCESS
     */
    public static boolean uploadFile() {
        boolean bRtnVal = false;
        String sBoundary = "----TISBoundary" + System.currentTimeMillis();
        String sCRLF = "\r\n";

        //find the URL for the web service
        DBParameters oDBParameters = new DBParameters();
        String serverURL = oDBParameters.readParameter("REST_BASE_URL", oContext, sDBName, iVersionVal) + sWebServiceName;

        InputStream oFileStream = null;
        BufferedReader reader = null;
        StringBuilder sb = new StringBuilder();
        try {
            oFileStream = new FileInputStream(new File(fFilePath, sFileName));

            URLConnection conn = new URL(serverURL).openConnection();
            conn.setDoOutput(true);
            conn.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + sBoundary);
            OutputStream writer = conn.getOutputStream();

            // the file type field, then the file part
            String sHead = "--" + sBoundary + sCRLF
                    + "Content-Disposition: form-data; name=\"fileType\"" + sCRLF + sCRLF
                    + sFileType + sCRLF
                    + "--" + sBoundary + sCRLF
                    + "Content-Disposition: form-data; name=\"uploaded_file\"; filename=\"" + sFileName + "\"" + sCRLF
                    + "Content-Type: application/octet-stream" + sCRLF + sCRLF;
            writer.write(sHead.getBytes("UTF-8"));
            byte[] bBuffer = new byte[8192];
            int iRead;
            while ((iRead = oFileStream.read(bBuffer)) != -1) {
                writer.write(bBuffer, 0, iRead);
            }
            writer.write((sCRLF + "--" + sBoundary + "--" + sCRLF).getBytes("UTF-8"));
            writer.flush();

            // read the server response
            reader = new BufferedReader(new InputStreamReader(conn.getInputStream(), "UTF-8"));
            String line;
            while ((line = reader.readLine()) != null) {
                sb.append(line);
            }
            bRtnVal = sb.toString().trim().toUpperCase().equals("SUCCESS");
        } catch (Exception ex) {
            Log.e("SyncFiles Error:", ex.toString());
            DBLogs.insert("Error: " + sFileName + " " + ex.toString(), "SyncFiles.uploadFile", oContext, sDBName, iVersionVal);
        } finally {
            try {
                oFileStream.close();
            } catch (Exception ex) {}
            try {
                reader.close();
            } catch (Exception ex) {}
        }
        return bRtnVal;
    }

    /**
     * updateStatus - send the pickup/delivery status of a job, the same JSON as ORDERPU
     * @return - true when the server replies SUCCESS
     */
    public static boolean updateStatus(String sJobID, String sUserID, String sPUDelStatus) throws Exception {
        JSONObject oDocStatus = new JSONObject();
        oDocStatus.put("jobID", sJobID);
        oDocStatus.put("userID", sUserID);
        oDocStatus.put("PUDelStatus", sPUDelStatus);

        SyncJson oSyncStatus = new SyncJson();
        oSyncStatus.oContext = oContext;
        oSyncStatus.sendString = oDocStatus.toString();
        oSyncStatus.webserviceName = "UpdPUDelStatusWS.php";
        return oSyncStatus.SyncData().toUpperCase().equals("SUCCESS");
    }
}
