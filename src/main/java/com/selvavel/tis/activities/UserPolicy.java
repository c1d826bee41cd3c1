/*
 * Shows the usage policy from a bundled HTML asset and records the user's answer. Accept sets
 * AcceptedUsagePolicy to "1" on the user's EmployeeMaster row, closes this screen and opens
 * StartupActivity followed by the icon-meanings help page, which is started last. Decline writes
 * nothing and returns to TISActivity. The user id comes from the launching intent, not from shared
 * preferences.
 */
package com.selvavel.tis.activities;

import android.content.ContentValues;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.DatabaseUtils;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.TextView;

import com.selvavel.tis.R;
import com.selvavel.tis.TISDBHelper;

import java.io.IOException;

public class UserPolicy extends AppCompatActivity {

    private final static String sDBName = "TIS.db";
    /**
     * Set in onCreate from the launching intent. That intent must carry extras, since getExtras()
     * returns null when there are none and onCreate would then fail.
     */
    private static String sUserID;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_user_policy);

        Bundle extras = getIntent().getExtras();
        sUserID = extras.getString("UserID");

        SharedPreferences sharedPreferences = getSharedPreferences("TISSharedPrefs", MODE_PRIVATE);
        final String sLoggedInUserCompany = sharedPreferences.getString("LoggedInUserCompany", "No Value");

        TextView otvUserName = (TextView) findViewById(R.id.tvUserName);
        otvUserName.setText(sLoggedInUserCompany);

        WebView otvWVPolicy = (WebView) findViewById(R.id.wvPolicy);
        otvWVPolicy.loadUrl("file:///android_asset/TISEULA.htm");

        Button btnAccept = (Button) findViewById(R.id.btnAccept);
        btnAccept.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                updateAcceptanceOfPolicy();
                // finish() only marks this activity to close; both startActivity calls still run,
                // and the help screen, started second, opens above StartupActivity.
                finish();
                Intent i = new Intent(getApplicationContext(), StartupActivity.class);
                startActivity(i);

                Intent i1 = new Intent(getApplicationContext(), HelpActivity.class);
                i1.putExtra("ScreenID", "IconMeanings");
                startActivity(i1);
            }
        });

        Button btnDecline = (Button) findViewById(R.id.btnDecline);
        btnDecline.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Nothing is stored on decline; this screen closes and TISActivity opens.
                finish();
                Intent i = new Intent(getApplicationContext(), TISActivity.class);
                startActivity(i);
            }
        });
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_user_policy, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here. The action bar will
        // automatically handle clicks on the Home/Up button, so long
        // as you specify a parent activity in AndroidManifest.xml.
        int id = item.getItemId();

        //noinspection SimplifiableIfStatement
        if (id == R.id.action_settings) {
            // Settings is consumed with no action.
            return true;
        } else if (id == R.id.action_logout) {
            // Logout has the same effect as Decline.
            finish();
            Intent i = new Intent(getApplicationContext(), TISActivity.class);
            startActivity(i);
        } else if (id == R.id.action_help) {
            Intent i = new Intent(getApplicationContext(), HelpActivity.class);
            i.putExtra("ScreenID", "UserPolicy");
            startActivity(i);
        } else if (id == R.id.action_about) {
            Intent i = new Intent(getApplicationContext(), AboutActivity.class);
            startActivity(i);
        } else {
            return super.onOptionsItemSelected(item);
        }

        return true;
    }

    /**
     * Updates the EmployeeMaster row whose UserID equals the escaped id. Update errors are caught
     * and ignored, so Accept moves on to the next screens even if the flag was not stored.
     */
    private void updateAcceptanceOfPolicy() {
        ContentValues oValues = new ContentValues();

        oValues.put("AcceptedUsagePolicy", "1");

        TISDBHelper oDB = new TISDBHelper(getApplicationContext(), sDBName, null, 1);

        try {
            oDB.createDataBase();
        } catch (IOException e) {
            throw new Error("Unable to create database");
        }

        oDB.openDataBase();

        try {
            oDB.updateRecordsInDB("EmployeeMaster", "UserID = " + DatabaseUtils.sqlEscapeString(sUserID), oValues);
            oDB.close();
        } catch (Exception e) {
            // do nothing
        } finally {
            oDB.close();
        }
    }
}
