package com.selvavel.tis.activities;

import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.selvavel.tis.DBLogs;
import com.selvavel.tis.DateConvertClass;
import com.selvavel.tis.JobStatusType;
import com.selvavel.tis.R;
import com.selvavel.tis.TISDBHelper;
import com.selvavel.tis.objects.Jobs;
import com.selvavel.tis.syncClasses.SyncIntentService;
import com.selvavel.tis.syncClasses.SyncTasks;

import java.io.IOException;
import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Shows one job's details and offers only the menu actions that fit the job's current status. Each
 * action updates the local jobs table and queues the new status for sync.
 */
public class JobsDetailActivity extends AppCompatActivity {
    //Declare Variables
    private static String sUserID = "";
    private static ArrayList<ArrayList<String>> jobArray, jobStatusTypeArray;
    private String sJobID = "", sJobNum = "";
    private Jobs jobObj;
    private static final String sDBName = "TIS.db";
    private static final int iVersionVal = 1;
    private static String sAndroidID = "";
    private int iJobStatusID;
    final CharSequence[] sig_radio = {"PickUp Signature", "Delivery Signature"};
    private MenuItem miAccept, miDecline, miStart, miContinue, miComplete, miPause, miSignature;
    private Button btnPickupOrder;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_jobs_detail);
        //Open Variables internal to this activity
        sJobID = getIntent().getExtras().getString("JobID");
        //Get Shared Preferences
        SharedPreferences prefs = getSharedPreferences("TISSharedPrefs", Context.MODE_PRIVATE);
        String sLoggedInUserCompany = prefs.getString("LoggedInUserCompany", "No Value");
        // When no user is stored, "No Value" is kept and sent as userID in every status update
        // queued from this screen.
        sUserID = prefs.getString("UserID", "No Value");
        //Set Company Name at Top of Page
        TextView otvUserName = (TextView) findViewById(R.id.tvUserName);
        otvUserName.setText(sLoggedInUserCompany);
        String sCurrentVersion = prefs.getString("TISVersion", "No Value");
        TextView otvCopyright = (TextView) findViewById(R.id.tvCopyright);
        // The layout text contains the placeholder RELNUM, which is replaced with the stored
        // version, or with "No Value" if none is stored.
        String sVersionText = otvCopyright.getText().toString().replace("RELNUM", sCurrentVersion);
        otvCopyright.setText(sVersionText);
        // Add Event Listeners
        Button btnMapPU = (Button) findViewById(R.id.btnBtnMapPU);
        btnMapPU.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                doMap();
            }
        });
        btnPickupOrder = (Button) findViewById(R.id.btnViewOrder);
        btnPickupOrder.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                ViewOrder();
            }
        });

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_jobs_detail, menu);
        // Get handles to menu items
        miAccept = menu.findItem(R.id.action_accept_job);
        miDecline = menu.findItem(R.id.action_decline_job);
        miPause = menu.findItem(R.id.action_pause_job);
        miSignature = menu.findItem(R.id.action_signature);
        miContinue = menu.findItem(R.id.action_continue_job);
        miStart = menu.findItem(R.id.action_start);
        miComplete = menu.findItem(R.id.action_process);
        //Load the job and set the menu items for its status
        getJobInfoFromDB(sJobID);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here. The action bar will
        // automatically handle clicks on the Home/Up button, so long
        // as you specify a parent activity in AndroidManifest.xml.
        boolean bReturn = true;
        int id = item.getItemId();

        //Decide what to do based off the item that was tapped
        if (id == R.id.action_signature) {
            doSig();
        } else if (id == R.id.action_accept_job) {
            // Code 1 only means "advance". Accept, start, continue and complete all pass 1, and
            // the current status in updateJobsData decides which step it becomes.
            updateJobsData(1);
        } else if (id == R.id.action_decline_job) {
            //Use a custom Title so you can change font color with not themes
            TextView title = new TextView(this);
            title.setText("Are you sure?");
            title.setBackgroundColor(Color.RED);//you can use whatever color you want.
            title.setPadding(10, 10, 10, 10);
            title.setGravity(Gravity.CENTER);
            title.setTextColor(Color.WHITE);
            title.setTextSize(20);

            // Declining only happens after confirmation. Cancel closes the dialog and leaves the
            // status unchanged.
            new AlertDialog.Builder(this)
                    .setCustomTitle(title)
                    .setMessage("You are declining the job.")
                    .setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            updateJobsData(2);
                        }
                    })
                    .setNegativeButton("Cancel", null)
                    .show();
        } else if (id == R.id.action_start) {
            updateJobsData(1);
            // Starting the job clears the stored geofence entries, so fences entered earlier do
            // not carry over.
            SharedPreferences enteredFences = getApplicationContext().getSharedPreferences("geofenceInfo", Context.MODE_PRIVATE);
            enteredFences.edit().clear().apply();
        } else if (id == R.id.action_continue_job) {
            updateJobsData(1);
            // Resuming a paused job also clears the stored geofence entries.
            SharedPreferences enteredFences = getApplicationContext().getSharedPreferences("geofenceInfo", Context.MODE_PRIVATE);
            enteredFences.edit().clear().apply();
        } else if (id == R.id.action_process) {
            //Use a custom Title so you can change font color with not themes
            TextView title = new TextView(this);
            title.setText("Are you sure?");
            title.setBackgroundColor(Color.RED);//you can use whatever color you want.
            title.setPadding(10, 10, 10, 10);
            title.setGravity(Gravity.CENTER);
            title.setTextColor(Color.WHITE);
            title.setTextSize(20);

            // Completing the job needs confirmation, because status 6 hides every action and the
            // job cannot be moved on from this screen.
            new AlertDialog.Builder(this)
                    .setCustomTitle(title)
                    .setMessage("You are closing the job.")
                    .setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            updateJobsData(1);
                        }
                    })
                    .setNegativeButton("Cancel", null)
                    .show();
        } else if (id == R.id.action_pause_job) {
            // Code 2 from status 4 pauses the job.
            updateJobsData(2);
        } else if (id == R.id.action_icon_meanings) {
            Intent i = new Intent(getApplicationContext(), HelpActivity.class);
            i.putExtra("ScreenID", "IconMeanings");    //Send the Screen ID to the Help Activity
            startActivity(i);
        } else if (id == R.id.action_help) {
            //Call the Help Activity
            Intent i = new Intent(getApplicationContext(), HelpActivity.class);
            i.putExtra("ScreenID", "JobsDetailActivity");    //Send the Screen ID to the Help Activity
            startActivity(i);
        } else if (id == R.id.action_about) {
            //Call the About Activity
            Intent i = new Intent(getApplicationContext(), AboutActivity.class);
            startActivity(i);
        } else {
            // Any item not handled above goes to the default handling.
            bReturn = super.onOptionsItemSelected(item); //In here just incase item is not in this class above for some reason
        }
        return bReturn;
    }

    //Get the Jobs Info for this page
    private void getJobInfoFromDB(String sJobID) {
        //Convert to Local Date Time from UTC
        DateConvertClass oDateConvertClass = new DateConvertClass();
        oDateConvertClass.oContext = getApplicationContext();

        //Open Database
        TISDBHelper oDB;
        oDB = new TISDBHelper(getApplicationContext(), sDBName, null, iVersionVal);
        try {
            oDB.createDataBase();
        } catch (IOException oException) {
            // A failure to create the database becomes an unchecked Error that is not caught in
            // this class.
            throw new Error("Unable to create database");
        }
        oDB.openDataBase();
        String sSQL = "Select * ";
        sSQL = sSQL + "from jobs ";
        sSQL = sSQL + "where id = " + sJobID;
        Log.d("sSQL", sSQL);
        jobArray = oDB.selectRecordsFromDBList(sSQL, null);
        try {
            // A failure while closing is only printed, because the rows have already been read.
            oDB.close();
        } catch (Throwable oException) {
            oException.printStackTrace();
        }
        ArrayList<Jobs> allJobs = new ArrayList<Jobs>();
        Integer iSize = jobArray.size();
        //Size is used to know if you have results
        Log.d("iSize", iSize.toString());
        jobObj = new Jobs();
        if (iSize > 0) {
            // A query by id is expected to return one row. With more rows, each row overwrites the
            // same jobObj, so the last row's values are shown. The get() positions follow the
            // column order of the jobs table returned by Select *, so changing that order shifts
            // every field below.
            for (ArrayList<String> sValue : jobArray) {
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
                jobObj.pickup_order_doc_name = sValue.get(22);
                jobObj.pickup_date_time = oDateConvertClass.GMTToLocal(sValue.get(23));
                jobObj.delivery_date_time = oDateConvertClass.GMTToLocal(sValue.get(24));
                allJobs.add(jobObj);
            }
        }
        //Update View
        TextView otvJobID = (TextView) findViewById(R.id.tvJobID);
        TextView otvManifest = (TextView) findViewById(R.id.tvJobManifest);
        TextView otvContainer = (TextView) findViewById(R.id.tvJobContainer);
        TextView otvImporter = (TextView) findViewById(R.id.tvImporterName);
        TextView otvPUAddr1 = (TextView) findViewById(R.id.tvPUAddr1);
        TextView otvPUAddr2 = (TextView) findViewById(R.id.tvPUAddr2);
        TextView otvPUCSZ = (TextView) findViewById(R.id.tvPUCSZ);
        TextView otvDelAddr1 = (TextView) findViewById(R.id.tvDelAddr1);
        TextView otvDelAddr2 = (TextView) findViewById(R.id.tvDelAddr2);
        TextView otvDELCSZ = (TextView) findViewById(R.id.tvDelCSZ);
        TextView otvJobStatus = (TextView) findViewById(R.id.tvJobStatus);
        TextView otvPickupTime = (TextView) findViewById(R.id.tvDataPickupDate);
        TextView otvDeliveryTime = (TextView) findViewById(R.id.tvDataDeliveryDate);
        //Update View with Columns from Jobs Table
        sJobNum = jobObj.job_num;
        otvJobID.setText(jobObj.job_num);
        otvManifest.setText(jobObj.manifest_num);
        otvContainer.setText(jobObj.container_num);
        otvImporter.setText(jobObj.importer_name);
        otvPickupTime.setText(jobObj.pickup_date_time);
        otvDeliveryTime.setText(jobObj.delivery_date_time);
        //Hide the line if the data is blank because that means it does not exist
        if (jobObj.pickup_address_line1.length() < 2) {
            otvPUAddr1.setVisibility(View.GONE);
        } else {
            otvPUAddr1.setText(jobObj.pickup_address_line1);
        }

        //Hide the line if the data is blank because that means it does not exist
        if (jobObj.pickup_address_line2.length() < 2) {
            otvPUAddr2.setVisibility(View.GONE);
        } else {
            otvPUAddr2.setText(jobObj.pickup_address_line2);
        }
        otvJobStatus.setText(jobObj.status_name);

        // For example, city "Austin", state "TX" and postal code "78701" give "Austin, TX 78701".
        // Blank parts still leave the comma and space.
        String sPUCSZ = jobObj.pickup_city + ", " + jobObj.pickup_state + " " + jobObj.pickup_postal_code;
        otvPUCSZ.setText(sPUCSZ);

        //Hide the line if the data is blank because that means it does not exist
        if (jobObj.delivery_address_line1.length() < 2) {
            otvDelAddr1.setVisibility(View.GONE);
        } else {
            otvDelAddr1.setText(jobObj.delivery_address_line1);
        }

        //Hide the line if the data is blank because that means it does not exist
        if (jobObj.delivery_address_line2.length() < 2) {
            otvDelAddr2.setVisibility(View.GONE);
        } else {
            otvDelAddr2.setText(jobObj.delivery_address_line2);
        }

        String sDelCSZ = jobObj.delivery_city + ", " + jobObj.delivery_state + " " + jobObj.delivery_postal_code;
        otvDELCSZ.setText(sDelCSZ);

        // This throws NumberFormatException if the stored job_status_id is not a whole number.
        Integer iJobStatusID = Integer.valueOf(jobObj.job_status_id);
        // This is kept in a field because updateJobsData and getJobStatsTypeName both read the
        // current status from here, not from jobObj.
        this.iJobStatusID = iJobStatusID;
        Log.d("iJobStatusID: ", iJobStatusID.toString());
        updateButtons(iJobStatusID);
    }

    //Update the Job Data
    private void updateJobsData(int iButton) {
        //Update Database with new Status
        TISDBHelper oDB;
        oDB = new TISDBHelper(getApplicationContext(), sDBName, null, iVersionVal);
        try {
            oDB.createDataBase();
        } catch (IOException oException) {
            throw new Error("Unable to create database");
        }
        oDB.openDataBase();
        //Set Job Status Number depending on Button Pressed and Current Status
        Boolean bDeleteJob = false;
        // The new status depends on the current status as well as the button code. From 1 or 8,
        // code 2 declines to 9 and marks the job for deletion, and any other code accepts to 3.
        // From 3 any code starts the job as 4. From 4, code 2 pauses to 5 and any other code
        // completes to 6. From 5 any code resumes to 4. Every other status is left unchanged.
        switch (iJobStatusID) {
            case 1:
                //Button was Accept or Decline
                if (iButton == 2) {
                    //Decline is now 9
                    iJobStatusID = 9;
                    //Delete This Job on Completion
                    bDeleteJob = true;
                } else {
                    //Accept is now 3
                    iJobStatusID = 3;
                }
                break;
            case 3:
                //Button was Start Job
                iJobStatusID = 4;
                break;
            case 4:
                //Button was Complete or Pause Job
                if (iButton == 2) {
                    //Paused Job is now 5
                    iJobStatusID = 5;
                } else {
                    //Complete Job is now 6
                    iJobStatusID = 6;
                }
                break;
            case 5:
                //Button was resume job
                iJobStatusID = 4;
                break;
            case 8:
                //Button was Accept or Decline
                if (iButton == 2) {
                    //Decline is now 9
                    iJobStatusID = 9;
                    //Delete This Job on Completion
                    bDeleteJob = true;
                } else {
                    //Accept is now 3
                    iJobStatusID = 3;
                }
                break;
            default:
                break;
        }
        //Get the name of the new Status
        String sJobStatusName = getJobStatsTypeName();
        //Update Job Object with the values to be saved
        jobObj.job_status_id = Integer.toString(iJobStatusID);
        jobObj.status_name = sJobStatusName;
        ContentValues oValues = new ContentValues();
        oValues.put("job_status_id", jobObj.job_status_id);
        oValues.put("status_name", jobObj.status_name);
        // The row is matched on sJobID, the id received in the intent.
        oDB.updateRecordsInDB("jobs", "id=" + sJobID, oValues);

        try {
            oDB.close();
        } catch (Throwable oException) {
            oException.printStackTrace();
        }
        //Update View
        TextView otvJobStatus = (TextView) findViewById(R.id.tvJobStatus);
        otvJobStatus.setText(jobObj.status_name);
        // The menu is redrawn for the new status, so a declined job (9) shows no actions.
        updateButtons(iJobStatusID);
        //Queue the Job Status update for sync
        updateJobStatus(jobObj.job_id, jobObj.job_status_id);
        //See if we need to delete the job to get it out of this list
        if (bDeleteJob) {
            // Only a declined job is removed, so it no longer appears in the job list. deleteJob
            // matches the row id (the intent's JobID), not the server's job_id.
            deleteJob(sJobID);
        }
    }

    //Get Name of the Job Status Type from Database
    private String getJobStatsTypeName() {
        //Open Database
        TISDBHelper oDB;
        oDB = new TISDBHelper(getApplicationContext(), sDBName, null, iVersionVal);
        try {
            oDB.createDataBase();
        } catch (IOException oException) {
            throw new Error("Unable to create database");
        }
        oDB.openDataBase();
        String sSQL = "Select * ";
        sSQL = sSQL + "from job_status_type ";
        sSQL = sSQL + "where id = " + iJobStatusID;
        Log.d("sSQL", sSQL);
        jobStatusTypeArray = oDB.selectRecordsFromDBList(sSQL, null);
        try {
            oDB.close();
        } catch (Throwable oException) {
            oException.printStackTrace();
        }
        //Size is used to know if you have results
        Integer iSize = jobStatusTypeArray.size();

        Log.d("iSize", iSize.toString());
        JobStatusType jobStatusTypeObj = new JobStatusType();
        if (iSize > 0) {
            for (ArrayList<String> sValue : jobStatusTypeArray) {
                jobStatusTypeObj.id = sValue.get(0);
                jobStatusTypeObj.name = sValue.get(1);
            }
        }
        // With no matching row, this returns whatever name a new JobStatusType holds.
        return jobStatusTypeObj.name;
    }

    //Display the Map
    private void doMap() {
        Intent i = new Intent(getApplicationContext(), JobMapActivity.class);
        // The map receives the database row id, while the pickup order and the signature screens
        // receive the job number.
        i.putExtra("JobID", sJobID);
        startActivity(i);
    }

    //Display Signature Capture
    private void doSig() {
        final CharSequence[] items = {"Pickup Signature", "Delivery Signature", "Cancel"};

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("Signature Capture Type");
        // The -1 means no item starts selected. Picking an item acts at once and closes the
        // dialog.
        builder.setSingleChoiceItems(items, -1, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int item) {

                switch (item) {
                    case 0:
                        //Send Pick Up Type
                        Intent i = new Intent(getApplicationContext(), SigCapture.class);
                        i.putExtra("InType", "PU");
                        // The signature is tied to the job number, not the row id.
                        i.putExtra("InJobNum", jobObj.job_num);
                        startActivity(i);
                        dialog.cancel();
                        break;
                    case 1:
                        //Send Delivery Type
                        Intent i1 = new Intent(getApplicationContext(), SigCapture.class);
                        i1.putExtra("InType", "DEL");
                        i1.putExtra("InJobNum", jobObj.job_num);
                        startActivity(i1);
                        dialog.cancel();
                        break;
                    case 2:
                        dialog.cancel();
                        break;
                }
            }
        });
        AlertDialog alert = builder.create();
        alert.show();
    }

    private void deleteJob(String sJobID) {
        TISDBHelper oDB;
        oDB = new TISDBHelper(getApplicationContext(), sDBName, null, iVersionVal);
        try {
            oDB.createDataBase();
        } catch (IOException oException) {
            throw new Error("Unable to create database");
        }
        oDB.openDataBase();
        // The row is removed by its id column using the value passed in.
        oDB.deleteRecordInDB("jobs", "id=" + sJobID);
        try {
            oDB.close();
        } catch (Throwable oException) {
            oException.printStackTrace();
        }
    }

    //Write to Database
    private void updateJobStatus(String sJobID, String sStatusID) {
        try {
            JSONObject oJobStatus = new JSONObject();
            oJobStatus.put("userID", sUserID);
            oJobStatus.put("jobID", sJobID);
            oJobStatus.put("jobStatus", sStatusID);
            //Send to Sync
            //Get the current GMT timestamp
            DateConvertClass oDateConvertClass = new DateConvertClass();
            oDateConvertClass.oContext = getApplicationContext();
            String sCurrentDateTime = oDateConvertClass.GMTTimestamp();
            //Synchronize to Server using SyncIntent
            //First Add to Sync_Tasks Table
            SyncTasks.oContext = getApplicationContext();
            SyncTasks.sRecType = "JOBSTATUP";
            // The same tag and JSON are stored in the sync task row and sent to the service. The
            // JSON looks like {"userID":"…","jobID":"…","jobStatus":"4"}.
            SyncTasks.sRecID = oJobStatus.toString();
            SyncTasks.sDateTime = sCurrentDateTime;
            // The task is marked queued and not completed, with an empty completion time, so it
            // counts as pending.
            SyncTasks.sQueued = "1";
            SyncTasks.sDateTimeQueued = sCurrentDateTime;
            SyncTasks.sCompleted = "0";
            SyncTasks.sDateTimeCompleted = "";
            //Write to Database
            long lRecID = SyncTasks.write();
            //Send to the Service
            Intent JobStatusIntent = new Intent(getApplicationContext(), SyncIntentService.class);
            JobStatusIntent.putExtra("RecType", "JOBSTATUP");
            // The row id returned by write() is passed so the service can find the queued task.
            JobStatusIntent.putExtra("ID", Long.toString(lRecID));
            JobStatusIntent.putExtra("RecID", oJobStatus.toString());
            startService(JobStatusIntent);

        } catch (JSONException ex) {
            //Write to Error Log
            DBLogs.insert("JSON Error: " + ex.toString(), "JobsDetailActivity.updateJobStatus", getApplicationContext(), sDBName, iVersionVal);
        }
    }

    private void ViewOrder() {
        //Display the Pickup Order
        Intent i = new Intent(getApplicationContext(), PickupOrderActivity.class);
        // The job number is sent under the "JobID" key here, not the row id that doMap sends.
        i.putExtra("JobID", sJobNum);
        i.putExtra("JobDoc", jobObj.pickup_order_doc_name);
        startActivity(i);
    }

    /**
     * Sets which menu items are visible and whether the pickup order button can be used for the
     * given status.
     */
    private void updateButtons(Integer JobStatusID) {
        // The pickup order button is disabled by default, and only status 4 turns it back on.
        btnPickupOrder.setEnabled(false);
        btnPickupOrder.setBackgroundColor(getResources().getColor(R.color.TISPurpleDisabled));
        // Statuses 6 and 9 hide every action. A status with no case here, such as 2 or 7, leaves
        // the menu items as they are, but the pickup order button stays disabled.
        switch (JobStatusID) {
            case 1:
                miAccept.setVisible(true);
                miDecline.setVisible(true);
                miSignature.setVisible(false);
                miContinue.setVisible(false);
                miPause.setVisible(false);
                miStart.setVisible(false);
                miComplete.setVisible(false);
                break;
            case 3:
                miAccept.setVisible(false);
                miDecline.setVisible(false);
                miSignature.setVisible(false);
                miContinue.setVisible(false);
                miPause.setVisible(false);
                miStart.setVisible(true);
                miComplete.setVisible(false);
                break;
            case 4:
                btnPickupOrder.setEnabled(true);
                btnPickupOrder.setBackgroundColor(getResources().getColor(R.color.TISPurple));
                miAccept.setVisible(false);
                miDecline.setVisible(false);
                miSignature.setVisible(true);
                miContinue.setVisible(false);
                miPause.setVisible(true);
                miStart.setVisible(false);
                miComplete.setVisible(true);
                break;
            case 5:
                miAccept.setVisible(false);
                miDecline.setVisible(false);
                miSignature.setVisible(false);
                miContinue.setVisible(true);
                miPause.setVisible(false);
                miStart.setVisible(false);
                miComplete.setVisible(false);
                break;
            case 6:
                miAccept.setVisible(false);
                miDecline.setVisible(false);
                miSignature.setVisible(false);
                miContinue.setVisible(false);
                miPause.setVisible(false);
                miStart.setVisible(false);
                miComplete.setVisible(false);
                break;
            case 8:
                miAccept.setVisible(true);
                miDecline.setVisible(true);
                miSignature.setVisible(false);
                miContinue.setVisible(false);
                miPause.setVisible(false);
                miStart.setVisible(false);
                miComplete.setVisible(false);
                break;
            case 9:
                miAccept.setVisible(false);
                miDecline.setVisible(false);
                miSignature.setVisible(false);
                miContinue.setVisible(false);
                miPause.setVisible(false);
                miStart.setVisible(false);
                miComplete.setVisible(false);
                break;
        }
    }
}
