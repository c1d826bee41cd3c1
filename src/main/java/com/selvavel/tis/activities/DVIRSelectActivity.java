package com.selvavel.tis.activities;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TableLayout;
import android.widget.TableRow;

import com.selvavel.tis.DBLogs;
import com.selvavel.tis.R;
import com.selvavel.tis.TISDBHelper;

import java.io.IOException;
import java.util.ArrayList;

public class DVIRSelectActivity extends AppCompatActivity implements View.OnClickListener{

    private static final int iVersionVal = 1;
    private static final String sDBName = "TIS.db";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_dvirselect);

        build_form();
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
        int id = item.getItemId();

        //noinspection SimplifiableIfStatement
        boolean bRtnVal = true;

        if (id == R.id.action_settings) {

        } else if (id == R.id.action_logout) {
            finish();

            Intent i = new Intent(getApplicationContext(), TISActivity.class);
            startActivity(i);
        } else if (id == R.id.action_help) {
            Intent i = new Intent(getApplicationContext(), HelpActivity.class);
            i.putExtra("ScreenID","DVIRSelectActivity");
            startActivity(i);
        } else if (id == R.id.action_about) {
            Intent i = new Intent(getApplicationContext(), AboutActivity.class);
            startActivity(i);
        } else {
            bRtnVal = super.onOptionsItemSelected(item);
        }

        return bRtnVal;
    }

    @Override
    public void onClick(View v) {
        try {

            String sTag = v.getTag().toString();
            Integer iChecklistNumber = Integer.parseInt(sTag);

            Intent checkListIntent = new Intent(this, DVIREntryActivity.class);
            checkListIntent.putExtra("CheckListNumber", iChecklistNumber);
            startActivity(checkListIntent);

        } catch (Exception e) {
        }
    }

    private void build_form() {

        // Create the TISDBHelper object
        TISDBHelper oDB = new TISDBHelper(getApplicationContext(), sDBName, null, iVersionVal);

        // Create the database if it doesn't already exist
        try {
            oDB.createDataBase();
        } catch(IOException ioe) {
            //---------------------------------------------------------------------
            // Log the error if it is a legitimate one
            //---------------------------------------------------------------------
            DBLogs.insert("Error: " + ioe.toString(), "DVIREntryActivity.build_form", getApplicationContext(), sDBName, iVersionVal);

            throw new Error("Unable to create database");
        }

        // Open the database
        oDB.openDataBase();

        String sSQL = "select ImageName from DVIRFormImages where ImageNumber = 1";

        ArrayList<String> sButtonImageList = oDB.getList(sSQL, null);

        // Close the database connection
        oDB.close();

        if(sButtonImageList.size() > 0){

            for(int i=0; i<sButtonImageList.size(); i++){

                TableLayout tlSelectDVIR = (TableLayout)findViewById(R.id.tlSelectDVIR);

                // Iterate through the rows. Add new rows as needed
                TableRow trSelectItems = new TableRow(this);

                View v = LayoutInflater.from(this).inflate(R.layout.dvir_select_table_row, trSelectItems, false);

                String sPictureMinusExtension = "";
                int resID = 0;
                // We don't want the file extension
                sPictureMinusExtension = sButtonImageList.get(i).substring(0,sButtonImageList.get(i).length() - 4);

                // Get the buttons ready for the images
                ImageButton btLeft = (ImageButton) v.findViewById(R.id.btLeftButton);
                btLeft.setTag(String.valueOf(i+1));

                btLeft.setOnClickListener(this);
                resID = getResources().getIdentifier(sPictureMinusExtension, "mipmap", getPackageName());
                btLeft.setImageResource(resID);


                if(sButtonImageList.size()>(i+1)){
                    i++;

                    ImageButton btRight = (ImageButton) v.findViewById(R.id.btRightButton);
                    btRight.setOnClickListener(this);

                    // We don't want the file extension
                    sPictureMinusExtension = sButtonImageList.get(i).substring(0,sButtonImageList.get(i).length() - 4);

                    // Get the buttons ready for the images
                    resID = getResources().getIdentifier(sPictureMinusExtension, "mipmap", getPackageName());
                    btRight.setTag(String.valueOf(i+1));
                    btRight.setImageResource(resID);
                } else{
                    // If there are no more buttons, set the visibility of the item to hidden
                    View fillerButton = (ImageButton) v.findViewById(R.id.btRightButton);

                    fillerButton.setVisibility(View.INVISIBLE);
                }

                tlSelectDVIR.addView(v);
            }
        }
    }
}
