/*
 * Shows one job's pickup-order document and lets the user accept or cancel it. The job ID and the
 * document file name come from the starting Intent. showFile loads that file from the app's
 * private jobs directory into a WebView, or a bundled page when the file is absent, on create and
 * again on every resume. Accepting writes an ORDERPU record through SyncTasks and starts
 * SyncIntentService for it; accept and cancel both close the screen.
 */
package com.selvavel.tis.activities;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.TextView;

import com.selvavel.tis.DBLogs;
import com.selvavel.tis.DateConvertClass;
import com.selvavel.tis.R;
import com.selvavel.tis.syncClasses.SyncIntentService;
import com.selvavel.tis.syncClasses.SyncTasks;

import java.io.File;

import org.json.JSONException;
import org.json.JSONObject;

public class PickupOrderActivity extends AppCompatActivity {

    private Context oContext = null;
    private String sJobID = "";
    private String sJobDoc = "";
    /**
     * Static, so the value last read from preferences is shared by every instance and goes into
     * the acceptance JSON.
     */
    private static String sUserID = "";

    private static final int iVersionVal = 1;
    private static final String sDBName = "TIS.db";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        oContext = getApplicationContext();
        setContentView(R.layout.activity_pickup_order);

        SharedPreferences prefs = getSharedPreferences("TISSharedPrefs", MODE_PRIVATE);
        String sLoggedInUserCompany = prefs.getString("LoggedInUserCompany", "No Value");
        sUserID = prefs.getString("UserID", "No Value");

        TextView otvUserName = findViewById(R.id.tvUserName);
        otvUserName.setText(sLoggedInUserCompany);

        // getExtras must not be null, so this screen has to be started with an Intent that carries
        // extras. JobDoc is the file name looked up in showFile.
        sJobID = getIntent().getExtras().getString("JobID");
        sJobDoc = getIntent().getExtras().getString("JobDoc");

        // accept document button
        Button btnAcceptDocument = findViewById(R.id.btnAcceptDocument);
        btnAcceptDocument.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                acceptDocument();
            }
        });

        // cancel document button
        Button btnCancelDocument = findViewById(R.id.btnCancelDocument);
        btnCancelDocument.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });


        // load the file from app storage, show a message if it doesn't exist
        showFile();

    }

    // ******** methods section for the Actionbar
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_pickup_order, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here. The action bar will
        // automatically handle clicks on the Home/Up button, so long
        // as you specify a parent activity in AndroidManifest.xml.
        boolean bReturn = true;

        int id = item.getItemId();

        //noinspection SimplifiableIfStatement
        if (id == R.id.action_settings) {
        } else if (id == R.id.action_logout) {
            // Logout here only finishes and opens TISActivity. The settings item above returns
            // true with no action.
            finish();
            Intent i = new Intent(getApplicationContext(), TISActivity.class);
            startActivity(i);
        } else if (id == R.id.action_icon_meanings) {
            Intent i = new Intent(getApplicationContext(), HelpActivity.class);
            i.putExtra("ScreenID", "IconMeanings");
            startActivity(i);
        } else if (id == R.id.action_help) {
            Intent i = new Intent(getApplicationContext(), HelpActivity.class);
            // Reuses the JobsDetailActivity help key for this screen.
            i.putExtra("ScreenID", "JobsDetailActivity");
            startActivity(i);
        } else if (id == R.id.action_about) {
            Intent i = new Intent(getApplicationContext(), AboutActivity.class);
            startActivity(i);
        } else {
            bReturn = super.onOptionsItemSelected(item);
        }

        return bReturn;
    }

    @Override
    protected void onResume() {
        super.onResume();
        // load the file from app storage, show a message if it doesn't exist
        showFile();
    }

    private void acceptDocument() {
        String sCurrentDateTime;
        // Fixed status sent with every acceptance.
        String sPUDelStatus = "Entered Gate";
        try {
            // accept the document
            JSONObject oDocStatus = new JSONObject();
            oDocStatus.put("jobID", sJobID);
            oDocStatus.put("userID", sUserID);
            oDocStatus.put("PUDelStatus", sPUDelStatus);
            DateConvertClass oDateConvertClass = new DateConvertClass();
            oDateConvertClass.oContext = oContext;
            sCurrentDateTime = oDateConvertClass.GMTTimestamp();

            // SyncTasks holds these values as static fields, so every one is set right before
            // write(). The record is queued as not completed, with its entry and queued times both
            // set to now.
            SyncTasks.oContext = oContext;
            SyncTasks.sRecType = "ORDERPU";
            SyncTasks.sRecID = oDocStatus.toString();
            SyncTasks.sDateTime = sCurrentDateTime;
            SyncTasks.sQueued = "1";
            SyncTasks.sDateTimeQueued = sCurrentDateTime;
            SyncTasks.sCompleted = "0";
            SyncTasks.sDateTimeCompleted = "";
            // write returns the new record's ID, which is passed below as the ID extra in string
            // form.
            long lRecID = SyncTasks.write();

            Intent OrderPUIntent = new Intent(oContext, SyncIntentService.class);
            OrderPUIntent.putExtra("RecType", "ORDERPU");
            OrderPUIntent.putExtra("ID", Long.toString(lRecID));
            // The same JSON text, holding jobID, userID and PUDelStatus, is both stored in the
            // record and sent as RecID.
            OrderPUIntent.putExtra("RecID", oDocStatus.toString());
            startService(OrderPUIntent);
        }
        catch (JSONException ex) {
            DBLogs.insert("JSON Error: " + ex.toString(),"PickupOrderActivity.acceptDocument",oContext,sDBName,iVersionVal);
        }
        // Also reached after a JSONException, which is only logged, so the screen closes on accept
        // either way.
        finish();
    }

    private void showFile() {
        String sFilePath;
        // load the document for this job  from the application storage
        File filePath = oContext.getDir("jobs", Context.MODE_PRIVATE);
        File fFile = new File (filePath, sJobDoc);

        // isFile is false both for a missing path and for a directory, and either case falls
        // through to the bundled page.
        if (fFile.isFile()) {
            WebView wvDocument = (WebView) findViewById(R.id.wvPickupOrder);
            // Builds a file URL from the document's absolute path so the WebView reads it straight
            // from app storage.
            sFilePath = "file:///" + fFile.toString();
            // load the file from application storage
            wvDocument.loadUrl(sFilePath);
        }
        else
        {
            WebView wvDocument = (WebView) findViewById(R.id.wvPickupOrder);
            sFilePath = "file:///android_asset/po_missing.htm";
            // load the missing-file HTML from assets
            wvDocument.loadUrl(sFilePath);
        }
    }
}
