/*
 * Serves as the home screen after login: it shows the user's company and app version, starts the
 * data sync and job tracking services, and offers buttons and menu items that open other screens.
 * A repeating handler task and every onResume call updateUI, which reloads the job list from the
 * local TIS.db database and refreshes the new-message and open-job badges. Job rows are read into
 * the static jobArray and turned into Jobs objects for the list adapter. The click listener later
 * searches that same array to find the selected job's ID for the detail screen.
 */
package com.selvavel.tis.activities;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.support.v4.app.NavUtils;
import android.support.v4.app.TaskStackBuilder;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.selvavel.tis.DBLogs;
import com.selvavel.tis.DateConvertClass;
import com.selvavel.tis.JobListTextViewListAdapter;
import com.selvavel.tis.R;
import com.selvavel.tis.TISDBHelper;
import com.selvavel.tis.objects.Jobs;
import com.selvavel.tis.syncClasses.JobTracking;
import com.selvavel.tis.syncClasses.dataSyncService;

import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

public class MainActivity extends AppCompatActivity {

    /**
     * Kept so the anonymous click listeners can pass the activity to TaskStackBuilder.create,
     * since a bare this inside them would mean the listener.
     */
    final MainActivity activity = this;

    private static final String sDBName = "TIS.db";
    private static final int iVersionVal = 1;
    /**
     * Overwritten with the device's ANDROID_ID by getMsgCount and getJobCount on each count.
     */
    private static String sAndroidID = "";
    private static String sUserID = "";
    /**
     * Rows of the last job query, one list of column strings per row. Static, so it is shared
     * across instances and replaced on every refresh, and the list click handler reads whatever it
     * holds at click time.
     */
    private static ArrayList<ArrayList<String>> jobArray;
    /**
     * Number of days, kept as text and parsed in getJobsFromDB, for which jobs with status 6 stay
     * in the list.
     */
    private static String sClosedDays = "2";

    /**
     * Created while the activity is constructed on the UI thread, so timedTask runs there and may
     * touch views.
     */
    private Handler oHandler = new Handler();

    /**
     * Reposts itself after every run, so the refresh repeats every 20000 ms (20 s) while the
     * handler holds it. The first run is posted at the end of onCreate; onDestroy removes it.
     */
    private Runnable timedTask = new Runnable() {
        @Override
        public void run() {
            updateUI();
            oHandler.postDelayed(timedTask, 20000);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        // Set up Intent for jobs center
        final Intent jobsIntent = new Intent(this, JobsCenter.class);

        final Intent dvirIntent = new Intent(this, DVIRActivity.class);

        final Intent profileIntent = new Intent(this, UserProfile.class);

        final Intent messageIntent = new Intent(this, UserMessages.class);

        // Every read from TISSharedPrefs falls back to "No Value" when its key is absent, and that
        // text is then shown as-is.
        SharedPreferences prefs = getSharedPreferences("TISSharedPrefs", MODE_PRIVATE);
        String sLoggedInUserCompany = prefs.getString("LoggedInUserCompany", "No Value");
        sUserID = prefs.getString("UserID", "No Value");
        String sCurrentVersion = prefs.getString("TISVersion", "No Value");

        TextView otvUserName = (TextView) findViewById(R.id.tvUserName);
        TextView otvCopyright = (TextView) findViewById(R.id.tvCopyright);
        String sVersionText = otvCopyright.getText().toString();
        otvUserName.setText(sLoggedInUserCompany);
        sVersionText = sVersionText.replace("RELNUM",sCurrentVersion);
        otvCopyright.setText(sVersionText);

        // start dataSyncSvc
        try {
            // A failure to start either service is only logged, so the screen still opens without
            // it.
            Intent iSvc2 = new Intent(this, dataSyncService.class);
            startService(iSvc2);
        } catch (Exception e1) {
            Log.d("Error: startDataSyncSvc()", e1.toString());
        }

        // start jobTrackingSvc
        try {
            Intent iSvc3 = new Intent(this, JobTracking.class);
            startService(iSvc3);
        } catch (Exception e1) {
            Log.d("Error: startJobTrackingSvc()", e1.toString());
        }

        // Call Activity for jobs center
        Button btnJobsCenter = (Button) findViewById(R.id.btnDVIREntry);
        btnJobsCenter.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Closes this screen first, then starts the jobs screen on top of the parent chain
                // declared for that activity, so Back leads to those parents rather than to this
                // instance.
                finish();
                TaskStackBuilder.create(activity)
                        .addNextIntentWithParentStack(jobsIntent)
                        .startActivities();
            }
        });

        // Call Activity for DVIR input screen
        Button btnDVIRCenter = (Button) findViewById(R.id.btnDVIR);
        btnDVIRCenter.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Same close-then-rebuild-stack navigation as the jobs button, here for the DVIR
                // screen.
                finish();
                TaskStackBuilder.create(activity)
                        .addNextIntentWithParentStack(dvirIntent)
                        .startActivities();
            }
        });

        // Call Activity for User Profile
        Button btnUserProfile = (Button) findViewById(R.id.btnProfile);
        btnUserProfile.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Same pattern again, opening the user profile screen.
                finish();
                TaskStackBuilder.create(activity)
                        .addNextIntentWithParentStack(profileIntent)
                        .startActivities();
            }
        });

        // Call Activity for user messages
        Button btnUserMessage = (Button) findViewById(R.id.btnDVIRImageCapture);
        btnUserMessage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            // Same pattern again, opening the user messages screen.
            finish();
            TaskStackBuilder.create(activity)
                .addNextIntentWithParentStack(messageIntent)
                .startActivities();
            }
        });

        // Jobs list handler
        oHandler.post(timedTask);
    }

    // ******** methods section for the activity
    private void startDataSyncService(){
        // start dataSyncSvc
        Intent iSvc2 = new Intent(this, dataSyncService.class);
        // setClassName replaces the component set by the constructor, so the service started is
        // the one named here.
        iSvc2.setClassName("com.selvavel.tis", "tis.handheld.ServiceActivity");
        startService(iSvc2);
    }

    @Override
    public void onResume() {
        // Together with the task posted at the end of onCreate, this means the first launch
        // refreshes the list from both paths.
        super.onResume();

        // The Jobs list will refresh with every onResume call
        updateUI();
    }

    @Override
    protected void onDestroy() {
        // stop the 20 s refresh with the screen, so a finished screen is not kept and refreshed
        oHandler.removeCallbacks(timedTask);
        super.onDestroy();
    }

    // ******** methods section for the Actionbar
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_main, menu);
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
            Intent i = new Intent(getApplicationContext(), SettingsActivity.class);
            startActivity(i);
        } else if (id == R.id.action_logout) {
            // stop the dataSyncSvc
            Intent i_dataSyncSvc = new Intent(this, dataSyncService.class);
            // Stops both services started in onCreate before leaving for TISActivity, so they do
            // not keep running after logout.
            stopService(i_dataSyncSvc);
            // stop jobTrackingSvc
            Intent i_jobTrackingSvc = new Intent(this, JobTracking.class);
            stopService(i_jobTrackingSvc);
            // Close activity and do logout
            finish();
            Intent i = new Intent(getApplicationContext(), TISActivity.class);
            startActivity(i);
        } else if (id == R.id.action_help) {
            Intent i = new Intent(getApplicationContext(), HelpActivity.class);
            // ScreenID names this screen to HelpActivity; the icon-meanings item below opens the
            // same activity with a different key.
            i.putExtra("ScreenID", "MainActivity");
            startActivity(i);
        } else if (id == R.id.action_about) {
            Intent i = new Intent(getApplicationContext(), AboutActivity.class);
            startActivity(i);
        } else if (id == R.id.action_icon_meanings) {
            Intent i = new Intent(getApplicationContext(), HelpActivity.class);
            i.putExtra("ScreenID", "IconMeanings");
            startActivity(i);
        } else {
            // Reached only for items not matched above. android.R.id.home, the Up arrow, is
            // handled here, and anything else goes to the framework.
            switch (item.getItemId()) {
                case android.R.id.home:
                    Intent upIntent = NavUtils.getParentActivityIntent(this);
                    if (NavUtils.shouldUpRecreateTask(this, upIntent)) {
                        // This activity is NOT part of this app's task, so create a new task
                        // when navigating up, with a synthesized back stack.
                        TaskStackBuilder.create(this)
                                // Add all of this activity's parents to the back stack
                                .addNextIntentWithParentStack(upIntent)
                                        // Navigate up to the closest parent
                                .startActivities();
                    } else {
                        // This activity is part of this app's task, so simply
                        // navigate up to the logical parent activity.
                        NavUtils.navigateUpTo(this, upIntent);
                    }
                    bReturn = true;
                    break;
                default:
                    bReturn = super.onOptionsItemSelected(item);
            }
        }

        return bReturn;
    }

    /**
     * Counts rows in Messages with MsgStatus 'New' and a non-empty MsgID. Opens TIS.db on each
     * call and closes it before parsing. Any Exception is logged and gives 0, including a
     * non-numeric count rejected by parseInt.
     */
    private Integer getMsgCount() {
        Integer iRtnVal = 0;
        String sSQL = "";
        ArrayList<String> countArray = new ArrayList<String>();

        try {
            TISDBHelper oDB = new TISDBHelper(getApplicationContext(), sDBName, null, iVersionVal);

            try {
                // createDataBase runs before every open. On IOException an Error is thrown, and
                // because Error is not an Exception it escapes the outer catch and reaches the
                // caller.
                oDB.createDataBase();
            } catch (IOException ioe) {
                DBLogs.insert("Error: " + ioe.toString(),"TISActivity.getMsgCount:createDB",getApplicationContext(),sDBName,iVersionVal);
                throw new Error("Unable to create database");

            }
            oDB.openDataBase();

            // extract the android_id from the device
            sAndroidID = Settings.System.getString(getContentResolver(), Settings.Secure.ANDROID_ID);

            sSQL = "select count(*) ";
            sSQL = sSQL + "from Messages ";
            sSQL = sSQL + "where MsgStatus = 'New' ";
            sSQL = sSQL + "and MsgID <> '' ";

            // count(*) yields a single row, so the first string from getList is the count; an
            // empty list is treated as 0.
            countArray = oDB.getList(sSQL,null);
            try {
                oDB.close();
            } catch (Throwable throwable) {
                DBLogs.insert("Error: " + throwable.toString(),"TISActivity.getMsgCount():closeDB",getApplicationContext(),sDBName,iVersionVal);
                throwable.printStackTrace();
            }
            if (countArray.size() > 0){
                iRtnVal = Integer.parseInt(countArray.get(0));
            }
            else {
                iRtnVal = 0;
            }

        } catch (Exception e) {
            DBLogs.insert("Error: " + e.toString(),"TISActivity.getMessageCount",getApplicationContext(),sDBName,iVersionVal);
            iRtnVal = 0;
        }
        Log.d("msgCount: ", iRtnVal.toString());
        return iRtnVal;
    }

    // Logic for getting jobs count from database
    private Integer getJobCount() {
        // Same open-query-close pattern as getMsgCount, counting Jobs whose job_status_id is 1 or
        // 8; errors are logged under getJobCount and yield 0.
        Integer iRtnVal = 0;
        String sSQL = "";
        ArrayList<String> countArray = new ArrayList<String>();

        try {
            TISDBHelper oDB = new TISDBHelper(getApplicationContext(), sDBName, null, iVersionVal);

            try {
                oDB.createDataBase();
            } catch (IOException ioe) {
                DBLogs.insert("Error: " + ioe.toString(),"TISActivity.getJOBCount:createDB",getApplicationContext(),sDBName,iVersionVal);
                throw new Error("Unable to create database");

            }
            oDB.openDataBase();

            // extract the android_id from the device
            sAndroidID = Settings.System.getString(getContentResolver(), Settings.Secure.ANDROID_ID);

            sSQL = "select count(*) ";
            sSQL = sSQL + "from Jobs ";
            sSQL = sSQL + "where job_status_id in (1,8)";

            countArray = oDB.getList(sSQL,null);
            try {
                oDB.close();
            } catch (Throwable throwable) {
                DBLogs.insert("Error: " + throwable.toString(),"TISActivity.getJobCount():closeDB",getApplicationContext(),sDBName,iVersionVal);
                throwable.printStackTrace();
            }
            if (countArray.size() > 0){
                iRtnVal = Integer.parseInt(countArray.get(0));
            }
            else {
                iRtnVal = 0;
            }

        } catch (Exception e) {
            DBLogs.insert("Error: " + e.toString(),"TISActivity.getJobCount",getApplicationContext(),sDBName,iVersionVal);
            iRtnVal = 0;
        }
        Log.d("jobCount: ", iRtnVal.toString());
        return iRtnVal;
    }

    // JOBS Logic for rebuilding the array we store the list in
    private void getJobsFromDB() {
        // Rebuilds jobArray, the list adapter and the click listener from the database on the UI
        // thread, once per refresh.
        String sCurrentDateTime;
        String sSQL = "";

        // get the current GMT timestamp
        DateConvertClass oDateConvertClass = new DateConvertClass();
        oDateConvertClass.oContext = getApplicationContext();
        // GMTTimestamp must return text in the yyyy-MM-dd HH:mm:ss pattern parsed below, or the
        // parse fails, is logged, and the cutoff date is never computed.
        sCurrentDateTime = oDateConvertClass.GMTTimestamp();

        //find date to retrieve jobs from
        String sfromDate = "";
        TISDBHelper oDB = new TISDBHelper(
                getApplicationContext(), sDBName, null, iVersionVal);
        try {
            oDB.createDataBase();
        } catch (IOException ioe) {
            // Unlike the count methods, this Error is thrown without a DBLogs entry.
            throw new Error("Unable to create database");
        }
        oDB.openDataBase();
        try {
            SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            Date currentDate = dateFormat.parse(sCurrentDateTime);
            // 86400000 = 1000 * 60 * 60 * 24 or number of milliseconds in a day
            long ldayMillis = 86400000L;
            // Example: with sClosedDays "2", 2 × 86400000 = 172800000 ms, so the cutoff is exactly
            // 48 hours before the current GMT time. It is formatted back to the same pattern for
            // the text comparison in SQL.
            Date fromDate = new Date(currentDate.getTime() - (Integer.parseInt(sClosedDays) * ldayMillis));
            sfromDate = dateFormat.format(fromDate);
        } catch (ParseException ex) {
            DBLogs.insert("Parse Exception " + ex.getMessage(),"MainActivity.getJobsFromDB",getApplicationContext(),sDBName,iVersionVal);
        }
        // all jobs with a status other than 9 and 6
        sSQL = "select * from jobs where job_status_id <> 9 and job_status_id <> 6 ";
        // plus status 6 jobs newer than the closed-days window
        sSQL = sSQL + "union ";
        sSQL = sSQL + "select * from jobs where job_status_id = 6 ";
        // date_time is compared as text. That orders correctly only while both sides use the
        // zero-padded yyyy-MM-dd HH:mm:ss form. UNION also drops rows that are exact duplicates.
        sSQL = sSQL + "and date_time > '" + sfromDate + "'";
        Log.d("sSQL",sSQL);
        // Each row is a list of column values in the table's column order, and the fixed index
        // reads below depend on that order.
        jobArray = oDB.selectRecordsFromDBList(sSQL, null);
        try {
            oDB.close();
        } catch (Throwable throwable) {
            throwable.printStackTrace();
        }
        // Get the ListView-object reference from the UI (defined in XML)
        ListView jobs = findViewById(R.id.lvOpenJobs);
        ArrayList<Jobs> allJobs = new ArrayList<Jobs>();

        Integer iSize = jobArray.size();
        Log.d("iSize",iSize.toString());

        if (iSize > 0) {
            // Column positions are fixed. Index 0 is the key passed on click, indexes 2, 23 and 24
            // are GMT times converted to local time, and index 22 is not read.
            for (ArrayList<String> sValue : jobArray) {
                Jobs jobObj = new Jobs();
                jobObj.job_id = sValue.get(1);
                jobObj.job_status_id = sValue.get(3);
                jobObj.date_time = oDateConvertClass.GMTToLocal(sValue.get(2));
                jobObj.status_name = sValue.get(4);
                jobObj.assigned_id = sValue.get(5);
                jobObj.importer_id = sValue.get(19);
                jobObj.importer_name = sValue.get(20);
                jobObj.manifest_num = sValue.get(6);
                jobObj.container_num = sValue.get(7);
                jobObj.delivery_address_line1 = sValue.get(8);
                jobObj.delivery_address_line2 = sValue.get(9);
                jobObj.delivery_city = sValue.get(10);
                jobObj.delivery_state = sValue.get(11);
                jobObj.delivery_postal_code = sValue.get(12);
                jobObj.pickup_address_line1 = sValue.get(13);
                jobObj.pickup_address_line2 = sValue.get(14);
                jobObj.pickup_city = sValue.get(15);
                jobObj.pickup_state = sValue.get(16);
                jobObj.pickup_postal_code = sValue.get(17);
                jobObj.username = sValue.get(18);
                jobObj.job_num = sValue.get(21);
                jobObj.pickup_date_time = oDateConvertClass.GMTToLocal(sValue.get(23));
                jobObj.delivery_date_time = oDateConvertClass.GMTToLocal(sValue.get(24));
                allJobs.add(jobObj);
            }

            // The adapter receives allJobs in jobArray order, so list position n matches jobArray
            // row n.
            jobs.setAdapter(new JobListTextViewListAdapter(this, R.layout.jobs_row, allJobs));
            // ListView Item Click Listener
            jobs.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view,
                                        int position, long id) {
                    try {
                        // getting listview selected item
                        Integer iCounter = 0;
                        // Walks jobArray to the row at the clicked position and opens it by its
                        // column 0. The loop runs past the match, but only one counter value can
                        // equal position.
                        for (ArrayList<String> sValue : jobArray) {
                            if (position == iCounter) {
                                Log.d("SelectedJobID", sValue.get(0));
                                selectJobs(sValue.get(0));
                            }
                            iCounter++;
                        }
                    } catch (Exception e) {
                        Log.d("Error:", e.toString());
                    }
                }
            });

        }
        // No Jobs to display
        else {
            // Any item click listener set by an earlier refresh stays attached, but with jobArray
            // empty a click on the placeholder row matches nothing.
            Log.d("getJobs", "No Jobs");
            // Defined Array values to show in ListView
            String[] openTicketsArray = new String[1];
            openTicketsArray[0] = "No Open Jobs";
            // Define a new Adapter
            // First parameter - Context
            // Second parameter - Layout for the row
            // Third - the Array of data
            ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, openTicketsArray);

            // Assign adapter to ListView
            jobs.setAdapter(adapter);
        }
    }

    // Open job detail screen with user-selected job
    private void selectJobs(String sJobID) {
        // Receives the row's column-0 value and passes it on as the JobID extra.
        Intent i = new Intent(getApplicationContext(), JobsDetailActivity.class);
        i.putExtra("JobID", sJobID);
        startActivity(i);
    }

    // Updates the list of jobs every 20 seconds + msg count updates
    private void updateUI() {
        // UPDATE JOBS
        getJobsFromDB();

        // UPDATE MESSAGES
        TextView tvMsgBadge = findViewById(R.id.msgCount);
        // Each count opens and closes TIS.db on its own, so one refresh opens the database three
        // times.
        Integer iNumMsgs = getMsgCount();
        if (iNumMsgs > 0) {
            tvMsgBadge.setText(iNumMsgs.toString());
            tvMsgBadge.setVisibility(View.VISIBLE);
        } else {
            // INVISIBLE hides the badge but keeps its space in the layout, so nothing shifts when
            // the count drops to zero.
            tvMsgBadge.setVisibility(View.INVISIBLE);
        }

        // UPDATE JOBS
        TextView tvJobBadge = findViewById(R.id.jobCount);
        // This badge counts only statuses 1 and 8, so it can differ from the number of rows shown
        // in the list.
        Integer iNumJobs = getJobCount();
        if (iNumJobs > 0) {
            tvJobBadge.setText(iNumJobs.toString());
            tvJobBadge.setVisibility(View.VISIBLE);
        } else {
            tvJobBadge.setVisibility(View.INVISIBLE);
        }
    }
}
