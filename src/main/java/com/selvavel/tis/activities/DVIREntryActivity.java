package com.selvavel.tis.activities;

import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ScrollView;
import android.widget.Spinner;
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

// Class defintion
public class DVIREntryActivity extends AppCompatActivity {

    // Database information
    private static final String sDBName = "TIS.db";
    private static final int iVersionVal = 1;

    // Current user information
    private static String sAndroidID = "";

    /**
     * These fields are static, so their values outlive this activity instance within the process.
     * sUniqueDVIRID is set by a first save, by finding a partial record or from the saved state,
     * and cleared by a full save so the next DVIR gets its own number.
     */
    private static String sUserID = "";
    private static String sUniqueDVIRID = "";

    // Child pointers
    EditText etTruckNo;
    EditText etTrailerNo;
    EditText etBeginMiles;
    EditText etLocation;
    EditText etRemarks;
    ScrollView svCheckItems;

    // Values pulled from the database
    private static ArrayList<ArrayList<String>> fieldsArrayList;
    /**
     * Holds the DVIRCodes names with "Not Checked" at index 0. Every spinner's adapter is built on
     * this same list object.
     */
    private static ArrayList<String> sSpinnerFieldList;

    /* Run on startup */
    @Override
    protected void onCreate(Bundle savedInstanceState) {

        // Begin overloaded create
        super.onCreate(savedInstanceState);
        // Set the screen layout
        setContentView(R.layout.activity_dvirentry);

        // Pull values out of the saved preferences
        SharedPreferences prefs = getSharedPreferences("TISSharedPrefs", MODE_PRIVATE);
        String sLoggedInUserCompany = prefs.getString("LoggedInUserCompany", "No Value");
        sUserID = prefs.getString("UserID", "No Value");


        // Create a display for the currently logged in user
        TextView otvUserName = (TextView)findViewById(R.id.tvUserName);
        otvUserName.setText(sLoggedInUserCompany);

        // Get the users android id
        sAndroidID = Settings.System.getString(getContentResolver(), Settings.Secure.ANDROID_ID);

        // Connect values to the fields on the screen
        etTruckNo = (EditText)findViewById(R.id.etTruckNo);
        etTrailerNo = (EditText)findViewById(R.id.etTrailerNo);
        etBeginMiles = (EditText)findViewById(R.id.etBeginOdometer);
        etLocation = (EditText)findViewById(R.id.etLocation);
        etRemarks = (EditText)findViewById(R.id.etRemarks);

        // Set the display for current version
        String sTISVersion = prefs.getString("TISVersion", "No Value");
        TextView otvCopyright = (TextView)findViewById(R.id.tvCopyright);
        String origString = otvCopyright.getText().toString();
        //  Replace the default copyright string with the current version
        origString = origString.replace("RELNUM",sTISVersion);
        //  Set the value on the screen
        otvCopyright.setText(origString);
        // Connect the scroll view
        svCheckItems = (ScrollView)findViewById(R.id.svDVIRNewCheckItems);

        // Check to see if we are restoring state
        if (savedInstanceState == null)
        {
            // Check to see if we need to enter a partial form
            if (checkForPartialDVIR())
            {
                build_partial_form();
            }
            else
            {
                // See what was passed into the activity
                Bundle extras = getIntent().getExtras();
                // If we have any values
                if (extras != null) {
                    try {
                        // Pull in the ID for the chosen DVIR Form
                        Integer iDVIRFormNum = extras.getInt("CheckListNumber");
                        // Build the form
                        build_form(iDVIRFormNum);
                        // Have the truck number as the first field focused
                        etTruckNo.requestFocus();
                        // Show the keyboard
                        getWindow().setSoftInputMode( WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE );
                    } catch (Exception ex) {

                    }
                }
            }
        }

        // Define the check items section on the screen as the table layout
        final TableLayout tlCheckItems = (TableLayout)findViewById(R.id.tlCheckItems);
        // Define the function that will run when a user clicks on the tablerows area
        tlCheckItems.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            // Define a manager that will be used to hide the keyboard
            InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
            // Hide the keyboard if the user clicks anyware in the check items area
            imm.hideSoftInputFromWindow(tlCheckItems.getWindowToken(), 0);
            }
        });

   }

    /* Build the options menu */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_dvir, menu);
        return true;
    }

    /* Run when a user slects one of the available menu items */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean bRtnValue = true;
        // Pull in the value of the selected option
        int id = item.getItemId();

        //noinspection SimplifiableIfStatement
        if (id == R.id.action_save) {
            // Make sure we have good data and then save it
            if (saveItems("FULL"))
            {
                // Queue the record for later sync
                queueForSync();
                sUniqueDVIRID = "";
                // Move back to prior screen
                Intent i = new Intent(getApplicationContext(), DVIRActivity.class);
                startActivity(i);
                finish();
            }
            else
            {
                // errorDialogue - Not complete
                errorDialogue("Not Complete", "Not all values in the document have been filled out.");
            }
        }
        else if (id == R.id.action_cancel) {
            // Move back to prior screen
            Intent i = new Intent(getApplicationContext(), DVIRActivity.class);
            startActivity(i);
            // Finishing removes this entry screen so back does not return to the abandoned form.
            finish();
        }
        else if (id == R.id.action_save_part) {
            // Make sure we have good data and then save it
            if (saveItems("PART"))
            {
                // Move back to prior screen
                Intent i = new Intent(getApplicationContext(), DVIRActivity.class);
                startActivity(i);
                finish();
            }
            else
            {
                // errorDialogue - Not complete
                errorDialogue("Not Complete", "At least the top must be completed.");
            }
        }
        else if (id == R.id.action_icon_meanings) {
            Intent i = new Intent(getApplicationContext(), HelpActivity.class);
            i.putExtra("ScreenID", "IconMeanings");
            startActivity(i);
        }
        else if (id == R.id.action_help) {
            Intent i = new Intent(getApplicationContext(), HelpActivity.class);
            i.putExtra("ScreenID", "DVIREntryActivity");
            startActivity(i);
        }
        else if (id == R.id.action_about) {
            Intent i = new Intent(getApplicationContext(), AboutActivity.class);
            startActivity(i);
        }
        else
        {
            bRtnValue = super.onOptionsItemSelected(item);
        }
        return bRtnValue;
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // The form values are added before super so they are stored in the same bundle the
        // framework passes back.
        saveState(outState);
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onRestoreInstanceState(Bundle inState) {
        // Android calls this after onCreate, so the edit fields and svCheckItems are already
        // bound. The check rows are rebuilt from the bundle instead of being queried again.
        restoreState(inState);
    }

    /* Build a blank inspection form */
    private void build_form(Integer iFormNumber) {

        try {

            TISDBHelper oDB = new TISDBHelper(getApplicationContext(),sDBName,null,iVersionVal);
            try {
                oDB.createDataBase();
            }
            catch (IOException ioe) {
                DBLogs.insert("Error: " + ioe.toString(), "DVIREntryActivity.build_form", getApplicationContext(),sDBName,iVersionVal);
                // Error is not a subclass of Exception, so the outer catch below does not handle
                // it and it propagates out of onCreate.
                throw new Error("Unable to create database");
            }

            // Open the database
            oDB.openDataBase();

            // Build a SQL statement to pull the check items
            String sSQL = "select DVIRFields._id, DVIRFields.Title from DVIRFields, DVIRAssignedFields ";
            sSQL += "where DVIRAssignedFields.FieldID = DVIRFields._id and DVIRAssignedFields.DVIRNo ='";
            sSQL += iFormNumber;
            sSQL += "'";
            // Query the database
            fieldsArrayList = oDB.selectRecordsFromDBList(sSQL, null);

            // Build a SQL statement to pull the check values for the spinner
            String sSQLSpinner = "select Name from DVIRCodes";
            // Query the database
            sSpinnerFieldList = oDB.getList(sSQLSpinner, null);
            // "Not Checked" must stay at index 0 so new spinners start on it. verifyFormEntry
            // compares against this exact text to block a full save.
            sSpinnerFieldList.add(0,"Not Checked");

            //  Close the database
            oDB.close();

            svCheckItems.setScrollbarFadingEnabled(false);

            // Define the check items section on the screen as the table layout
            final TableLayout tlCheckListItems = (TableLayout)findViewById(R.id.tlCheckItems);
            for (ArrayList<String> sValue: fieldsArrayList)
            {

                TableRow trCheckItem = new TableRow(this);
                // The TableRow is only the parent used to resolve layout params. attachToRoot is
                // false, so the inflated view is what gets added to the table.
                View v = LayoutInflater.from(this).inflate(R.layout.dvir_check_table_row, trCheckItem, false);

                // Add the label in the column
                TextView tvItem = (TextView)v.findViewById(R.id.tvCheckItem);
                tvItem.setText(sValue.get(1));

                // Add the spinner with options in the second column
                Spinner spItem = (Spinner)v.findViewById(R.id.spCheckItem);
                // Setup the adapter
                ArrayAdapter<String> spinnerArrayAdapter = new ArrayAdapter<String>(this, R.layout.dvir_spinner_item, sSpinnerFieldList); //selected item will look like a spinner set from XML
                // The closed spinner uses dvir_spinner_item, while the open list uses the platform
                // dropdown layout.
                spinnerArrayAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                spItem.setAdapter(spinnerArrayAdapter);

                // Add the row to the table
                tlCheckListItems.addView(v);

            }

        } catch (Exception ex) {
            DBLogs.insert("Error: " + ex.toString(), "DVIREntryActivity.build_form", getApplicationContext(),sDBName,iVersionVal);
            Log.d("DVIREntryActivity.build_form: ", ex.toString());
        }

    }

    /* Build a partially entered inspection form */
    private void build_partial_form() {
        try
        {

            TISDBHelper oDB = new TISDBHelper(getApplicationContext(),sDBName,null,iVersionVal);
            try {
                oDB.createDataBase();
            }
            catch (IOException ioe) {
                DBLogs.insert("Error: " + ioe.toString(), "DVIREntryActivity.build_form", getApplicationContext(),sDBName,iVersionVal);
                throw new Error("Unable to create database");
            }

            // Open the database
            oDB.openDataBase();

            // Build a SQL statement to pull the check items
            String sSQL = "select DVIRFields._id, DVIRFields.Title, DVIRFieldValues.Value from DVIRFields, DVIRFieldValues ";
            sSQL += "where DVIRFieldValues.FieldID = DVIRFields._id and DVIRFieldValues.DVIRNo ='";
            sSQL += sUniqueDVIRID;
            sSQL += "'";
            // Query the database
            fieldsArrayList = oDB.selectRecordsFromDBList(sSQL, null);

            // Build a SQL statement to pull the check values for the spinner
            String sSQLSpinner = "select Name from DVIRCodes";
            // Query the database
            sSpinnerFieldList = oDB.getList(sSQLSpinner, null);
            sSpinnerFieldList.add(0,"Not Checked");

            // Format a sql statement to pull the part saved header information
            String sSQLHeader = "select TruckNo, TrailerNo, BeginMileage, Location, Remarks from DVIREntered ";
            sSQLHeader += "where DVIRNo = '";
            sSQLHeader += sUniqueDVIRID;
            sSQLHeader += "'";

            ArrayList<String> sDVIRHeaderList = oDB.getList(sSQLHeader,null);

            //  Close the database
            oDB.close();

            // Pull in the header information
            etTruckNo.setText(sDVIRHeaderList.get(4));
            etTrailerNo.setText(sDVIRHeaderList.get(3));
            etBeginMiles.setText(sDVIRHeaderList.get(2));
            etLocation.setText(sDVIRHeaderList.get(1));
            // Remarks are set only when the saved value is non-empty, leaving the field's default
            // otherwise.
            if (sDVIRHeaderList.get(0).length() > 0)
            {
                etRemarks.setText(sDVIRHeaderList.get(0));
            }

            svCheckItems.setScrollbarFadingEnabled(false);

            // Define the check items section on the screen as the table layout
            final TableLayout tlCheckListItems = (TableLayout)findViewById(R.id.tlCheckItems);
            for (ArrayList<String> sValue: fieldsArrayList)
            {

                TableRow trCheckItem = new TableRow(this);
                View v = LayoutInflater.from(this).inflate(R.layout.dvir_check_table_row, trCheckItem, false);

                // Add the label in the column
                TextView tvItem = (TextView)v.findViewById(R.id.tvCheckItem);
                tvItem.setText(sValue.get(1));

                // Add the spinner with options in the second column
                Spinner spItem = (Spinner)v.findViewById(R.id.spCheckItem);
                // Setup the adapter
                ArrayAdapter<String> spinnerArrayAdapter = new ArrayAdapter<String>(this, R.layout.dvir_spinner_item, sSpinnerFieldList); //selected item will look like a spinner set from XML
                spinnerArrayAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                spItem.setAdapter(spinnerArrayAdapter);
                // Set the selected option
                spItem.setSelection(sSpinnerFieldList.indexOf(sValue.get(2)));

                // Add the row to the table
                tlCheckListItems.addView(v);

            }

        } catch (Exception ex) {
            DBLogs.insert("Error: " + ex.toString(), "DVIREntryActivity.build_form", getApplicationContext(),sDBName,iVersionVal);
            Log.d("DVIREntryActivity.build_form: ", ex.toString());
        }
    }

    /* Save the data to the database and build a unique identifier */
    private boolean saveItems(String sSaveType) {

        Boolean bRtnValue = false;
        // Both save types go through verifyFormEntry, which applies the row check only for "FULL".
        if (sSaveType.toUpperCase().equals("FULL")) {
            bRtnValue = verifyFormEntry(sSaveType);
        }
        else
        {
            // Verify that at least the top is completed
            bRtnValue = verifyFormEntry(sSaveType);
        }

        // Get the current time stamp to insure it is populated
        DateConvertClass oDateConvertClass = new DateConvertClass();
        // GMTTimestamp depends on oContext being set first.
        oDateConvertClass.oContext = getApplicationContext();
        String sCurrentDateTime = oDateConvertClass.GMTTimestamp();


        // If this is the first time
        if (sUniqueDVIRID.length() < 3)
        {
            // Build a unique identifier for this record
            // based on the users unique android id and
            // the seconds from epoch
            Long timeStamp = System.currentTimeMillis()/1000;
            // The ID is the device's android id followed by the current seconds since epoch.
            sUniqueDVIRID = sAndroidID + timeStamp.toString();
        }
        else if (bRtnValue == true)
        {
            // Remove the record so we do not write the header twice
            deleteDVIR();
        }

        TISDBHelper oDB = new TISDBHelper(getApplicationContext(),sDBName,null,iVersionVal);
        try {
            oDB.createDataBase();
        }
        catch (IOException ioe) {
            DBLogs.insert("Error: " + ioe.toString(), "DVIREntryActivity.saveItems", getApplicationContext(),sDBName,iVersionVal);
            throw new Error("Unable to create database");
        }
        // Open the database for writes
        oDB.openDataBase();

        // Nothing is written when validation fails. The false return makes the caller show the
        // error dialogue.
        if (bRtnValue == true)
        {
            try {
                // Try to write the header into the database
                ContentValues oValues = new ContentValues();
                oValues.put("Location", etLocation.getText().toString());
                oValues.put("BeginMileage", etBeginMiles.getText().toString());
                oValues.put("DriverNo", sUserID);
                oValues.put("TruckNo", etTruckNo.getText().toString());
                oValues.put("TrailerNo", etTrailerNo.getText().toString());
                oValues.put("DVIRNO", sUniqueDVIRID);
                oValues.put("DVIRDateTime", sCurrentDateTime);
                // A full save is stored as "NO" and a partial save as "Part". checkForPartialDVIR
                // finds partial records by the exact text 'Part'.
                if (sSaveType.toUpperCase().equals("FULL"))
                {
                    oValues.put("CompletedDVIR", "NO");
                }
                else
                {
                    oValues.put("CompletedDVIR", "Part");
                }
                if (etRemarks.getText().length() > 0)
                {
                    oValues.put("Remarks", etRemarks.getText().toString());
                }
                oDB.insertRecordsInDB("DVIREntered", null, oValues);

                // Define the check items section on the screen as the table layout
                TableLayout tlCheckListItems = (TableLayout)findViewById(R.id.tlCheckItems);
                for(int i=0; i<tlCheckListItems.getChildCount(); i++){
                    // Define a view of the row
                    String sFieldValue = "";
                    View v = tlCheckListItems.getChildAt(i);
                    TableRow trValues = (TableRow)v;
                    // Get the current value of the spinner and add it to the array
                    Spinner spCheckResponse = (Spinner)trValues.getChildAt(1);
                    String sCheckResponse = spCheckResponse.getSelectedItem().toString();
                    TextView tvCheckItem = (TextView)trValues.getChildAt(0);
                    String sCheckItem = tvCheckItem.getText().toString();
                    // The field ID is found by matching the row's label against every column of
                    // each field row, and the last match wins. If nothing matches, sFieldValue
                    // stays empty, parseInt throws, and the catch below removes what was written
                    // and reports the save as failed.
                    for (ArrayList<String> sValue: fieldsArrayList)
                    {
                        if (sValue.contains(sCheckItem))
                        {
                            sFieldValue = sValue.get(0);
                        }
                    }
                    oValues.clear();
                    oValues.put("FieldID", Integer.parseInt(sFieldValue));
                    oValues.put("Value", sCheckResponse);
                    oValues.put("DVIRNo", sUniqueDVIRID);
                    oDB.insertRecordsInDB("DVIRFieldValues", null, oValues);
                }
            }
            catch (Exception ex) {
                DBLogs.insert("Error: " + ex.toString(), "DVIREntryActivity.saveItems", getApplicationContext(),sDBName,iVersionVal);
                Log.d("DVIREntryActivity.saveItems: ", ex.toString());
                oDB.close();
                deleteDVIR();
                bRtnValue = false;
            }
        }

        oDB.close();

        // Return a boolean value of the completion of the save
        return bRtnValue;
    }

    /* Check that we have all of our data to valid */
    private boolean verifyFormEntry(String sSaveType)
    {
        boolean bRtnValue = false;

        try
        {
            bRtnValue = true;
            // Verify that we have values in every box
            if (etTruckNo.getText().length() == 0)
            {
                bRtnValue = false;
                etTruckNo.requestFocus();
            }
            if (etTrailerNo.getText().length() == 0)
            {
                bRtnValue = false;
                etTrailerNo.requestFocus();
            }
            if (etBeginMiles.getText().length() == 0)
            {
                bRtnValue = false;
                etBeginMiles.requestFocus();
            }
            if (etLocation.getText().length() == 0)
            {
                bRtnValue = false;
                etLocation.requestFocus();
            }

            // Check rows are tested only for a full save and only once the header fields are all
            // filled. Every empty header field calls requestFocus, so focus ends on the last empty
            // one in this order.
            if ((bRtnValue == true) && sSaveType.toUpperCase().equals("FULL"))
            {
                // Define the check items section on the screen as the table layout
                TableLayout tlCheckListItems = (TableLayout)findViewById(R.id.tlCheckItems);
                for(int i=0; i<tlCheckListItems.getChildCount(); i++){
                    // Define a view of the row
                    View v = tlCheckListItems.getChildAt(i);
                    TableRow trValues = (TableRow)v;
                    // Get the current value of the spinner
                    Spinner spCheckResponse = (Spinner)trValues.getChildAt(1);
                    // This text must match the entry inserted at index 0 of sSpinnerFieldList.
                    if (spCheckResponse.getSelectedItem().toString().equals("Not Checked"))
                    {
                        bRtnValue = false;
                    }
                }
            }
        }
        catch (Exception ex)
        {
            bRtnValue = false;
        }

        return bRtnValue;
    }

    /* Add this record to the sync queue */
    private void queueForSync() {

        // Get the current time stamp to insure it is populated
        DateConvertClass oDateConvertClass = new DateConvertClass();
        oDateConvertClass.oContext = getApplicationContext();
        String sCurrentDateTime = oDateConvertClass.GMTTimestamp();

        // Fill the static SyncTasks record
        SyncTasks.oContext = getApplicationContext();
        // The queue entry references the DVIR by its ID and starts as not queued and not
        // completed, with empty times.
        SyncTasks.sRecType = "DVIRN";
        SyncTasks.sRecID = sUniqueDVIRID;
        SyncTasks.sDateTime = sCurrentDateTime;
        SyncTasks.sQueued = "0";
        SyncTasks.sDateTimeQueued = "";
        SyncTasks.sCompleted = "0";
        SyncTasks.sDateTimeCompleted = "";

        SyncTasks.write();

    }

    /* Build a modal dialogue to display messages */
    private void errorDialogue(String sTitle, String sMessage) {
        // Define the title/header of the modal
        TextView title = new TextView(this);
        // You Can Customise your Title here
        title.setText(sTitle);
        title.setBackgroundColor(Color.RED);
        title.setPadding(10, 10, 10, 10);
        title.setGravity(Gravity.CENTER);
        title.setTextColor(Color.WHITE);
        title.setTextSize(20);

        // Create the dialogue
        new AlertDialog.Builder(this)
                // Use the custom title we defined above
                .setCustomTitle(title)
                // Define the content of the message
                .setMessage(sMessage)
                // Define a button to easily close the modal
                .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // Dismiss / Hide the modal
                        dialog.dismiss();
                    }
                })
                // Show the modal
                .show();
    }

    /* Delete the current set of records all records with this unique identifier */
    private void deleteDVIR()
    {
        try {
            TISDBHelper oDB = new TISDBHelper(getApplicationContext(), sDBName, null, iVersionVal);
            try {
                oDB.createDataBase();
            } catch (IOException e) {
                // This Error escapes the catch (Exception) below, while any other failure during
                // the delete is ignored and leaves the old records in place.
                throw new Error("Unable to create database");
            }
            oDB.openDataBase();

            // Delete all records with this unique identifier

            String sWhereClause = "DVIRNo='" + sUniqueDVIRID + "' ";
            oDB.deleteRecordInDB("DVIREntered", sWhereClause);
            oDB.deleteRecordInDB("DVIRFieldValues", sWhereClause);
            oDB.close();
        }
        catch (Exception ex)
        {

        }
    }

    /* Check for a partially completed DVIR */
    private boolean checkForPartialDVIR()
    {
        Boolean bRtnValue = false;
        Context oContext = getApplicationContext();
        // Pull the DVIRs that were partially saved from the database
        TISDBHelper oDB;
        oDB = new TISDBHelper(oContext, sDBName, null, iVersionVal);
        try {
            oDB.createDataBase();
        } catch (IOException e) {
            throw new Error("Unable to create database");
        }

        // Build a SQL query statement to pull all records that are partially saved
        String sSQL = "select DVIRNo from DVIREntered where CompletedDVIR = 'Part'";

        //  Open the database
        oDB.openDataBase();
        // Query the database
        ArrayList<String> sDVIRRecordsList = oDB.getList(sSQL, null);
        // Close the database
        oDB.close();

        // Only the first partial record returned is loaded. Setting sUniqueDVIRID here must happen
        // before build_partial_form, which queries by it.
        if (!sDVIRRecordsList.isEmpty())
        {
            // There is a partial saved DVIR with this ID
            sUniqueDVIRID = sDVIRRecordsList.get(0);
            bRtnValue=true;
        }

        return bRtnValue;
    }

    private void saveState(Bundle outState) {

        outState.putString("truckno", etTruckNo.getText().toString());
        outState.putString("trailerno", etTrailerNo.getText().toString());
        outState.putString("beginmiles", etBeginMiles.getText().toString());
        outState.putString("location", etLocation.getText().toString());
        outState.putString("remarks", etRemarks.getText().toString());
        outState.putString("dvirno", sUniqueDVIRID);

        TableLayout tlCheckListItems = (TableLayout)findViewById(R.id.tlCheckItems);
        for(int i=0; i<tlCheckListItems.getChildCount(); i++){
            // Define a view of the row
            TableRow trValues = (TableRow)tlCheckListItems.getChildAt(i);
            Spinner spCheckResponse = (Spinner)trValues.getChildAt(1);
            String sCheckResponse = spCheckResponse.getSelectedItem().toString();
            TextView tvCheckItem = (TextView)trValues.getChildAt(0);
            String sCheckItem = tvCheckItem.getText().toString();
            outState.putString(String.valueOf(i) + "-item",sCheckItem);
            outState.putString(String.valueOf(i) + "-response",sCheckResponse);
        }

    }

    private void restoreState(Bundle inState) {
        etTruckNo.setText(inState.getString("truckno"));
        inState.remove("truckno");
        etTrailerNo.setText(inState.getString("trailerno"));
        inState.remove("trailerno");
        etBeginMiles.setText(inState.getString("beginmiles"));
        inState.remove("beginmiles");
        etLocation.setText(inState.getString("location"));
        inState.remove("location");
        etRemarks.setText(inState.getString("remarks"));
        inState.remove("remarks");
        // The static number and field ids are gone after a process restart
        sUniqueDVIRID = inState.getString("dvirno", "");

        svCheckItems.setScrollbarFadingEnabled(false);

        // Build a SQL statement to pull the check values for the spinner
        TISDBHelper oDB = new TISDBHelper(getApplicationContext(),sDBName,null,iVersionVal);
        try {
            oDB.createDataBase();
        }
        catch (IOException ioe) {
            DBLogs.insert("Error: " + ioe.toString(), "DVIREntryActivity.build_form", getApplicationContext(),sDBName,iVersionVal);
            throw new Error("Unable to create database");
        }
        // Open the database
        oDB.openDataBase();
        String sSQLSpinner = "select Name from DVIRCodes";
        // Query the database
        sSpinnerFieldList = oDB.getList(sSQLSpinner, null);
        if (fieldsArrayList == null) {
            fieldsArrayList = oDB.selectRecordsFromDBList("select _id, Title from DVIRFields", null);
        }
        oDB.close();
        sSpinnerFieldList.add(0,"Not Checked");

        // Define the check items section on the screen as the table layout
        final TableLayout tlCheckListItems = (TableLayout)findViewById(R.id.tlCheckItems);
        // The bundle holds an "-item" and a "-response" key for each row, next to the framework's
        // own keys, so the rows are read until the next "-item" key is missing.
        for (int i = 0; inState.containsKey(String.valueOf(i) + "-item"); i++)
        {
            TableRow trCheckItem = new TableRow(getApplicationContext());
            View v = LayoutInflater.from(this).inflate(R.layout.dvir_check_table_row, trCheckItem, false);

            // Add the label in the column
            TextView tvItem = (TextView)v.findViewById(R.id.tvCheckItem);
            String sCheckItem = inState.getString(String.valueOf(i) + "-item");
            tvItem.setText(sCheckItem);

            // Add the spinner with options in the second column
            Spinner spItem = (Spinner)v.findViewById(R.id.spCheckItem);
            // Setup the adapter
            ArrayAdapter<String> spinnerArrayAdapter = new ArrayAdapter<String>(this, R.layout.dvir_spinner_item, sSpinnerFieldList); //selected item will look like a spinner set from XML
            spinnerArrayAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            spItem.setAdapter(spinnerArrayAdapter);
            String sCheckResponse = inState.getString(String.valueOf(i) + "-response");
            spItem.setSelection(sSpinnerFieldList.indexOf(sCheckResponse));

            // Add the row to the table
            tlCheckListItems.addView(v);
        }

    }

}
