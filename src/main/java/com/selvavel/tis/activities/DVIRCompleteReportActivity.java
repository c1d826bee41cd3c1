/*
 * Shows one stored driver vehicle inspection report (DVIR), lets the driver enter end and
 * out-of-state mileage, and marks the report completed. onCreate reads the report number from the
 * intent, and getReportFromDB loads the report header and checklist answers from the local SQLite
 * database, fills the views and builds the answer rows. The save menu action validates the
 * mileage, updates the DVIREntered row, then queues a "DVIRC" sync record before going back to the
 * reports list. The loaded state sits in static fields that the save and sync steps read later.
 */
package com.selvavel.tis.activities;

import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.DatabaseUtils;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ScrollView;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.selvavel.tis.DBLogs;
import com.selvavel.tis.DateConvertClass;
import com.selvavel.tis.R;
import com.selvavel.tis.TISDBHelper;
import com.selvavel.tis.syncClasses.SyncTasks;

import java.io.IOException;
import java.util.ArrayList;

public class DVIRCompleteReportActivity extends AppCompatActivity {

    private static String sUserID = "";

    /**
     * Database name and version passed to every TISDBHelper opened here and to DBLogs.insert.
     */
    private static final String sDBName = "TIS.db";
    private static final int iVersionVal = 1;

    /**
     * Set in onCreate from the "DVIRNo" extra and read later by saveReport and queueForSync; being
     * static, it is shared by every instance of this activity.
     */
    private static String sDVIRNo;
    EditText etEndMiles;
    EditText etOOTMiles;

    TextView tvBeginMiles;

    /**
     * Header row of the report, one string per selected column, filled by getReportFromDB and read
     * by position.
     */
    private static ArrayList<String> reportArray;
    /**
     * One inner list per checklist item: index 0 is the field title, index 1 is the recorded
     * answer.
     */
    private static ArrayList<ArrayList<String>> reportItemsArray;
    /**
     * Set by getReportFromDB when the stored report is already completed; onCreateOptionsMenu uses
     * it to hide the save action.
     */
    private boolean bcompletedDVIR = false;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_dvircomplete_report);

        etEndMiles = (EditText)findViewById(R.id.etDVIRCREM);
        etOOTMiles = (EditText)findViewById(R.id.etDVIRCROOTMi);
        tvBeginMiles = (TextView)findViewById(R.id.tvDVIRCRBeginMiles);

        SharedPreferences prefs = getSharedPreferences("TISSharedPrefs", Context.MODE_PRIVATE);

        String sLoggedInUserCompany = prefs.getString("LoggedInUserCompany", "No Value");
        TextView Header = (TextView)findViewById(R.id.tvDVIRCRUserName);
        Header.setText(sLoggedInUserCompany);

        String sCurrentVersion = prefs.getString("TISVersion", "No Value");
        TextView otvCopyright = (TextView)findViewById(R.id.tvCopyright);
        String sVersionText = otvCopyright.getText().toString().replace("RELNUM", sCurrentVersion);
        otvCopyright.setText(sVersionText);

        String sComments;
        String sTitle;

        Bundle extras = getIntent().getExtras();

        if(extras!=null){
            sDVIRNo = extras.getString("DVIRNo");

            // getReportFromDB both loads the data and fills the views. On false, the dialog's
            // show() does not block, so the reports screen is started right after it.
            if (getReportFromDB(sDVIRNo) == false ) {

                sComments = "Something is wrong with the items in the database for this DVIR";
                sTitle = "Something Is Wrong";
                errorDialogue(sTitle, sComments);

                Intent iReports = new Intent(this, DVIRReportsActivity.class);
                startActivity(iReports);
            }
        } else {

            sComments = "Something is wrong with the items in the database for this DVIR";
            sTitle = "Something Is Wrong";
            errorDialogue(sTitle, sComments);

            Intent iReports = new Intent(this, DVIRReportsActivity.class);
            startActivity(iReports);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        getMenuInflater().inflate(R.menu.menu_dvircomplete_report, menu);
        
        // This relies on getReportFromDB having already run in onCreate, so a completed report
        // cannot be saved again.
        if (bcompletedDVIR == true) {
            menu.findItem(R.id.action_save).setVisible(false);
        }

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        boolean returnValue = true;

        int id = item.getItemId();

        if (id == R.id.action_save) {

            // saveReport returns false when validation fails, after showing its dialog, so the
            // screen stays open for the driver to correct the mileage.
            if (saveReport(sDVIRNo) == true) {

                // The sync record is queued only after the database update has run.
                queueForSync ();

                Intent i = new Intent(getApplicationContext(), DVIRReportsActivity.class);
                startActivity(i);
                // finish() removes this screen, so Back from the reports list does not return to
                // an already saved report.
                finish();
            }

        } else if (id == R.id.action_cancel) {

            // Cancel saves nothing and goes back to the reports screen
            Intent i = new Intent(getApplicationContext(), DVIRReportsActivity.class);
            startActivity(i);
            finish();

        } else if (id == R.id.action_icon_meanings) {

            Intent i = new Intent(getApplicationContext(), HelpActivity.class);
            i.putExtra("ScreenID", "IconMeanings");
            startActivity(i);

        } else if (id == R.id.action_help) {

            Intent i = new Intent(getApplicationContext(), HelpActivity.class);
            // HelpActivity receives this ScreenID value exactly as spelled here.
            i.putExtra("ScreenID", "DVIRCOmpleteReportsActivity");
            startActivity(i);

        } else if (id == R.id.action_about) {

            Intent i = new Intent(getApplicationContext(), AboutActivity.class);
            startActivity(i);

        } else {

            // Ids not handled above go to the default handling, and its result is returned.
            returnValue = super.onOptionsItemSelected(item);
        }

        return returnValue;
    }

    /**
     * Returns true only when the header query returns a row, the views fill without an exception
     * and at least one checklist answer exists; the checklist rows are built only in that case.
     */
    private boolean getReportFromDB (String sReportnum) {
        Boolean bRtnValue = false;

        TISDBHelper oDB = new TISDBHelper(getApplicationContext(), sDBName, null, iVersionVal);

        try {
            // The database must be created or copied before it is opened; an IOException here ends
            // the app with an Error instead of returning false.
            oDB.createDataBase();
        } catch (IOException ioe) {
            throw new Error("Unable to create database");
        }

        oDB.openDataBase();

        /*** get report from db ***/
        String sSQL = "select CompletedDVIR, Remarks, Location, BeginMileage, TruckNo, TrailerNo, DVIRNo, ";
        sSQL = sSQL + " EndMileage, OutOfStateMileage ";
        // The report number goes through quoteValue, so a value such as O'Hare becomes 'O''Hare'
        // inside the SQL text.
        sSQL = sSQL + "from DVIREntered where DVIRNo = " + quoteValue(sReportnum);

        Log.d("sSQL", sSQL);

        reportArray = oDB.getList(sSQL, null);

        /*** get report items and answers from db ***/
        sSQL = "select DVIRFields.Title, DVIRFieldValues.Value ";
        // The join pairs each stored answer with the title of the field it answers.
        sSQL = sSQL + "from DVIRFields, DVIRFieldValues where DVIRFields._id = DVIRFieldValues.FieldID ";
        sSQL = sSQL + "and DVIRFieldValues.DVIRNo = " + quoteValue(sReportnum);

        Log.d("sSQL", sSQL);

        reportItemsArray = oDB.selectRecordsFromDBList(sSQL, null);

        try {
            oDB.close();

        } catch (Throwable e) {

            e.printStackTrace();
            bRtnValue = false;
        }


        // An empty header result skips all view filling, and bRtnValue stays false.
        if (reportArray.size() > 0) {

            try {
                TextView TruckNo = (TextView)findViewById(R.id.tvDVIRCRTruckNo);
                TextView TrailerNo = (TextView)findViewById(R.id.tvDVIRCRTrailerNo);
                TextView BeginMiles = (TextView)findViewById(R.id.tvDVIRCRBeginMiles);
                TextView Location = (TextView)findViewById(R.id.tvDVIRCRLoc);
                TextView Remarks = (TextView)findViewById(R.id.tvDVIRCRRemarks);

                TruckNo.setText(reportArray.get(4));
                TrailerNo.setText(reportArray.get(3));
                BeginMiles.setText(reportArray.get(5));
                Location.setText(reportArray.get(6));
                Remarks.setText(reportArray.get(7));

                // check if this report is already completed
                if (reportArray.get(8).toUpperCase().equals("YES") ) {

                    etEndMiles.setHint("");
                    etOOTMiles.setHint("");

                    // A completed report shows its stored mileage read-only, with hints cleared so
                    // only the values appear.
                    etEndMiles.setEnabled(false);
                    etOOTMiles.setEnabled(false);

                    etEndMiles.setText(reportArray.get(1));
                    etOOTMiles.setText(reportArray.get(0));

                    bcompletedDVIR = true;

                } else {
                    // For an open report the cursor starts in End Miles and the soft keyboard is
                    // shown.
                    etEndMiles.requestFocus();
                    getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
                }

                bRtnValue = true;

            } catch (Exception e) {
                bRtnValue = false;

            }
        }

        // Even a valid header fails the load when the report has no checklist answers.
        if (reportItemsArray.size() == 0) {

            bRtnValue = false;

        }


        if (bRtnValue == true) {

            populateBottomOfView();

        }

        return bRtnValue;
    }

    private void populateBottomOfView() {

        ScrollView svCheckItems = (ScrollView)findViewById(R.id.svDVIRCRItems);
        svCheckItems.setScrollbarFadingEnabled(false);

        TableLayout tlCheckListItems = (TableLayout)findViewById(R.id.tlDVIRCRItems);

        // Each row layout is inflated with attachToRoot false and then added to the table
        // directly, so the new TableRow itself is never added.
        for (ArrayList<String> sValue : reportItemsArray) {

            TableRow trItems = new TableRow(this);

            View v =  LayoutInflater
                    .from(this)
                    .inflate(R.layout.dvir_rep_comp_row, trItems, false);

            TextView tvItem =  (TextView) v.findViewById(R.id.tvDVIRCRItem);
            tvItem.setText(sValue.get(0));

            TextView tvAnswer =  (TextView) v.findViewById(R.id.tvDVIRCRItemAnswer);
            tvAnswer.setText(sValue.get(1));

            tlCheckListItems.addView(v);

        }

    }

    private boolean validateInput() {

        boolean bRtnValue = true;
        String sTitle;
        String sComments;

        // An empty End Miles field stops validation before any numbers are parsed.
        if (etEndMiles.getText().length() < 1) {
            sComments = "The End Miles (End Mi) field must be filled in.";
            sTitle = "Not Complete";
            errorDialogue(sTitle, sComments);
            bRtnValue = false;
        }

        if (bRtnValue == true) {
            // Both values are parsed as integers: with begin 1200 and end 1150 the check fails,
            // while an end of 1200 passes.
            Integer iBeginMiles = Integer.parseInt(tvBeginMiles.getText().toString());
            Integer iEndMiles = Integer.parseInt(etEndMiles.getText().toString());

            if (iEndMiles < iBeginMiles) {

                bRtnValue = false;

                sComments = "The End Miles are less than the Begin Miles.  Please check your mileage.";
                sTitle = "Mileage Error";

                errorDialogue(sTitle, sComments);
            }
        }

        return bRtnValue;
    }

    /**
     * Runs validateInput first and touches the database only when it passes; the parameter shadows
     * the static sDVIRNo.
     */
    private boolean saveReport(String sDVIRNo) {

        Boolean bRtnValue = true;

        bRtnValue = validateInput();

        if (bRtnValue == true) {

            TISDBHelper oDB = new TISDBHelper(getApplicationContext(), sDBName, null, iVersionVal);

            try {
                oDB.createDataBase();

            } catch (IOException ioe) {

                bRtnValue = false;

                String sNotes = "Error: " + ioe.toString();

                // The failure is logged under this method name, then the Error is thrown, so the
                // false result never reaches the caller.
                DBLogs.insert(sNotes, "DVIREntryActivity.saveItems", getApplicationContext(), sDBName, iVersionVal);

                throw new Error("Unable to create database");
            }

            oDB.openDataBase();

            /*** save to 1st table (DVIREntered) ***/
            String sEndMiles = etEndMiles.getText().toString();
            String sOOTMiles = etOOTMiles.getText().toString();

            ContentValues oValues = new ContentValues();
            // Setting CompletedDVIR to "YES" is what getReportFromDB checks later to show the
            // report read-only.
            oValues.put("CompletedDVIR", "YES");
            oValues.put("EndMileage", sEndMiles);
            // A blank out-of-state field leaves the stored OutOfStateMileage column unchanged.
            if (sOOTMiles.length() > 0) {
                oValues.put("OutOfStateMileage", sOOTMiles);
            }

            String sWhere = "DVIRNo = " + quoteValue(sDVIRNo);

            // Updates every DVIREntered row whose DVIRNo matches the quoted report number.
            oDB.updateRecordsInDB("DVIREntered", sWhere, oValues);
            oDB.close();

        } // if data is valid


        return bRtnValue;
    }

    /**
     * Builds a "DVIRC" sync record for the current report, stamped with a GMT timestamp, with its
     * queued and completed flags at "0".
     */
    private void queueForSync () {

        DateConvertClass oDateConvertClass = new DateConvertClass();
        oDateConvertClass.oContext = getApplicationContext();

        String sCurrentDateTime = oDateConvertClass.GMTTimestamp();

        // SyncTasks takes its input through static fields, so all of them must be set before
        // write() is called.
        SyncTasks.oContext = getApplicationContext();

        SyncTasks.sRecType = "DVIRC";  // DVIR Completion record
        SyncTasks.sRecID = sDVIRNo;
        SyncTasks.sDateTime = sCurrentDateTime;
        SyncTasks.sQueued = "0";
        SyncTasks.sDateTimeQueued = "";
        SyncTasks.sCompleted = "0";
        SyncTasks.sDateTimeCompleted = "";

        SyncTasks.write();
    }

    /**
     * String.valueOf turns a null report number into the text "null" before escaping, and
     * sqlEscapeString wraps the result in single quotes.
     */
    private static String quoteValue(String sValue) {
        return DatabaseUtils.sqlEscapeString(String.valueOf(sValue));
    }

    /**
     * Shows a modal alert with a red title bar and one OK button that only dismisses it. show()
     * returns at once, so callers keep running while the dialog is on screen.
     */
    private void errorDialogue (String sTitle, String sComment) {

        TextView title = new TextView(this);

        title.setText(sTitle);

        title.setBackgroundColor(Color.RED);
        title.setPadding(10, 10, 10, 10);
        title.setGravity(Gravity.CENTER);
        title.setTextColor(Color.WHITE);
        title.setTextSize(20);

        new AlertDialog.Builder(this)
                .setCustomTitle(title)
                .setMessage(sComment)
                .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                })
                .show();
    }

}
