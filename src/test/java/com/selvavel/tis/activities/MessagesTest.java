/*
 * Robolectric tests of the message screens and their round trip with the stub server. login drives
 * the login screen and pulls the user list. Reading, deleting or sending a message changes the
 * local Messages table and queues a SyncTasks row with RecType, RecID and Completed 0. runQueued
 * then pushes the queued rows to the server and sets Completed to 1. Other test classes reuse
 * login, runQueued and q, and the tests check local tables, the server's message list and what the
 * next pull brings back.
 */
package com.selvavel.tis.activities;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.selvavel.tis.R;
import com.selvavel.tis.StubServerRule;
import com.selvavel.tis.TISDBHelper;
import com.selvavel.tis.objects.MsgUser;
import com.selvavel.tis.syncClasses.SyncIntentService;
import com.selvavel.tis.syncClasses.SyncMessages;
import com.selvavel.tis.syncClasses.SyncUsers;
import com.selvavel.tis.syncClasses.dataSyncService;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MessagesTest {
    @Rule public StubServerRule oStub = new StubServerRule();
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void readDeleteAndReplyReachTheServerAndCheckPullsNewOnes() throws Exception {
        login();
        ActivityController<UserMessages> oCtl = Robolectric.buildActivity(UserMessages.class, new Intent(app, UserMessages.class)).setup();
        UserMessages a = oCtl.get();
        // Lets the posted list load finish before the rows are read.
        shadowOf(Looper.getMainLooper()).idle();
        ListView lv = a.findViewById(R.id.lvCurrentMessages);
        // Each entry is sender, status and the first two words of the text, as built by shown.
        assertEquals("[Olivia Grant Read Your jobs, Maria Lopez New Left a, Olivia Grant New J1001 pickup]", shown(lv).toString());

        // Opening an unread message and pressing OK marks it Read locally, as the table check
        // below shows.
        shadowOf(lv).performItemClick(2);
        Dialog d = ShadowDialog.getLatestDialog();
        assertEquals("J1001 pickup moved to Pier 400 Gate 3.", ((TextView) d.findViewById(R.id.tvMessage)).getText().toString());
        d.findViewById(R.id.btnOK).performClick();
        shadowOf(lv).performItemClick(1);
        ShadowDialog.getLatestDialog().findViewById(R.id.btnDelete).performClick();
        assertEquals("[Olivia Grant Read Your jobs, Olivia Grant Read J1001 pickup]", shown(lv).toString());
        // Both changes are local so far: message 2 became Read and message 5 is marked Delete
        // rather than removed from the table.
        assertEquals("[[1, Read], [2, Read], [5, Delete]]", q("select MsgID, MsgStatus from Messages order by MsgID").toString());
        // One CU task is queued for each change, and neither has been sent yet.
        assertEquals("[[CU, 2, 0], [CU, 3, 0]]", q("select RecType, RecID, Completed from SyncTasks order by _id").toString());

        runQueued();
        // The server holds five messages. Only the two changed ones differ from what was pulled.
        assertEquals("[Read, Read, New, New, Delete]", oStub.oServer.messages.stream().map(m -> m.get("status")).collect(Collectors.toList()).toString());
        assertEquals("[[1], [1]]", q("select Completed from SyncTasks order by _id").toString());

        shadowOf(lv).performItemClick(0);
        ShadowDialog.getLatestDialog().findViewById(R.id.btnReply).performClick();
        Intent i = shadowOf(app).getNextStartedActivity();
        assertEquals("dispatch Olivia Grant", i.getStringExtra("InFromUserName") + " " + i.getStringExtra("InFromUserFullName"));
        // The quoted reply starts with blank lines, then five asterisks, the sender's name and a
        // date, then the original text.
        assertTrue(i.getStringExtra("InMessageText").matches("(?s)\n \n \n  \\*\\*\\*\\*\\*Olivia Grant \\d{4}-.* \\*\\*\\*\\*\\* \n \n Your jobs for the week.*"));
        ActivityController<CreateCommActivity> oComm = Robolectric.buildActivity(CreateCommActivity.class, i).setup();
        CreateCommActivity c = oComm.get();
        EditText et = c.findViewById(R.id.etMessage);
        assertEquals(i.getStringExtra("InMessageText"), et.getText().toString());
        assertEquals("[Olivia Grant]", users(c.findViewById(R.id.spUsers)).toString());
        // The reply is typed in front of the quoted text.
        et.setText("Thanks, got it." + et.getText());
        oComm.pause().resume();  // back from Help or About
        shadowOf(c).clickMenuItem(R.id.action_send);
        assertTrue(c.isFinishing());
        // A composed message has no MsgID until the server assigns one, and it is queued as CN.
        assertEquals("[[dispatch, CN]]", q("select ToUserName, RecType from Messages, SyncTasks where MsgID is null and RecID = Messages._id").toString());
        runQueued();
        // Index 5 is the sixth server message, the one just sent.
        Map<String, String> m = oStub.oServer.messages.get(5);
        assertEquals("driver1 Dale Harper dispatch Olivia Grant", m.get("from_user_name") + " " + m.get("from_user_full_name") + " " + m.get("to_user_name") + " " + m.get("to_user_full_name"));
        // Line breaks from the quote are gone, leaving runs of spaces. For example, "\n \n \n
        // *****" arrives as spaces followed by "*****".
        assertTrue(m.get("message"), m.get("message").matches("Thanks, got it\\. +\\*{5}Olivia Grant .* \\*{5} +Your jobs for the week.*"));

        // The message is copied so the server's original entry is not changed. It becomes a new
        // unread message with id 7.
        Map<String, String> n = new LinkedHashMap<String, String>(oStub.oServer.messages.get(1));
        n.put("id", "7");
        n.put("message", "Bring the seal log.");
        n.put("status", "New");
        oStub.oServer.messages.add(n);
        shadowOf(a).clickMenuItem(R.id.action_check_comms);
        assertEquals("Request for communications sent to server.", ShadowToast.getTextOfLatestToast());
        // Check comms pulls at once, without waiting for the timer.
        assertEquals("[[7, New, Bring the seal log.]]", q("select MsgID, MsgStatus, Message from Messages where MsgID > 5").toString());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(20));
        // After the refresh the list shows the two kept messages plus message 7.
        assertEquals(3, lv.getAdapter().getCount());

        // the left screen no longer refreshes, so it pulls nothing more
        oCtl.pause().stop().destroy();
        // A further copy with id 8 checks that the destroyed screen pulls nothing more.
        n = new LinkedHashMap<String, String>(n);
        n.put("id", "8");
        oStub.oServer.messages.add(n);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(20));
        assertEquals(0, q("select * from Messages where MsgID = 8").size());
    }

    @Test
    public void newMessageGoesToTheChosenUserAndReachesTheirNextPull() throws Exception {
        login();
        UserMessages a = Robolectric.buildActivity(UserMessages.class, new Intent(app, UserMessages.class)).setup().get();
        shadowOf(a).clickMenuItem(R.id.action_create_comm);
        ActivityController<CreateCommActivity> oComm = Robolectric.buildActivity(CreateCommActivity.class, shadowOf(app).getNextStartedActivity()).setup();
        CreateCommActivity c = oComm.get();
        Spinner sp = c.findViewById(R.id.spUsers);
        // The spinner lists the users pulled at login. Position 1 is the second of them.
        assertEquals("[Olivia Grant, Maria Lopez, Device Installer]", users(sp).toString());
        sp.setSelection(1);
        // Idling lets the spinner's selection callback run before the screen is paused.
        shadowOf(Looper.getMainLooper()).idle();
        oComm.pause().resume();  // back from Help or About
        shadowOf(Looper.getMainLooper()).idle();
        ((EditText) c.findViewById(R.id.etMessage)).setText("Chassis picked up,\nthanks.");
        shadowOf(c).clickMenuItem(R.id.action_send);
        assertTrue(c.isFinishing());
        // The line break in the typed text is removed, not replaced by a space. "Chassis picked
        // up,\nthanks." is stored as "Chassis picked up,thanks.".
        assertEquals("[[driver1, Dale Harper, driver2, Maria Lopez, Chassis picked up,thanks., New, CN]]",
                q("select FromUserName, FromUserFullName, ToUserName, ToUserFullName, Message, MsgStatus, RecType from Messages, SyncTasks "
                        + "where MsgID is null and RecID = Messages._id").toString());

        runQueued();
        assertEquals("[[1]]", q("select Completed from SyncTasks").toString());
        // Pulling as the recipient shows the sent message arriving with server id 6, next to their
        // earlier message 4.
        SyncMessages.oContext = app;
        SyncMessages.sUserName = "driver2";
        SyncMessages.getMessages();
        assertEquals("[[4, dispatch, Olivia Grant, Maria Lopez, J2001 was reassigned to you, please accept or decline.], "
                        + "[6, driver1, Dale Harper, Maria Lopez, Chassis picked up,thanks.]]",
                q("select MsgID, FromUserName, FromUserFullName, ToUserFullName, Message from Messages where ToUserName = 'driver2' and MsgID is not null order by MsgID").toString());
    }

    /**
     * Logs in through the real screen with the fixture credentials and then pulls users directly.
     * The started activities are then cleared, so a test reads only the intents it caused itself.
     */
    static void login() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Activity a = Robolectric.buildActivity(TISActivity.class).setup().get();
        ((EditText) a.findViewById(R.id.userName)).setText("driver1");
        ((EditText) a.findViewById(R.id.password)).setText("truck111");
        a.findViewById(R.id.btnLogin).performClick();
        SyncUsers.oContext = app;
        SyncUsers.sUserName = "driver1";
        SyncUsers.getUsers();
        shadowOf(app).clearNextStartedActivities();
    }

    static void runQueued() {
        Application app = RuntimeEnvironment.getApplication();
        // Creating dataSyncService and idling the main looper starts one service intent per
        // pending task.
        ServiceController<dataSyncService> oSvc = Robolectric.buildService(dataSyncService.class).create();
        shadowOf(Looper.getMainLooper()).idle();
        Intent i;
        // Each started intent is handled synchronously by a new SyncIntentService. The loop asks
        // the queue again after each one, so intents started during handling are run too.
        while ((i = shadowOf(app).getNextStartedService()) != null) {
            Robolectric.buildIntentService(SyncIntentService.class, i).create().handleIntent();
        }
        oSvc.destroy();
    }

    /**
     * Cuts the message after its second word, for example "J1001 pickup moved to…" becomes "J1001
     * pickup". A message with fewer than two spaces makes substring throw.
     */
    private static List<String> shown(ListView lv) {
        List<String> out = new ArrayList<String>();
        for (int i = 0; i < lv.getAdapter().getCount(); i++) {
            android.view.View v = lv.getAdapter().getView(i, null, lv);
            String sMsg = ((TextView) v.findViewById(R.id.tvMSG)).getText().toString();
            out.add(((TextView) v.findViewById(R.id.tvFrom)).getText() + " " + ((TextView) v.findViewById(R.id.tvStatus)).getText() + " "
                    + sMsg.substring(0, sMsg.indexOf(' ', sMsg.indexOf(' ') + 1)));
        }
        return out;
    }

    /**
     * Spinner items are MsgUser objects, and only their full names are listed.
     */
    private static List<String> users(Spinner sp) {
        List<String> out = new ArrayList<String>();
        for (int i = 0; i < sp.getAdapter().getCount(); i++) out.add(((MsgUser) sp.getAdapter().getItem(i)).UserFullName);
        return out;
    }

    /**
     * Unlike MainScreenTest.query, this calls openDataBase before the select and passes no
     * arguments. The helper is closed in finally.
     */
    static ArrayList<ArrayList<String>> q(String sSQL) {
        TISDBHelper oDB = new TISDBHelper(RuntimeEnvironment.getApplication(), "TIS.db", null, 1);
        oDB.openDataBase();
        try {
            return oDB.selectRecordsFromDBList(sSQL, null);
        } finally {
            oDB.close();
        }
    }
}
