package com.selvavel.tis.activities;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;

import com.selvavel.tis.R;
import com.selvavel.tis.TISDBHelper;

import java.io.IOException;
import java.util.ArrayList;

public class HelpActivity extends Activity {

    private static final String sDBName = "TIS.db";
    private static final int iVersionVal = 1;
    private static ArrayList<ArrayList<String>> helpArray;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_help);

        String sScreenID = getIntent().getExtras().getString("ScreenID");

        // instantiate the web view
        WebView wvHelpText = (WebView) findViewById(R.id.wvHelpText);

        // The path to the files should start with "file:///android_asset/"
        // followed by the help file name stored in the database
        wvHelpText.loadUrl("file:///android_asset/" + getHelpFileName(sScreenID));

        Button btnOK = (Button) findViewById(R.id.btnOK);

        btnOK.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_help, menu);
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
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    private String getHelpFileName(String sScreenID) {

        String sRtnVal = "";

        // Create the TISDBHelper object
        TISDBHelper oDB = new TISDBHelper(getApplicationContext(), sDBName, null, iVersionVal);

        // Create the database if it doesn't already exist
        try {
            oDB.createDataBase();
        } catch (IOException ioe) {
            throw new Error("Unable to create database");
        }

        // Open the database
        oDB.openDataBase();

        String sSQL = "";

        sSQL = "Select HelpFileName ";
        sSQL += "from ScreenHelpFiles ";
        sSQL += "where ScreenID = ?";

        Log.d("sSQL", sSQL);

        String[] ParmValues = {sScreenID};

        helpArray = oDB.selectRecordsFromDBList(sSQL, ParmValues);

        // Close the database connection
        try {
            oDB.close();
        } catch (Throwable throwable) {
            throwable.printStackTrace();
        }

        Integer iSize;

        iSize = helpArray.size();

        Log.d("iSize", iSize.toString());

        if (iSize > 0) {
            for (ArrayList<String> list : helpArray) {
                sRtnVal = list.get(0);
            }
        }
        return sRtnVal;
    }
}
