/*
 * Looks up one job's pickup location in the local database and opens it in a map app. onCreate
 * reads the JobID extra, runs one query and closes the database. It then builds a geo: URI from
 * the stored coordinates, or from the non-blank address parts when there are none. It starts the
 * view intent and always finishes, so the activity never shows a screen of its own.
 */
package com.selvavel.tis.activities;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import com.selvavel.tis.DBLogs;
import com.selvavel.tis.TISDBHelper;

import java.io.IOException;
import java.util.ArrayList;

/**
 * Shows where the job's pickup is by handing it to the device's map app with a geo: view intent,
 * then finishes. The pickup coordinates from JobCoords are used when stored, else the pickup address.
 * Extra JobID is the jobs row id.
 */
public class JobMapActivity extends AppCompatActivity {

    private static final String sDBName = "TIS.db";
    private static final int iVersionVal = 1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String sJobID = getIntent().getStringExtra("JobID");

        // createDataBase builds TIS.db from the bundled schema only when the file is missing, so
        // the query below can run on a fresh install.
        TISDBHelper oDB = new TISDBHelper(getApplicationContext(), sDBName, null, iVersionVal);
        try {
            oDB.createDataBase();
        } catch (IOException ioe) {
            throw new Error("Unable to create database");
        }
        oDB.openDataBase();
        String sSQL = "select c.pickup_lat, c.pickup_lng, j.pickup_address_line1, j.pickup_address_line2, ";
        sSQL = sSQL + "j.pickup_city, j.pickup_state, j.pickup_postal_code ";
        // The left join keeps the job row when it has no JobCoords row; columns 0 and 1 then come
        // back null and the address branch is used.
        sSQL = sSQL + "from jobs j left join JobCoords c on c.job_id = j.job_id ";
        sSQL = sSQL + "where j.id = ?";
        ArrayList<ArrayList<String>> oRows = oDB.selectRecordsFromDBList(sSQL, new String[]{sJobID});
        try {
            oDB.close();
        } catch (Throwable throwable) {
            throwable.printStackTrace();
        }

        // When no row matches, nothing is started; the activity still finishes below.
        if (oRows.size() > 0) {
            ArrayList<String> sValue = oRows.get(0);
            String sGeo;
            if (!isBlank(sValue.get(0)) && !isBlank(sValue.get(1))) {
                // e.g. geo:0,0?q=30.2672,-97.7431 puts a pin on the pickup point
                sGeo = "geo:0,0?q=" + sValue.get(0) + "," + sValue.get(1);
            } else {
                String sAddress = "";
                // Columns 2 to 6 are line1, line2, city, state and postal code. Blank parts are
                // skipped and the rest are joined with ", ", so parts A, blank, C, D, E give "A,
                // C, D, E", which Uri.encode then escapes for the q= query.
                for (int iCol = 2; iCol < 7; iCol++) {
                    if (!isBlank(sValue.get(iCol))) {
                        sAddress = sAddress + (sAddress.length() > 0 ? ", " : "") + sValue.get(iCol);
                    }
                }
                sGeo = "geo:0,0?q=" + Uri.encode(sAddress);
            }
            try {
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(sGeo)));
            } catch (ActivityNotFoundException ex) {
                DBLogs.insert("No map app: " + ex.toString(), "JobMapActivity.onCreate", getApplicationContext(), sDBName, iVersionVal);
            }
        }
        finish();
    }

    private static boolean isBlank(String sValue) {
        return sValue == null || sValue.trim().length() == 0;
    }
}
