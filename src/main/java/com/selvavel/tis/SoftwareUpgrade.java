/*
 * Checks a server for a newer app version and downloads an app package. GetVersionFromServer reads
 * a text resource at the given address and stores its content in sNextVersion. Update fetches an
 * apk with an HTTP GET and saves it as oms.apk under the app's files directory. The two calls
 * share no state, so comparing versions and deciding whether to call Update is left to the caller.
 */
package com.selvavel.tis;

import android.content.Context;
import android.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.MalformedURLException;
import java.net.URL;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

public class SoftwareUpgrade {

    public int iMajorVersion;
    public int iMinorVersion;
    public int iBuildVersion;

    // New Version that may be installed
    public String sNextVersion;

    /**
     * On any read error, sNextVersion keeps its earlier value, which is null if no read has
     * succeeded yet.
     */
    public void GetVersionFromServer(String BuildVersionPath){
        URL oURL = null;
        BufferedReader bufferReader = null;

        try {
            oURL = new URL(BuildVersionPath);

            bufferReader = new BufferedReader(new InputStreamReader(oURL.openStream()));
            String stringText = "";
            String sLine;

            while( (sLine = bufferReader.readLine()) != null){
                // Lines are joined without a separator, so a body of 1.2 on one line and 3 on the
                // next gives 1.23.
                stringText = stringText + sLine;
            }

            Log.d("stringText", stringText );
            bufferReader.close();

            sNextVersion = stringText;
        }
        catch (MalformedURLException e) {
            Log.d("error", e.toString());
        }
        catch(IOException e){
            Log.d("error",e.toString());
        }
        finally {
            // bufferReader is null when the URL is malformed or openStream fails, and this empty
            // catch absorbs the resulting exception; after a successful read, this second close
            // has no further effect.
            try {bufferReader.close();} catch (Exception ex) {}
        }
    }

    public Boolean Update(String apkurl, Context oContext) {
        Boolean bRtnValue = false;
        // Download the apk into the app's files directory; true once the whole file is written
        try {
            String PATH = oContext.getFilesDir() + "/";
            File file = new File(PATH);
            // The directory is created first because the FileOutputStream below cannot open a file
            // in a directory that does not exist.
            file.mkdirs();
            File outputFile = new File(file, "oms.apk");

            DefaultHttpClient oClient = new DefaultHttpClient();
            HttpGet oGet = new HttpGet(apkurl);
            HttpResponse oResponse = oClient.execute(oGet);
            HttpEntity oEntity = oResponse.getEntity();

            // an error reply is not the apk, so it does not replace the file
            if (oResponse.getStatusLine().getStatusCode() == 200) {
                FileOutputStream oOutput = new FileOutputStream(outputFile);
                try {
                    oEntity.writeTo(oOutput);
                } finally {
                    oOutput.close();
                }
                bRtnValue = true;
            }
        } catch (IOException e) {
            // Network and write failures are logged and return false; a status other than 200 also
            // returns false, but without logging.
            Log.d("error:", e.toString());
        }
        return bRtnValue;
    }


}
