/*
 * Lists the local jobs in a ListView and opens the detail screen for a tapped job. Each onResume
 * calls getJobsFromDB, which works out a cutoff two days before the current GMT time and queries
 * the jobs table. It maps each row to a Jobs object for JobListTextViewListAdapter and keeps the
 * raw rows in jobArray. The click listener uses positions in jobArray to find the tapped job's id.
 */
package com.selvavel.tis.activities;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.selvavel.tis.DBLogs;
import com.selvavel.tis.DateConvertClass;
import com.selvavel.tis.JobListTextViewListAdapter;
import com.selvavel.tis.R;
import com.selvavel.tis.TISDBHelper;
import com.selvavel.tis.objects.Jobs;

import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

/**
 * Jobs center: the same jobs list as the main screen (open jobs plus jobs closed in the last
 * 2 days); a tap opens the job's detail screen. The list is rebuilt on every resume.
 */
public class JobsCenter extends AppCompatActivity {

    private static final String sDBName = "TIS.db";
    private static final int iVersionVal = 1;
    /**
     * Days that a job with status 6 stays listed; it is kept as text and parsed with
     * Integer.parseInt each time the list is built.
     */
    private static final String sClosedDays = "2";
    /**
     * Raw query rows in list order. The field is replaced on each load and read by the click
     * listener, so it must stay aligned with the adapter's items.
     */
    private ArrayList<ArrayList<String>> jobArray = new ArrayList<ArrayList<String>>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_jobs_center);
    }

    @Override
    public void onResume() {
        // Reloading on every resume, not only in onCreate, picks up database changes made while
        // another screen was in front.
        super.onResume();
        getJobsFromDB();
    }

    private void getJobsFromDB() {
        DateConvertClass oDateConvertClass = new DateConvertClass();
        oDateConvertClass.oContext = getApplicationContext();
        String sfromDate = "";
        try {
            SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            Date currentDate = dateFormat.parse(oDateConvertClass.GMTTimestamp());
            // The cutoff is now minus 2 × 86400000 ms = 172800000 ms, formatted back to yyyy-MM-dd
            // HH:mm:ss. If parsing fails, it stays empty and the error is logged.
            sfromDate = dateFormat.format(new Date(currentDate.getTime() - (Integer.parseInt(sClosedDays) * 86400000L)));
        } catch (ParseException ex) {
            DBLogs.insert("Parse Exception " + ex.getMessage(), "JobsCenter.getJobsFromDB", getApplicationContext(), sDBName, iVersionVal);
        }

        TISDBHelper oDB = new TISDBHelper(getApplicationContext(), sDBName, null, iVersionVal);
        try {
            oDB.createDataBase();
        } catch (IOException ioe) {
            throw new Error("Unable to create database");
        }
        oDB.openDataBase();
        String sSQL = "select * from jobs where job_status_id <> 9 and job_status_id <> 6 ";
        sSQL = sSQL + "union ";
        // Status 9 rows are never listed, and status 6 rows only when date_time is after the
        // cutoff. The comparison is on text, which keeps time order for this fixed-width format,
        // and UNION drops duplicate rows.
        sSQL = sSQL + "select * from jobs where job_status_id = 6 and date_time > ?";
        jobArray = oDB.selectRecordsFromDBList(sSQL, new String[]{sfromDate});
        try {
            oDB.close();
        } catch (Throwable throwable) {
            throwable.printStackTrace();
        }

        ListView lvJobs = (ListView) findViewById(R.id.lvJobsCenter);
        if (jobArray.size() > 0) {
            ArrayList<Jobs> allJobs = new ArrayList<Jobs>();
            // Columns by position of the jobs table (as MainActivity reads them); only the ones
            // the row layout shows
            for (ArrayList<String> sValue : jobArray) {
                Jobs jobObj = new Jobs();
                jobObj.status_name = sValue.get(4);
                jobObj.manifest_num = sValue.get(6);
                jobObj.container_num = sValue.get(7);
                jobObj.importer_name = sValue.get(20);
                jobObj.job_num = sValue.get(21);
                // Converted with GMTToLocal for display; the other fields are shown as stored.
                jobObj.pickup_date_time = oDateConvertClass.GMTToLocal(sValue.get(23));
                allJobs.add(jobObj);
            }
            lvJobs.setAdapter(new JobListTextViewListAdapter(this, R.layout.jobs_row, allJobs));
            lvJobs.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    // Column 0 (the row id) is the key the detail screen reads
                    Intent i = new Intent(getApplicationContext(), JobsDetailActivity.class);
                    i.putExtra("JobID", jobArray.get(position).get(0));
                    startActivity(i);
                }
            });
        } else {
            // With no rows, a single placeholder item is shown and the listener is removed, so a
            // tap on it cannot index the empty jobArray.
            lvJobs.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, new String[]{"No Open Jobs"}));
            lvJobs.setOnItemClickListener(null);
        }
    }
}
