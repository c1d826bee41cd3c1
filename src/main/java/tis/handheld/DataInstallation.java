package tis.handheld;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.selvavel.tis.DBLogs;
import com.selvavel.tis.DBParameters;
import com.selvavel.tis.R;
import com.selvavel.tis.TISDBHelper;
import com.selvavel.tis.activities.TISActivity;
import com.selvavel.tis.syncClasses.SyncImporter;
import com.selvavel.tis.syncClasses.SyncJobs;
import com.selvavel.tis.syncClasses.SyncUsers;

import java.io.IOException;
import java.util.ArrayList;

/**
 * Opened from the login screen by the user "install": installs the data the server holds for every
 * driver (importers, users, job status types) and shows how much of each the device holds. The
 * installer is not kept as the device's current user, so the next driver logs in as on a new
 * device. OK goes back to the login screen.
 */
public class DataInstallation extends Activity {
    private static final String sDBName = "TIS.db";
    private static final int iVersionVal = 1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_handheld);

        DBParameters oDBParameters = new DBParameters();
        String sUserID = oDBParameters.readParameter("CurrentUserID", getApplicationContext(), sDBName, iVersionVal);

        // The same calls as the startup sync; a failed step is logged and the next one runs
        try {
            SyncImporter.sUserName = sUserID;
            SyncImporter.oContext = getApplicationContext();
            SyncImporter.getImporters();
        } catch (Exception oError) {
            DBLogs.insert("Error: " + oError.toString(), "DataInstallation.getImporters", getApplicationContext(), sDBName, iVersionVal);
        }
        try {
            SyncUsers.sUserName = sUserID;
            SyncUsers.oContext = getApplicationContext();
            SyncUsers.getUsers();
        } catch (Exception oError) {
            DBLogs.insert("Error: " + oError.toString(), "DataInstallation.getUsers", getApplicationContext(), sDBName, iVersionVal);
        }
        try {
            SyncJobs.sUserName = sUserID;
            SyncJobs.oContext = getApplicationContext();
            SyncJobs.getJobStatusType();
        } catch (Exception oError) {
            DBLogs.insert("Error: " + oError.toString(), "DataInstallation.getJobStatusType", getApplicationContext(), sDBName, iVersionVal);
        }

        // The installer is not the device's user
        oDBParameters.updateParameter("CurrentUserID", "", getApplicationContext(), sDBName, iVersionVal);

        TISDBHelper oDB = new TISDBHelper(getApplicationContext(), sDBName, null, iVersionVal);
        try {
            oDB.createDataBase();
        } catch (IOException ioe) {
            throw new Error("Unable to create database");
        }
        oDB.openDataBase();
        ArrayList<String> sCounts = oDB.selectRecordsFromDBList("select (select count(*) from Importer), (select count(*) from EmployeeMaster), "
                + "(select count(*) from job_status_type)", null).get(0);
        oDB.close();

        TextView tvMessage = (TextView) findViewById(R.id.tvMessage);
        tvMessage.setText("Installed " + sCounts.get(0) + " importers, " + sCounts.get(1) + " users and " + sCounts.get(2) + " job status types.");

        Button btnOK = (Button) findViewById(R.id.btnOK);
        btnOK.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                finish();
                Intent i = new Intent(getApplicationContext(), TISActivity.class);
                startActivity(i);
            }
        });
    }
}
