/*
 * Shows a startup screen that forces debug mode off on each resume, then runs a fixed chain of
 * sync calls while ticking off six task rows, and finally reveals a button leading to
 * MainActivity. Each sync class receives the user ID and application context through its static
 * fields just before its fetch call. A failing step is logged and the chain moves on, so every row
 * ends up marked done. Once all steps are finished, the sync, DVIR and jobs tables are cleaned
 * through TISCommon.
 */
package com.selvavel.tis.activities;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.selvavel.tis.DBParameters;
import com.selvavel.tis.R;
import com.selvavel.tis.syncClasses.SyncImporter;
import com.selvavel.tis.syncClasses.SyncJobs;
import com.selvavel.tis.syncClasses.SyncMessages;
import com.selvavel.tis.syncClasses.SyncUsers;
import com.selvavel.tis.syncClasses.TISCommon;

public class StartupActivity extends AppCompatActivity {

    private static final String sDBName = "TIS.db";
    private static final int iVersionVal = 1;
    private static String sAndroidID = "";
    /**
     * Set from shared preferences in onCreate and handed to every sync class; it is "No Value"
     * when no user ID is stored.
     */
    private static String sUserID = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_startup);

        SharedPreferences prefs = this.getSharedPreferences("TISSharedPrefs", MODE_PRIVATE);
        String sLoggedInUserCompany = prefs.getString("LoggedInUserCompany", "No Value");
        sUserID = prefs.getString("UserID", "No Value");

        TextView otvUserName = (TextView) findViewById(R.id.tvUserName);
        otvUserName.setText(sLoggedInUserCompany);

        WebView oWebView = (WebView) findViewById(R.id.wvNotice);
        // The notice page is loaded from the app's bundled assets.
        oWebView.loadUrl("file:///android_asset/TISNotice.htm");

        // Hidden until syncAll completes; syncAll looks it up again by the same id to show it.
        final Button btnJobsCenter = (Button) findViewById(R.id.btnComplete);
        btnJobsCenter.setVisibility(View.INVISIBLE);
        btnJobsCenter.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Finishing first removes this screen from the back stack, so Back from
                // MainActivity does not return here and re-trigger the sync.
                finish();
                Intent i = new Intent(getApplicationContext(), MainActivity.class);
                startActivity(i);
            }
        });
    }

    /**
     * onResume runs each time the screen returns to the foreground, so the debug reset and the
     * full sync repeat, for instance after coming back from AboutActivity.
     */
    @Override
    protected void onResume()
    {
        super.onResume();

        DBParameters oDBParameters = new DBParameters();
        try
        {
            // SettingsActivity reads this same "DebugMode" key, so debug mode always starts as
            // "No" after this screen resumes.
            oDBParameters.updateParameter("DebugMode", "0", getApplicationContext(), sDBName, iVersionVal);
        } catch (Exception e) {}
        syncAll();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_startup, menu);
        return true;
    }

    /**
     * Logout finishes this screen before opening TISActivity; About leaves it on the stack, so
     * returning from About runs onResume and the sync again.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        int id = item.getItemId();
        Intent i;
        boolean retVal = true;

        switch (id)
        {
            case R.id.action_settings:
                retVal = true;
                break;
            case R.id.action_logout:
                finish();
                i = new Intent(getApplicationContext(), TISActivity.class);
                startActivity(i);
                break;
            case R.id.action_about:
                i = new Intent(getApplicationContext(), AboutActivity.class);
                startActivity(i);
                break;
            default:
                retVal = super.onOptionsItemSelected(item);
                break;
        }

        return retVal;
    }

    /**
     * Runs synchronously from onResume, so the color and check-mark changes made here are drawn
     * only after it returns.
     */
    private void syncAll ()
    {
        TextView oTask1 = (TextView) findViewById(R.id.tvtask1);
        ImageView oCheckMark1 = (ImageView) findViewById(R.id.ivChkMk1);
        TextView oTask2 = (TextView) findViewById(R.id.tvtask2);
        ImageView oCheckMark2 = (ImageView) findViewById(R.id.ivChkMk2);
        TextView oTask3 = (TextView) findViewById(R.id.tvtask3);
        ImageView oCheckMark3 = (ImageView) findViewById(R.id.ivChkMk3);
        TextView oTask4 = (TextView) findViewById(R.id.tvtask4);
        ImageView oCheckMark4 = (ImageView) findViewById(R.id.ivChkMk4);
        TextView oTask5 = (TextView) findViewById(R.id.tvtask5);
        ImageView oCheckMark5 = (ImageView) findViewById(R.id.ivChkMk5);
        TextView oTask6 = (TextView) findViewById(R.id.tvtask6);
        ImageView oCheckMark6 = (ImageView) findViewById(R.id.ivChkMk6);
        Button btnJobsCenter = (Button) findViewById(R.id.btnComplete);

        // Each row follows the same pattern: white text while its step runs, then green text and a
        // visible check mark once it has finished.
        oTask1.setTextColor(Color.WHITE);
        oCheckMark1.setVisibility(View.VISIBLE);
        oTask1.invalidate();
        oTask1.setTextColor(Color.GREEN);
        oCheckMark1.invalidate();
        oTask1.invalidate();
        oTask2.setTextColor(Color.WHITE);
        oTask2.invalidate();
        try
        {
            // The static fields must be set before the fetch call, because the call takes no
            // arguments.
            SyncImporter.sUserName = sUserID;
            SyncImporter.oContext = getApplicationContext();
            SyncImporter.getImporters();
        }
        catch (Exception oError)
        {
            String sErrorValue = oError.toString();
            Log.e("SyncImporter Error:", sErrorValue);
        }

        // Shown whether or not the step above threw, since the catch only logs the error.
        oCheckMark2.setVisibility(View.VISIBLE);
        oTask2.setTextColor(Color.GREEN);
        oCheckMark2.invalidate();
        oTask2.invalidate();
        oTask3.setTextColor(Color.WHITE);
        oTask3.invalidate();
        try
        {
            SyncUsers.sUserName = sUserID;
            SyncUsers.oContext = getApplicationContext();
            SyncUsers.getUsers();
        }
        catch (Exception oError)
        {
            String sErrorValue = oError.toString();
            Log.e("SyncUsers Error:", sErrorValue);
        }

        oCheckMark3.setVisibility(View.VISIBLE);
        oTask3.setTextColor(Color.GREEN);
        oCheckMark3.invalidate();
        oTask3.invalidate();
        oTask4.setTextColor(Color.WHITE);
        oTask4.invalidate();
        try
        {
            SyncMessages.sUserName = sUserID;
            SyncMessages.oContext = getApplicationContext();
            SyncMessages.getMessages();
        }
        catch (Exception oError)
        {
            String sErrorValue = oError.toString();
            Log.e("SyncMessages Error:", sErrorValue);
        }

        oCheckMark4.setVisibility(View.VISIBLE);
        oTask4.setTextColor(Color.GREEN);
        oCheckMark4.invalidate();
        oTask4.invalidate();
        oTask5.setTextColor(Color.WHITE);
        oTask5.invalidate();
        try
        {
            SyncJobs.sUserName = sUserID;
            SyncJobs.oContext = getApplicationContext();
            // The three job calls share one try block, so if getJobs throws, the status-type and
            // GPS calls are skipped.
            SyncJobs.getJobs();
            SyncJobs.getJobStatusType();

            // Retrieve GPS decoded coordinates
            SyncJobs.getgpscoords();
        }
        catch (Exception oError)
        {
            String sErrorValue = oError.toString();
            Log.e("SyncJobs Error:", sErrorValue);
        }

        oCheckMark5.setVisibility(View.VISIBLE);
        oTask5.setTextColor(Color.GREEN);
        oCheckMark5.invalidate();
        oTask5.invalidate();
        // The sixth row has no work of its own and is marked done immediately.
        oTask6.setTextColor(Color.WHITE);
        oTask6.invalidate();
        oCheckMark6.setVisibility(View.VISIBLE);
        oTask6.setTextColor(Color.GREEN);
        oCheckMark6.invalidate();
        oTask6.invalidate();

        btnJobsCenter.setVisibility(View.VISIBLE);

        // Now that Sync is complete, clean sync table and other tables
        Context oContext;
        oContext = getApplicationContext();
        // Runs only after all four sync steps have returned.
        TISCommon.cleanSyncTable(oContext);
        TISCommon.cleanDVIRTable(oContext);
        TISCommon.cleanJobsTable(oContext);
    }
}
