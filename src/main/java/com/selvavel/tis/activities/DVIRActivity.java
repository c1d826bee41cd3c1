/*
 * Hub screen for vehicle inspection reports, offering a new checklist, the report list or the
 * camera. On creation it queries DVIREntered for an uncompleted report. If one exists, its number
 * is kept in the static DVIRNo, new entry is disabled and photo capture enabled; otherwise the
 * reverse. A captured photo goes to a file under external storage whose name starts with that
 * number, and when the camera returns OK the bare file name is queued in SyncTasks as a Photo
 * record. storageDir and photoFile link the capture request to its result, which is why they are
 * kept in the instance state.
 */
package com.selvavel.tis.activities;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.selvavel.tis.DateConvertClass;
import com.selvavel.tis.R;
import com.selvavel.tis.TISDBHelper;
import com.selvavel.tis.syncClasses.SyncTasks;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

public class DVIRActivity extends AppCompatActivity {

    private static String sUserID = "";
    private static final String sDBName = "TIS.db";

    /**
     * Number of the first open report found by checkForOpenDVIR, used by createImageFile as the
     * photo name prefix. It keeps the last value set.
     */
    private static String DVIRNo = "";

    /**
     * Request code that onActivityResult matches to recognise the camera's reply.
     */
    int REQUEST_IMAGE_CAPTURE = 1;

    /**
     * Set while preparing a capture and read in onActivityResult to turn the saved path into a
     * bare file name.
     */
    File storageDir = null;
    File photoFile = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_dvir);

        // The camera app may outlast this screen, so the photo's file comes back with it
        if (savedInstanceState != null) {
            storageDir = (File) savedInstanceState.getSerializable("storageDir");
            photoFile = (File) savedInstanceState.getSerializable("photoFile");
        }

        SharedPreferences prefs = getSharedPreferences("TISSharedPrefs", MODE_PRIVATE);

        String sLoggedInUserCompany = prefs.getString("LoggedInUserCompany", "No Value");
        sUserID = prefs.getString("UserID", "No Value");
        String sCurrentVersion = prefs.getString("TISVersion", "No Value");

        TextView otvCopyright = (TextView) findViewById(R.id.tvCopyright);

        String sCopyrightText = otvCopyright.getText().toString();
        String sVersionText = sCopyrightText.replace("RELNUM", sCurrentVersion);

        otvCopyright.setText(sVersionText);

        TextView otvUserName = (TextView) findViewById(R.id.tvUserName);
        otvUserName.setText(sLoggedInUserCompany);

        Button btnDVIREntry = (Button) findViewById(R.id.btnDVIREntry);
        btnDVIREntry.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                DVIREntry();
            }
        });

        Button btnDVIRReport = (Button) findViewById(R.id.btnDVIRReports);
        btnDVIRReport.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                DVIRREports();
            }
        });

        Button btnDVIRImageCapture = (Button) findViewById(R.id.btnDVIRImageCapture);
        btnDVIRImageCapture.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                DVIRImageCapture();
            }
        });

        // An open report blocks starting another one but allows photos for it. With none open,
        // photos are blocked because there is no report number to prefix them with.
        if (checkForOpenDVIR()) {
            btnDVIREntry.setEnabled(false);

        } else {
            btnDVIRImageCapture.setEnabled(false);
        }

        // This block colours the buttons to match their enabled state: the usable button in
        // purple, the other in the disabled shade.
        if (checkForOpenDVIR()) {
            btnDVIREntry.setEnabled(false);

            btnDVIREntry.setBackgroundColor(getResources().getColor(R.color.TISPurpleDisabled));
            btnDVIRImageCapture.setBackgroundColor(getResources().getColor(R.color.TISPurple));
        } else {
            btnDVIRImageCapture.setEnabled(false);

            btnDVIRImageCapture.setBackgroundColor(getResources().getColor(R.color.TISPurpleDisabled));
            btnDVIREntry.setBackgroundColor(getResources().getColor(R.color.TISPurple));
        }

    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // File is Serializable, so both values go into the bundle as they are. They hold null when
        // no capture has been started.
        outState.putSerializable("storageDir", storageDir);
        outState.putSerializable("photoFile", photoFile);
        super.onSaveInstanceState(outState);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_dvirselect, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here. The action bar will
        // automatically handle clicks on the Home/Up button, so long
        // as you specify a parent activity in AndroidManifest.xml.
        boolean bReturn = true;

        int id = item.getItemId();

        // Settings is consumed with no action. Logout closes this screen and then opens
        // TISActivity.
        if (id == R.id.action_settings) {
        }
        else if (id == R.id.action_logout) {
            finish();
            Intent i = new Intent(getApplicationContext(), TISActivity.class);
            startActivity(i);

        } else if (id == R.id.action_icon_meanings) {
            Intent i = new Intent(getApplicationContext(), HelpActivity.class);
            i.putExtra("ScreenID", "IconMeanings");
            startActivity(i);
        } else if (id == R.id.action_help) {
            Intent i = new Intent(getApplicationContext(), HelpActivity.class);
            i.putExtra("ScreenID", "DVIRActivity");
            startActivity(i);
        } else if (id == R.id.action_about) {
            Intent i = new Intent(getApplicationContext(), AboutActivity.class);
            startActivity(i);
        } else {
            bReturn = super.onOptionsItemSelected(item);
        }

        return bReturn;
    }

    private void DVIREntry() {
        Intent checkListIntent = new Intent(this, DVIREntryActivity.class);
        // The entry screen always starts at checklist 1.
        checkListIntent.putExtra("CheckListNumber", 1);
        startActivity(checkListIntent);
    }

    private void DVIRREports() {
        Intent i = new Intent(getApplicationContext(), DVIRReportsActivity.class);
        startActivity(i);
    }

    /**
     * The camera is launched only when some app handles the capture intent and the target file was
     * created. Otherwise the tap does nothing and photoFile stays null.
     */
    private void DVIRImageCapture() {
        Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        photoFile = null;
        // Ensure that there's a camera activity to handle the intent
        if (takePictureIntent.resolveActivity(getPackageManager()) != null) {

            // Create the File where the photo should go
            try {
                photoFile = createImageFile();
            } catch (IOException ex) {
                // Error occurred while creating the File
            }
            // Continue only if the File was successfully created
            if (photoFile != null) {
                // EXTRA_OUTPUT makes the camera write the full picture into photoFile, so the
                // result intent itself is not read.
                takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT,
                        Uri.fromFile(photoFile));
                startActivityForResult(takePictureIntent, REQUEST_IMAGE_CAPTURE);
            }
        }
    }

    /**
     * Returns true when any report has CompletedDVIR = 'NO', and stores the number from the first
     * returned row in DVIRNo. DVIRNo is left untouched when none is open.
     */
    private boolean checkForOpenDVIR() {
        Boolean bRtnValue = false;
        ArrayList<String> sDVIRRecordsList;

        Context oContext = getApplicationContext();

        TISDBHelper oDB = new TISDBHelper(oContext, sDBName,
                null, 1);

        try {
            oDB.createDataBase();
        } catch (IOException ioe) {
            throw new Error("Unable to create database");
        }

        String sSQL = "select DVIRNo from DVIREntered where CompletedDVIR = 'NO'";
        oDB.openDataBase();
        sDVIRRecordsList = oDB.getList(sSQL, null);
        oDB.close();


        if (!sDVIRRecordsList.isEmpty()) {
            DVIRNo = sDVIRRecordsList.get(0);
            bRtnValue = true;
        }

        return bRtnValue;
    }

    private File createImageFile() throws IOException {
        File image = null;

        // Create an image file name
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
        String sImageName = DVIRNo + "_" + timeStamp + "_";
        storageDir = new File(Environment
                .getExternalStorageDirectory() + "/tis");

        boolean success = true;

        // The tis folder is created only when absent. If mkdir fails, null is returned and
        // DVIRImageCapture starts no capture.
        if (!storageDir.exists()) {
            success = storageDir.mkdir();
        }

        if (success) {
            image = File.createTempFile(
                    sImageName,  /* prefix */
                    ".jpg",         /* suffix */
                    storageDir      /* directory */
            );
        }

        return image;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_IMAGE_CAPTURE && resultCode == RESULT_OK) {
            //queue the image for background upload

            //the image name is paired with the file path, so we need to remove the file path
            String sDirectory = storageDir.toString() + "/";
            String sImageName = photoFile.toString().replace(sDirectory, "");

            queueForSync(sImageName);

        }
    }

    /**
     * Writes a SyncTasks entry of type Photo keyed by the file name, stamped with the current GMT
     * time and marked neither queued nor completed. As SyncTasks uses static fields, every field
     * is set before write.
     */
    private void queueForSync(String sItemToSync){

        DateConvertClass oDateConvertClass = new DateConvertClass();
        oDateConvertClass.oContext = getApplicationContext();

        String sCurrentDateTime = oDateConvertClass.GMTTimestamp();

        SyncTasks.oContext = getApplicationContext();
        SyncTasks.sRecType = "Photo";
        SyncTasks.sRecID = sItemToSync;
        SyncTasks.sDateTime = sCurrentDateTime;
        SyncTasks.sQueued = "0"; //false
        SyncTasks.sDateTimeQueued = "";
        SyncTasks.sCompleted = "0"; //false
        SyncTasks.sDateTimeCompleted = "";
        SyncTasks.write();
    }
}
