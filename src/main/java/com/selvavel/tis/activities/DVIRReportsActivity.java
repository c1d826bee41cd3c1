package com.selvavel.tis.activities;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.selvavel.tis.DVIRReportsTextViewListAdapter;
import com.selvavel.tis.DateConvertClass;
import com.selvavel.tis.R;
import com.selvavel.tis.TISDBHelper;
import com.selvavel.tis.objects.DVIR;

import java.io.IOException;
import java.util.ArrayList;

public class DVIRReportsActivity extends AppCompatActivity {

    private static final int iVersionVal = 1;
    private static final String sDBName = "TIS.db";
    private static String sUserID = "";

    /**
     * Raw result rows of the last load, one list of column strings per report in descending _id
     * order; the click listener reads it by index, so its order must match the adapter's.
     */
    private static ArrayList<ArrayList<String>> reportsArray;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_dvirreports);

        // Set the company name in the header
        SharedPreferences prefs = getSharedPreferences("TISSharedPrefs", MODE_PRIVATE);

        // Shows "No Value" when the company was never saved to preferences.
        String sLoggedInUserCompany = prefs.getString("LoggedInUserCompany", "No Value");

        TextView Header = (TextView) findViewById(R.id.tvDVIRReportHdrUserName);
        Header.setText(sLoggedInUserCompany);

        // Set the Version number
        // Change the copyright label dynamically to display the correct version number
        String sCurrentVersion = prefs.getString("TISVersion", "No Value");

        TextView otvCopyright = (TextView) findViewById(R.id.tvCopyright);

        // The layout text carries the placeholder RELNUM, which is replaced by the stored version,
        // or by "No Value" when none was saved.
        String sVersionText = otvCopyright.getText().toString().replace("RELNUM",sCurrentVersion);
        otvCopyright.setText(sVersionText);

    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_dvirreports, menu);

        return true;
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Loaded on each return, so a report completed meanwhile is shown as it is now
        getReportsFromDB();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here. The action bar will
        // automatically handle clicks on the Home/Up button, so long
        // as you specify a parent activity in AndroidManifest.xml.
        int id = item.getItemId();

        boolean bRtnVal = true;

        // Both help entries open HelpActivity, which uses the ScreenID extra to look up a help
        // file name in the ScreenHelpFiles table.
        if (id == R.id.action_icon_meanings) {
            Intent i = new Intent(getApplicationContext(), HelpActivity.class);
            i.putExtra("ScreenID","IconMeanings");
            startActivity(i);
        } else if (id == R.id.action_help) {
            Intent i = new Intent(getApplicationContext(), HelpActivity.class);
            i.putExtra("ScreenID","DVIRReportsActivity");
            startActivity(i);
        } else if (id == R.id.action_about) {
            Intent i = new Intent(getApplicationContext(), AboutActivity.class);
            startActivity(i);
        } else {
            bRtnVal = super.onOptionsItemSelected(item);
        }

        return bRtnVal;
    }

    private void getReportsFromDB() {

        // Create the TISDBHelper object
        TISDBHelper oDB = new TISDBHelper(getApplicationContext(), sDBName, null, iVersionVal);

        // Create the database if it doesn't already exist
        try {
            oDB.createDataBase();
        } catch (IOException ioe) {
            // Error is unchecked, so a failed create propagates out of onResume instead of showing
            // an empty list.
            throw new Error("Unable to create database");
        }

        // Open the database
        oDB.openDataBase();

        String sSQL = "";
        String sOrderByClause = "";

        sSQL = "select * " +
                "from DVIREntered ";

        // Descending _id puts the most recently inserted report at row 0 and therefore at the top
        // of the list.
        sOrderByClause = "order by _id desc";

        sSQL += sOrderByClause;

        Log.d("sSQL", sSQL);

        reportsArray = oDB.selectRecordsFromDBList(sSQL, null);

        // Close the database connection
        try {
            oDB.close();
        } catch (Throwable throwable) {
            throwable.printStackTrace();
        }

        // Load the ListView
        ListView reports = (ListView) this.findViewById(R.id.lvDVIRItemsList);

        //-------------------------------------------------------------------------
        // Build Report Objects from the databases result set
        //-------------------------------------------------------------------------
        DateConvertClass oDateConvertClass = new DateConvertClass();
        // The context is set before any GMTToLocal call in the loop below.
        oDateConvertClass.oContext = getApplicationContext();

        ArrayList<DVIR> allDVIRReports = new ArrayList<DVIR>();

        if (reportsArray.size() > 0) {
            for (ArrayList<String> sValue : reportsArray) {
                DVIR DVIRObj = new DVIR();

                // Columns are read by position, so this mapping depends on the DVIREntered column
                // order; index 6 is not copied.
                DVIRObj.CompletedDVIR = sValue.get(0);
                DVIRObj.Remarks = sValue.get(1);
                DVIRObj.OutOfStateMileage = sValue.get(2);
                DVIRObj.Location = sValue.get(3);
                DVIRObj.EndMileage = sValue.get(4);
                DVIRObj.BeginMileage = sValue.get(5);
                DVIRObj.DriverNo = sValue.get(7);
                DVIRObj.TruckNo = sValue.get(8);
                DVIRObj.TrailerNo = sValue.get(9);
                // Column 10 is stored in GMT and converted to local time for display only; the raw
                // value stays in reportsArray.
                DVIRObj.DVIRDateTime = oDateConvertClass.GMTToLocal(sValue.get(10));
                DVIRObj.DVIRNo = sValue.get(11);

                allDVIRReports.add(DVIRObj);
            }

            // One DVIR is built per result row in the same order, so adapter position n
            // corresponds to reportsArray index n.
            reports.setAdapter(new DVIRReportsTextViewListAdapter(this, R.layout.dvir_reports_row, allDVIRReports));

            //---------------------------------------------------------
            // Actions to do when an item is clicked
            //---------------------------------------------------------
            reports.setOnItemClickListener(new AdapterView.OnItemClickListener() {

                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                    try {
                        Integer iCounter = 0;
                        // Counts through the rows up to the tapped position; for example a tap on
                        // position 2 acts on the third newest report. Any exception, such as a row
                        // with fewer columns, is only logged.
                        for (ArrayList<String> sValue : reportsArray) {
                            if (position == iCounter) {
                                // A status of PART in any letter case reopens the entry screen;
                                // any other value opens the finished report by its number from
                                // column 11.
                                if (sValue.get(0).toUpperCase().equals("PART")) {
                                    completeReport();
                                } else {
                                    getReport(sValue.get(11));
                                }
                            }
                            iCounter = iCounter + 1;
                        }
                    } catch (Exception e) {
                        Log.d("Error:", e.toString());
                    }
                }
            });
        } else {
            //-----------------------------------------
            // If there are no Reports
            //-----------------------------------------
            Log.d("getReportsFromDB", "No Messages");

            // A one-item placeholder list; no click listener is attached in this branch.
            String openTicketsArray[] = {"No Reports Available"};

            reports.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, openTicketsArray));
        }
    }

    private void getReport(String sReportNumber){
        Intent iCompleteReport = new Intent(getApplicationContext(), DVIRCompleteReportActivity.class);
        // The report number travels as the DVIRNo extra for DVIRCompleteReportActivity.
        iCompleteReport.putExtra("DVIRNo", sReportNumber);
        startActivity(iCompleteReport);
    }

    private void completeReport(){
        // Starts DVIREntryActivity with no extras.
        Intent iCompleteReport = new Intent(getApplicationContext(), DVIREntryActivity.class);
        startActivity(iCompleteReport);
    }
}
