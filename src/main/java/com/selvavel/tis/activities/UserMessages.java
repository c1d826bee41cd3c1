/*
 * Shows the logged-in user's messages from the local Messages table as a list that reloads on
 * every resume and every 20 seconds through a Runnable on the main thread. Each reload queries the
 * table, asks SyncMessages to fetch from the server, and rebuilds the list adapter. Tapping a row
 * opens a dialog whose buttons mark the message Read or Delete, or open CreateCommActivity
 * prefilled with a quoted copy of it. A status change also records a CU task through SyncTasks'
 * static fields, then reloads the list. The menu opens message creation, a manual server check,
 * and the help and about screens.
 */
package com.selvavel.tis.activities;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.DatabaseUtils;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.selvavel.tis.DateConvertClass;
import com.selvavel.tis.MessageListTextViewListAdapter;
import com.selvavel.tis.R;
import com.selvavel.tis.TISDBHelper;
import com.selvavel.tis.objects.Messages;
import com.selvavel.tis.syncClasses.SyncMessages;
import com.selvavel.tis.syncClasses.SyncTasks;

import java.io.IOException;
import java.util.ArrayList;

public class UserMessages extends AppCompatActivity {

    /**
     * Set from shared preferences in onCreate, falling back to "No Value" when no UserID is
     * stored; it is handed to SyncMessages as the user name on every reload and on every manual
     * check.
     */
    private String sUserID = "";
    private final static String sDBName = "TIS.db";

    /**
     * Rows of the last query run here, each a list of column strings in that query's select order.
     * getMessagesFromDB, msgReply and getID each replace it, and the list's click handler reads
     * whatever it holds at click time.
     */
    private static ArrayList<ArrayList<String>> messageArray;

    private Handler oHandler = new Handler();
    /**
     * Reschedules itself after each refresh. Once posted in onCreate, the list reloads every 20000
     * ms on the main thread until onDestroy removes it.
     */
    private Runnable timedTask = new Runnable() {
        @Override
        public void run() {
            updateUI();
            // update again in 20 sec
            oHandler.postDelayed(timedTask, 20000);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_user_messages);

        // Both values fall back to "No Value" when the key is absent; only the company name is
        // shown in the header.
        SharedPreferences sharedPreferences = getSharedPreferences("TISSharedPrefs", MODE_PRIVATE);
        final String sLoggedInUserCompany = sharedPreferences.getString("LoggedInUserCompany", "No Value");
        sUserID = sharedPreferences.getString("UserID", "No Value");

        TextView otvUserName = (TextView) findViewById(R.id.tvUserName);
        otvUserName.setText(sLoggedInUserCompany);

        // Starts the refresh loop. The Runnable re-posts itself, so one post is enough, and each
        // extra post would run a second loop alongside it.
        oHandler.post(timedTask);

    }

    @Override
    public void onResume() {
        super.onResume();  // Always call the superclass method first
        // Reloads at once on every return to the screen, independently of the 20 s timer.
        updateUI();
    }

    @Override
    protected void onDestroy() {
        // stop the 20 s refresh with the screen, so a finished screen is not kept and refreshed
        oHandler.removeCallbacks(timedTask);
        super.onDestroy();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_user_messages, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here. The action bar will
        // automatically handle clicks on the Home/Up button, so long
        // as you specify a parent activity in AndroidManifest.xml.
        int id = item.getItemId();

        //noinspection SimplifiableIfStatement
        if (id == R.id.action_create_comm) {
            createMsg();
        } else if (id == R.id.action_check_comms) {
            checkForMessagesFromServer();
        } else if (id == R.id.action_icon_meanings) {
            Intent i = new Intent(getApplicationContext(), HelpActivity.class);
            i.putExtra("ScreenID", "IconMeanings");
            startActivity(i);
        } else if (id == R.id.action_help) {
            Intent i = new Intent(getApplicationContext(), HelpActivity.class);
            i.putExtra("ScreenID", "UserMessages");
            startActivity(i);
        } else if (id == R.id.action_about) {
            Intent i = new Intent(getApplicationContext(), AboutActivity.class);
            startActivity(i);
        } else {
            // Ids not handled here go to the superclass; every handled branch falls through to
            // return true.
            return super.onOptionsItemSelected(item);
        }

        return true;
    }

    /**
     * Loads every message whose status is not Delete and whose MsgID is not empty, ordered by
     * MsgDate, and binds the rows to the ListView. Each call also asks the server for messages, so
     * every 20 s tick and every status change makes that request; failures there are only logged.
     */
    private void getMessagesFromDB() {
        TISDBHelper oDB = new TISDBHelper(getApplicationContext(), sDBName, null, 1);

        try {
            oDB.createDataBase();
        } catch (IOException e) {
            // Database creation failure becomes an Error that nothing here catches, so the refresh
            // stops.
            throw new Error("Unable to create database");
        }

        oDB.openDataBase();

        String sSQL = "Select FromUserFullName, MsgStatus, MsgDate, Message, MsgID ";
        sSQL += "from Messages ";
        sSQL += " where MsgStatus <> 'Delete' ";
        sSQL += " and MsgID <> '' ";
        sSQL += " order by MsgDate ";

        Log.d("sSQL",sSQL);

        messageArray = oDB.selectRecordsFromDBList(sSQL, null);

        try { oDB.close(); } catch (Throwable throwable) { throwable.printStackTrace(); }

        final ListView messages = (ListView) findViewById(R.id.lvCurrentMessages);

        ArrayList<Messages> allMessages = new ArrayList<Messages>();

        Integer iSize = messageArray.size();

        Log.d("iSize", iSize.toString());

        // messageArray was filled before this call, so whatever the fetch stores can only appear
        // on a later reload.
        try {
            SyncMessages.sUserName = sUserID;
            SyncMessages.oContext = getApplicationContext();
            SyncMessages.getMessages();
        } catch (Exception ex) {
            Log.e("SyncMessages Error:", ex.toString());
        }

        DateConvertClass oDateConvertClass = new DateConvertClass();
        oDateConvertClass.oContext = getApplicationContext();
        if (iSize > 0) {
            // Columns follow the select order: 0 sender name, 1 status, 2 date, 3 text, 4 MsgID.
            // Only the date is converted from GMT to local time for display.
            for (ArrayList<String> sValue : messageArray ) {
                Messages msgObj = new Messages();
                msgObj.sFromUserFullName = sValue.get(0);
                msgObj.sMsgStatus = sValue.get(1);
                msgObj.sMessage = sValue.get(3);
                msgObj.sMsgDate = oDateConvertClass.GMTToLocal(sValue.get(2));
                msgObj.sMsgID = sValue.get(4);
                allMessages.add(msgObj);
            };

            MessageListTextViewListAdapter adapter = new MessageListTextViewListAdapter(this, R.layout.messages_row, allMessages);

            messages.setAdapter(adapter);
            // Finds the row by walking messageArray up to the clicked position, so list positions
            // must match the array's order. Example: tapping the third row, position 2, stops on
            // the third entry.
            messages.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, final View view, int position, long id) {
                    try {
                        Integer iCounter = 0;

                        for (ArrayList<String> sValue : messageArray ) {

                            if (position == iCounter) {
                                Log.d("SelectedMsgTitle", sValue.get(2));
                                Log.d("SelectedMessage", sValue.get(3));
                                Log.d("SelectedMessageID", sValue.get(4));
                                // The dialog title is the date column as stored in GMT, not the
                                // local time shown in the list.
                                selectMessage(sValue.get(2),sValue.get(3),sValue.get(4));
                            }

                            iCounter +=1;
                        };
                    } catch (Exception ex) {
                        Log.d("Error:", ex.toString());
                    }
                }
            });

        } else {
            Log.d("getMessges", "No Messages");
            // With no rows, a single plain "No Messages" text row is shown in place of the message
            // adapter.
            String[] openTicketsArray = {"No Messages"};
            ListAdapter adapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, openTicketsArray);
            messages.setAdapter(adapter);
        }
    }

    /**
     * Opens a full-height, cancellable dialog with the message. Each button dismisses it before
     * acting, and cancelling with back leaves the message unchanged.
     */
    private void selectMessage(final String sTitle, final String sMessage, final String sMessageID) {
        final Dialog dialog = new Dialog(UserMessages.this, R.style.FullHeightDialog);

        dialog.setContentView(R.layout.dialog_message_with_delete);
        dialog.setCancelable(true);

        TextView tvPrompt = (TextView) dialog.findViewById(R.id.tvDialogHeader);
        tvPrompt.setText(sTitle);

        TextView tvMessage= (TextView) dialog.findViewById(R.id.tvMessage);
        tvMessage.setText(sMessage);

        dialog.show();

        // The buttons are looked up in the dialog's own layout, set by setContentView above.
        Button btnOK = (Button) dialog.findViewById(R.id.btnOK);
        btnOK.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                markMessageRead(sMessageID);
            }
        });

        Button btnDelete = (Button) dialog.findViewById(R.id.btnDelete);
        btnDelete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                markMessageDelete(sMessageID);
            }
        });

        Button btnReply = (Button) dialog.findViewById(R.id.btnReply);
        btnReply.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                msgReply(sMessageID);
            }
        });

        ListView lvMsgList = (ListView) dialog.findViewById(R.id.lvCurrentMessages);

        lvMsgList.invalidate ();
    }

    /**
     * Sets MsgStatus to Read for this MsgID, records a CU sync task for the row, then reloads the
     * list. Any exception is logged and the remaining steps are skipped.
     */
    private void markMessageRead(String sMessageID) {
        try {
            TISDBHelper oDB = new TISDBHelper(getApplicationContext(), sDBName, null, 1);

            oDB.createDataBase();
            oDB.openDataBase();

            ContentValues oValues = new ContentValues();

            oValues.put("MsgStatus", "Read");

            // sqlEscapeString wraps the id in quotes and doubles inner quotes, e.g. ab'c becomes
            // 'ab''c', so the value stays one literal in the WHERE clause.
            oDB.updateRecordsInDB("Messages", "MsgID = " + DatabaseUtils.sqlEscapeString(sMessageID), oValues);

            oDB.close();

            // update queue table
            DateConvertClass oDateConvertClass = new DateConvertClass();
            oDateConvertClass.oContext = getApplicationContext();
            String sCurrentDateTime = oDateConvertClass.GMTTimestamp();


            SyncTasks.oContext = getApplicationContext();

            // Every field is set before write() because the values live in static fields shared
            // with every other caller of SyncTasks.
            SyncTasks.sRecType = "CU";
            // getID returns the _id of the stored row, or "" when no row matches. The task
            // carries no status; the new status lives only in the Messages table.
            SyncTasks.sRecID = getID(sMessageID); // Messages ID
            SyncTasks.sDateTime = sCurrentDateTime;  // Create date and time, GMT
            SyncTasks.sQueued = "0";  // not yet queued
            SyncTasks.sDateTimeQueued = "";  // empty means not queued
            SyncTasks.sCompleted = "0"; // not yet completed
            SyncTasks.sDateTimeCompleted = ""; // empty means not completed

            SyncTasks.write();

            // end update queue

            getMessagesFromDB();
        } catch (Exception ex) {
            Log.d("Error:", ex.toString());
        }
    }

    /**
     * Same steps as markMessageRead with status Delete; the reload then drops the row, since the
     * list query excludes Delete.
     */
    private void markMessageDelete(String sMessageID) {
        try {
            TISDBHelper oDB = new TISDBHelper(getApplicationContext(), sDBName, null, 1);

            oDB.createDataBase();
            oDB.openDataBase();

            ContentValues oValues = new ContentValues();

            oValues.put("MsgStatus", "Delete");

            oDB.updateRecordsInDB("Messages", "MsgID = " + DatabaseUtils.sqlEscapeString(sMessageID), oValues);

            oDB.close();

            // update queue table
            DateConvertClass oDateConvertClass = new DateConvertClass();
            oDateConvertClass.oContext = getApplicationContext();
            String sCurrentDateTime = oDateConvertClass.GMTTimestamp();


            SyncTasks.oContext = getApplicationContext();

            SyncTasks.sRecType = "CU";
            // The row is only flagged, not removed, so getID still finds it here.
            SyncTasks.sRecID = getID(sMessageID); // Messages ID
            SyncTasks.sDateTime = sCurrentDateTime;  // Create date and time, GMT
            SyncTasks.sQueued = "0";  // not yet queued
            SyncTasks.sDateTimeQueued = "";  // empty means not queued
            SyncTasks.sCompleted = "0"; // not yet completed
            SyncTasks.sDateTimeCompleted = ""; // empty means not completed

            SyncTasks.write();

            // end update queue

            getMessagesFromDB();
        } catch (Exception ex) {
            Log.d("Error:", ex.toString());
        }
    }

    /**
     * Opens the compose screen with a quoted copy of the message and the sender's user name and
     * full name. The SQL concatenation puts blank lines and a ***** header holding sender and
     * stored date before the original text.
     */
    private void msgReply(String sMessageID) {
        TISDBHelper oDB = new TISDBHelper(getApplicationContext(), sDBName, null, 1);

        try {
            oDB.createDataBase();
        } catch (IOException e) {
            throw new Error("Unable to create database");
        }

        oDB.openDataBase();

        String sSQL = "Select '\n \n \n  *****'|| FromUserFullName || ' ' || MsgDate || ' ***** \n \n ' ||Message, fromusername, FromUserFullName ";
        sSQL += "from Messages ";
        sSQL += " where MsgID = " + DatabaseUtils.sqlEscapeString(sMessageID);

        Log.d("sSQL",sSQL);

        messageArray = oDB.selectRecordsFromDBList(sSQL, null);

        try { oDB.close(); } catch (Throwable throwable) { throwable.printStackTrace(); }

        String sMsgText = "";
        String sFromUserName = "";
        String sFromUserFullName = "";

        // If no row matches, empty strings are passed and the compose screen opens blank, as from
        // the menu; with several matches the last row wins.
        if (messageArray.size() > 0) {
            for (ArrayList<String> sValue : messageArray ) {
                sMsgText = sValue.get(0);
                sFromUserName = sValue.get(1);
                sFromUserFullName = sValue.get(2);
            }
        }

        createMsg(sMsgText, sFromUserName, sFromUserFullName );
    }

    private void deleteMessage(String sTitle, String sMessageID) {
        AlertDialog.Builder dialog = new AlertDialog.Builder(UserMessages.this);
    }

    /**
     * The toast is shown before the request, so it appears even if the fetch throws; such errors
     * are only logged.
     */
    private void checkForMessagesFromServer() {
        Context context = getApplicationContext();
        CharSequence sText = "Request for communications sent to server.";
        int duration = Toast.LENGTH_LONG;

        Toast toast = Toast.makeText(context, sText, duration);
        toast.show();

        try {
            SyncMessages.sUserName = sUserID;
            SyncMessages.oContext = getApplicationContext();
            SyncMessages.getMessages();

        } catch (Exception ex) {
            Log.e("SyncMessages Error:", ex.toString());
        }
    }

    /**
     * Passes reply context to CreateCommActivity. The no-argument overload below sends the same
     * three extras as empty strings, so the receiver gets all three keys either way.
     */
    private void createMsg(String sMsgText, String sFromUserName, String sFromUserFullName) {
        Intent intent = new Intent(getApplicationContext(), CreateCommActivity.class);
        intent.putExtra("InMessageText", sMsgText);
        intent.putExtra("InFromUserName", sFromUserName);
        intent.putExtra("InFromUserFullName", sFromUserFullName);
        startActivity(intent);
    }

    private void createMsg() {
        Intent intent = new Intent(getApplicationContext(), CreateCommActivity.class);
        intent.putExtra("InMessageText", "");
        intent.putExtra("InFromUserName", "");
        intent.putExtra("InFromUserFullName", "");
        startActivity(intent);
    }

    /**
     * Looks up the row by MsgID and returns its _id, which CommunicationsClass.read looks the
     * row up by, or "" when no row matches. It also overwrites messageArray.
     */
    private String getID(String sMsgID) {

        // Stays "" when no row matches; with several matching rows the last one's _id is returned.
        String sRtnVal = "";

        TISDBHelper oDB = new TISDBHelper(getApplicationContext(), sDBName, null, 1);

        try {
            oDB.createDataBase();
        } catch (IOException e) {
            throw new Error("Unable to create database");
        }

        oDB.openDataBase();

        String sSQL = "Select FromUserFullName, MsgStatus, MsgDate, Message, _id ";
        sSQL += "from Messages ";
        sSQL += " where MsgID = " + DatabaseUtils.sqlEscapeString(sMsgID);

        Log.d("sSQL",sSQL);

        messageArray = oDB.selectRecordsFromDBList(sSQL, null);

        try { oDB.close(); } catch (Throwable throwable) { throwable.printStackTrace(); }

        for (ArrayList<String> sValue : messageArray ) {
            // Index 4 is _id in this query, whereas in the list query index 4 is MsgID.
            sRtnVal = sValue.get(4);
        };

        return sRtnVal;
    }

    // call this method to update the UI back-end
    private void updateUI() {
        // Runs from the timer and from onResume, both on the main thread, so the query and adapter
        // rebuild happen there.
        getMessagesFromDB();
    }
}
