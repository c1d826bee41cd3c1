/*
 * Composes a message to another employee, stores it in the local Messages table and queues it for
 * sync. onCreate reads the signed-in user and any reply details from the launching intent.
 * onResume then fills the form once: either preset as a reply to the given sender, or with a
 * spinner of every other employee from EmployeeMaster. The recipient fields are written by the
 * reply setup or the spinner listener and read by sendMessage when the send menu item is picked.
 * After the insert, sendMessage reads the new row's _id back and hands it to the static SyncTasks
 * fields before calling write.
 */
package com.selvavel.tis.activities;

import android.content.ContentValues;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.SpinnerAdapter;
import android.widget.TextView;

import com.selvavel.tis.DBLogs;
import com.selvavel.tis.DateConvertClass;
import com.selvavel.tis.R;
import com.selvavel.tis.TISDBHelper;
import com.selvavel.tis.objects.MsgUser;
import com.selvavel.tis.syncClasses.SyncTasks;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class CreateCommActivity extends AppCompatActivity {

    /**
     * Database file name and schema version passed to every TISDBHelper this screen creates.
     */
    private static final String sDBName = "TIS.db";
    private static final int iVersionVal = 1;

    /**
     * Static row buffer shared by getUserList and the id lookup in sendMessage. Each query
     * replaces it, so it only reflects the latest query.
     */
    private static ArrayList<ArrayList<String>> userArray;

    private String sUserID = "";

    private String sInMessageText = "";
    private String sInFromUserName = "";
    private String sInFromUserFullName = "";

    /**
     * sToUserName holds the recipient's UserID and sToFullUserName the display name. Both stay
     * empty until a reply is preset or the spinner reports a selection.
     */
    private String sToUserName = "";
    private String sToFullUserName = "";
    /**
     * This is an instance field, so a recreated screen starts false again and rebuilds the form
     * from scratch.
     */
    private boolean bFormLoaded = false;

    String sLoggedInUserCompany = "";


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_create_comm);

        SharedPreferences prefs = getSharedPreferences("TISSharedPrefs", MODE_PRIVATE);

        // Expected to hold the sender's full name followed by a dash. The header shows it as is,
        // and sendMessage cuts the name out of it.
        sLoggedInUserCompany = prefs.getString("LoggedInUserCompany", "No Value");
        sUserID = prefs.getString("UserID", "No Value");

        TextView otvUserName = (TextView) findViewById(R.id.tvUserName);
        otvUserName.setText(sLoggedInUserCompany);

        // The launching intent must carry extras, and InMessageText must be present because
        // onResume measures its length. An empty string selects the new-message path; any text
        // selects the reply path.
        sInMessageText = getIntent().getExtras().getString("InMessageText");
        sInFromUserName = getIntent().getExtras().getString("InFromUserName");
        sInFromUserFullName = getIntent().getExtras().getString("InFromUserFullName");
    }

    @Override
    public void onResume(){
        super.onResume();

        // The form is filled once, so coming back from Help or About keeps the typed text and
        // the chosen recipient.
        if (bFormLoaded) {
            return;
        }
        bFormLoaded = true;

        // Reply path: the message box is prefilled and the spinner offers only the original
        // sender. That sender's name and id are copied into the recipient fields directly, because
        // this spinner's listener does nothing.
        if (sInMessageText.length() > 0){
            EditText etMessage = (EditText) findViewById(R.id.etMessage);
            etMessage.setText(sInMessageText);

            //setup the user name spinner control

            Spinner spUsers = (Spinner)findViewById(R.id.spUsers);

            ArrayList<MsgUser> msgUser = new ArrayList<MsgUser>();

            msgUser.add(new MsgUser(sInFromUserFullName,sInFromUserName));

            MsgUserAdapter adapter = new MsgUserAdapter(msgUser);
            spUsers.setAdapter(adapter);

            sToFullUserName = sInFromUserFullName;
            sToUserName = sInFromUserName;

            spUsers.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

                public void onItemSelected(AdapterView<?> parent, View view,
                                           int pos, long id) {
                }

                public void onNothingSelected(AdapterView parent) {

                }

            });

        } else {
            // New-message path: the recipient comes from the spinner listener that getUserList
            // installs.
            getUserList();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_create_comm, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here. The action bar will
        // automatically handle clicks on the Home/Up button, so long
        // as you specify a parent activity in AndroidManifest.xml.
        boolean bReturn = true;

        int id = item.getItemId();

        // Sending writes the row and queues the sync entry on the UI thread before finish, so the
        // screen closes only once that work has run.
        if (id == R.id.action_send) {
            sendMessage();
            finish();
        } else if (id == R.id.action_cancel) {
            finish();
        } else if (id == R.id.action_icon_meanings) {
            Intent i = new Intent(getApplicationContext(), HelpActivity.class);
            i.putExtra("ScreenID", "IconMeanings");
            startActivity(i);
        } else if (id == R.id.action_help) {
            Intent i = new Intent(getApplicationContext(), HelpActivity.class);
            i.putExtra("ScreenID", "CreateCommActivity");
            startActivity(i);
        } else if (id == R.id.action_about) {
            Intent i = new Intent(getApplicationContext(), AboutActivity.class);
            startActivity(i);
        } else {
            bReturn = super.onOptionsItemSelected(item);
        }

        return bReturn;
    }

    /**
     * Loads every employee except the signed-in one into the spinner. Single quotes in the id are
     * doubled so the SQL literal stays closed; for example, a'b becomes a''b.
     */
    private void getUserList(){
        Spinner spUsers = (Spinner)findViewById(R.id.spUsers);

        ArrayList<MsgUser> msgUser = new ArrayList<MsgUser>();

        TISDBHelper oDB = new TISDBHelper(getApplicationContext(), sDBName, null, iVersionVal);

        try {
            oDB.createDataBase();
        } catch (IOException ioe) {
            throw new Error("Unable to create database");
        }

        oDB.openDataBase();

        // Column 0 is "First Last" and column 1 is the UserID, matching the argument order of
        // MsgUser(fullName, userName) below.
        String sSQL = "Select FirstName||' '||LastName, UserID ";
        sSQL += "from EmployeeMaster ";
        sSQL += " where lower(UserID) <> '" + sUserID.replace("'", "''") + "'";

        Log.d("sSQL", sSQL);

        userArray = oDB.selectRecordsFromDBList(sSQL, null);

        //close the database
        try {
            oDB.close();
        } catch (Throwable e) {
            e.printStackTrace();
        }

        // An empty result leaves an empty spinner, no selection is ever reported, and both
        // recipient fields keep their initial empty strings.
        if(userArray.size() > 0) {

            for (ArrayList<String> sValue : userArray) {

                msgUser.add(new MsgUser(sValue.get(0), sValue.get(1)));
            }
        }

        MsgUserAdapter adapter = new MsgUserAdapter(msgUser);
        spUsers.setAdapter(adapter);

        // A spinner reports its initial item as selected once laid out, so the first employee
        // becomes the recipient without a tap. Later picks overwrite both fields.
        spUsers.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

            public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
                MsgUser oMsgUser =(MsgUser)parent.getItemAtPosition(pos);

                sToUserName = oMsgUser.getUserName();  //username is the id
                sToFullUserName = oMsgUser.getUserFullName();

            }

            public void onNothingSelected(AdapterView parent) {

            }

        });

    }

    /**
     * Presents MsgUser items by full name, and each item's id is its position. BaseAdapter's
     * drop-down view defaults to getView, so the closed spinner and its list render the same way.
     */
    private class MsgUserAdapter extends BaseAdapter implements SpinnerAdapter {

        private final List<MsgUser> data;

        public MsgUserAdapter(List<MsgUser> data) {
            this.data = data;
        }

        @Override
        public int getCount() {
            return data.size();
        }

        @Override
        public Object getItem(int position) {
            return data.get(position);
        }

        @Override
        public long getItemId(int i) {
            return i;
        }

        @Override
        public View getView(int position, View recycle, ViewGroup parent) {
            TextView text;
            // Views handed back for reuse were inflated here, so the cast to TextView holds. The
            // colour and text are set on every call because a reused view still shows its previous
            // item.
            if (recycle != null) {
                text = (TextView) recycle;
            } else {
                text = (TextView) getLayoutInflater().inflate(android.R.layout.simple_dropdown_item_1line, parent, false);
            }
            text.setTextColor(Color.BLACK);
            text.setText(data.get(position).UserFullName);
            return text;
        }
    }

    /**
     * Inserts the composed message as a New row, looks up its _id, and writes a sync entry for it.
     */
    private void sendMessage(){

        EditText etMessage = (EditText) findViewById(R.id.etMessage);
        String sMessage = etMessage.getText().toString();

        // The sender name is the company text up to the character before the first dash. For
        // example, in "A B - C" the dash is at index 4, so substring(0, 3) gives "A B". The text
        // needs a dash at index 1 or later for this cut to work.
        int iFirstDashPos = sLoggedInUserCompany.indexOf('-');

        String sFromFullUserName = sLoggedInUserCompany.substring(0, iFirstDashPos - 1);
        //extract substr from beginning to dash - 1

        DateConvertClass oDateConvertClass = new DateConvertClass();
        oDateConvertClass.oContext = getApplicationContext();

        // One GMT timestamp serves as MsgDate, as the lookup key below and as the sync entry time,
        // so all three carry the same value.
        String sCurrentDateTime = oDateConvertClass.GMTTimestamp();

        ContentValues oValues = new ContentValues();
        oValues.put("ToUserFullName", sToFullUserName);
        oValues.put("ToUserName", sToUserName);
        oValues.put("MsgDate", sCurrentDateTime);
        oValues.put("Message", sMessage.replace("\n", "")); //eliminate A/R in the message
        oValues.put("MsgStatus", "New");
        oValues.put("FromUserName", sUserID);
        oValues.put("FromUserFullName", sFromFullUserName);

        TISDBHelper oDB = new TISDBHelper(getApplicationContext(), sDBName,
                null, iVersionVal);

        try {
            oDB.createDataBase();
        } catch (IOException ioe) {
            throw new Error("Unable to create database");
        }

        // Insert failures are logged through DBLogs rather than thrown. The lookup below then
        // still runs and can come back empty.
        try {
            oDB.openDataBase();

            Log.d("insert", "Inserting Messages");
            oDB.insertRecordsInDB("Messages", null, oValues);

        } catch (Exception sqlEx) {
            DBLogs.insert("SQL exception:" + sqlEx.toString(), "CreateCommActivity.sendMessage", getApplicationContext(), sDBName, iVersionVal);
        } finally {
            //close the database
            oDB.close();
        }

        //query for the id of the last insert

        oDB.openDataBase();

        // The new row's _id is found by matching the stored values again. The message text gets
        // the same newline removal as on insert, plus quote doubling, so it compares equal to what
        // was stored.
        String sSQL = "Select _id ";
        sSQL += "from Messages ";
        sSQL += " where MsgDate = '" + sCurrentDateTime + "'";
        sSQL += " and Message = '" + sMessage.replace("\n", "").replace("'", "''") + "' "; //eliminate A/R from Message to find it.
        sSQL += " and MsgStatus = 'New' ";
        sSQL += " and ToUserName = '" + sToUserName.replace("'", "''") + "'";

        Log.d("sSQL", sSQL);

        userArray = oDB.selectRecordsFromDBList(sSQL, null);

        //close the database
        try {
            oDB.close();
        } catch (Throwable e) {
            e.printStackTrace();
        }

        String sID = "";

        // If several rows match, the loop leaves the last one's id. With no match, sID stays empty
        // and the sync entry is written with an empty id.
        if (userArray.size() > 0) {

            for (ArrayList<String> sValue : userArray) {

                sID = sValue.get(0);
            }
        }

        //queue the message for sync
        SyncTasks.oContext = getApplicationContext();
        SyncTasks.sRecType = "CN";
        SyncTasks.sRecID = sID;
        SyncTasks.sDateTime = sCurrentDateTime;
        SyncTasks.sQueued = "0"; //false
        SyncTasks.sDateTimeQueued = "";
        SyncTasks.sCompleted = "0"; //false
        SyncTasks.sDateTimeCompleted = "";
        SyncTasks.write();

    }

}
