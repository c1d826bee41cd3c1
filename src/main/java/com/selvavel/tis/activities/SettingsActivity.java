/*
 * Shows a settings screen with two spinners, one picking a date display pattern and one switching
 * debug mode, and saves each choice as its position index string through DBParameters. onCreate
 * reads the logged-in company and user ID from shared preferences, attaches selection listeners,
 * then fills both spinners and restores their saved positions. Every selection writes its position
 * straight back, and turning debug on also writes device details through DBLogs. Read and write
 * errors are swallowed, so a missing or non-numeric stored value leaves a spinner on its first
 * item.
 */
package com.selvavel.tis.activities;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Spinner;
import android.widget.TextView;

import com.selvavel.tis.DBLogs;
import com.selvavel.tis.DBParameters;
import com.selvavel.tis.R;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class SettingsActivity extends AppCompatActivity
{

    /**
     * Database name and version passed to every DBParameters and DBLogs call; StartupActivity uses
     * the same values, so both screens share one parameter store.
     */
    private static final String sDBName = "TIS.db";
    static int iVersionVal = 1;
    private static String sUserID = "";
    /**
     * The stored "DateFormat" value is an index into this array, so reordering or inserting
     * patterns changes what existing stored values mean; index 1, for example, selects the 12-hour
     * pattern with an AM/PM marker.
     */
    private String[] DateFormats = new String[]{"MM/dd/yyyy HH:mm", "MM/dd/yyyy hh:mm aa", "dd/MM/yyyy HH:mm", "dd/MM/yyyy hh:mm aa"};
    Spinner spDateFormat = null;
    Spinner spDebug = null;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);

        // Both values fall back to "No Value" when no one has stored them yet.
        SharedPreferences prefs = this.getSharedPreferences("TISSharedPrefs", MODE_PRIVATE);
        String sLoggedInUserCompany = prefs.getString("LoggedInUserCompany", "No Value");
        sUserID = prefs.getString("UserID", "No Value");

        TextView otvUserName = (TextView) findViewById(R.id.tvUserName);
        otvUserName.setText(sLoggedInUserCompany);

        spDateFormat = (Spinner) findViewById(R.id.spSettingDate);
        // Registered before the spinner is filled, so the spinner's initial selection callback
        // also reaches updateDateFormat and writes the current position back.
        spDateFormat.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
        {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id)
            {
                updateDateFormat(position);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent)
            {

            }
        });

        spDebug = (Spinner) findViewById(R.id.spDebug);
        spDebug.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
        {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id)
            {
                updateDebug(position);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent)
            {

            }
        });

        // Runs after both listeners are attached, so a restored selection is what the first
        // callback reports and saves.
        populateDateFormatSpinner();

        populateDebugSpinner();

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        return true;
    }

    /**
     * The settings item is consumed without action, icon meanings opens HelpActivity with ScreenID
     * "IconMeanings", and any other item goes to the base class.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        int id = item.getItemId();
        boolean retVal = true;

        switch (id)
        {
            case R.id.action_settings:
                retVal = true;
                break;
            case R.id.action_icon_meanings:
                Intent i = new Intent(getApplicationContext(), HelpActivity.class);
                i.putExtra("ScreenID", "IconMeanings");
                startActivity(i);
                break;
            default:
                retVal = super.onOptionsItemSelected(item);
                break;
        }

        return retVal;
    }

    /**
     * Formats the current time with each pattern so the user chooses by example; at 14:05 in an
     * English locale the first pattern ends "14:05" and the second "02:05 PM".
     */
    private void populateDateFormatSpinner()
    {
        Date dDateNow = new Date();
        String strDate = "";
        List<String> arraySpinner = new ArrayList<String>();
        SimpleDateFormat sdfLocal;
        for (int i = 0; i < DateFormats.length; i++)
        {
            // Uses the device's default locale, which sets the AM/PM text.
            sdfLocal = new SimpleDateFormat(DateFormats[i]);
            strDate = sdfLocal.format(dDateNow);
            arraySpinner.add(strDate);
        }

        ArrayAdapter<String> adapter = new ArrayAdapter<String>(getApplicationContext(), R.layout.setting_date_view, arraySpinner);
        adapter.setDropDownViewResource(R.layout.setting_date_spinner);
        spDateFormat.setAdapter(adapter);

        try
        {
            DBParameters oDBParameters = new DBParameters();
            String sDateFormat = oDBParameters.readParameter("DateFormat", getApplicationContext(), sDBName, iVersionVal);
            // Throws NumberFormatException if the stored value is not numeric; the empty catch
            // below then leaves position 0 selected.
            int iDateFormat = Integer.parseInt(sDateFormat);

            spDateFormat.setSelection(iDateFormat);
        } catch (Exception oError)
        {
        }
    }

    /**
     * Position 0 is "No" and 1 is "Yes", so "DebugMode" is stored as "0" or "1".
     */
    private void populateDebugSpinner()
    {
        List<String> arraySpinner = new ArrayList<String>();
        arraySpinner.add("No");
        arraySpinner.add("Yes");

        ArrayAdapter<String> adapter = new ArrayAdapter<String>(getApplicationContext(), R.layout.setting_date_view, arraySpinner);
        adapter.setDropDownViewResource(R.layout.setting_date_spinner);
        spDebug.setAdapter(adapter);

        try
        {
            DBParameters oDBParameters = new DBParameters();
            String sDebugFormat = oDBParameters.readParameter("DebugMode", getApplicationContext(), sDBName, iVersionVal);
            int iDebugFormat = Integer.parseInt(sDebugFormat);

            spDebug.setSelection(iDebugFormat);
        } catch (Exception oError)
        {
        }
    }

    private void updateDateFormat(int iformatIndex)
    {
        DBParameters oDBParameters = new DBParameters();
        try {
            oDBParameters.updateParameter("DateFormat", String.valueOf(iformatIndex), getApplicationContext(), sDBName, iVersionVal);
        } catch (Exception e) {}
    }

    /**
     * Saves the debug position, and when it is 1 also writes four device-description rows to the
     * log table.
     */
    private void updateDebug(int idebugIndex)
    {
        DBParameters oDBParameters = new DBParameters();
        try
        {
            oDBParameters.updateParameter("DebugMode", String.valueOf(idebugIndex), getApplicationContext(), sDBName, iVersionVal);
            // Each time "Yes" is selected, including the initial callback when debug is already
            // on, four more rows are added.
            if (idebugIndex == 1)
            {
                DBLogs.insert("Device Manufacturer: " + android.os.Build.MANUFACTURER, "SettingsActivity", getApplicationContext(), sDBName, iVersionVal);
                DBLogs.insert("Device Model: " + android.os.Build.MODEL, "SettingsActivity", getApplicationContext(), sDBName, iVersionVal);
                DBLogs.insert("Device Serial #: " + android.os.Build.SERIAL, "SettingsActivity", getApplicationContext(), sDBName, iVersionVal);
                DBLogs.insert("Device OS Version #: " + Build.VERSION.RELEASE, "SettingsActivity", getApplicationContext(), sDBName, iVersionVal);
            }
        } catch (Exception e){}
    }
}
