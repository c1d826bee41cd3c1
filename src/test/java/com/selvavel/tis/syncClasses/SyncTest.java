/*
 * Exercises the sync path under Robolectric. Rows are written to SyncTasks through its static
 * fields, dataSyncService hands them out as SyncIntentService intents, and SyncIntentService sends
 * them to the server held by oStub. runStarted and send call onHandleIntent directly on the test
 * thread, so each send is complete when they return, and q reopens TIS.db for every query. login
 * runs before each test and sets both the UserID preference and the CurrentUserID parameter. Other
 * tests cover log upload, cleanup of old rows and files, and the column order of
 * TISDBHelper.getList.
 */
package com.selvavel.tis.syncClasses;

import android.app.Application;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;

import com.selvavel.tis.DBLogs;
import com.selvavel.tis.DBParameters;
import com.selvavel.tis.R;
import com.selvavel.tis.StubServerRule;
import com.selvavel.tis.TISDBHelper;
import com.selvavel.tis.activities.MainActivity;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.io.FileOutputStream;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SyncTest {
    @Rule public StubServerRule oStub = new StubServerRule();
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Signature files go in the app-private directory named by the externalDir string, and the
     * tests write them there before the sig tasks run.
     */
    private final File sigDir = app.getDir(app.getString(R.string.externalDir), Context.MODE_PRIVATE);

    @Before
    public void login() {
        app.getSharedPreferences("TISSharedPrefs", Context.MODE_PRIVATE).edit().putString("UserID", "driver1")
                .putString("LoggedInUserCompany", "Bayside Drayage Co").commit();
        // Deleting first keeps a single CurrentUserID row.
        new DBParameters().deleteParameter("CurrentUserID", app, "TIS.db", 1);
        new DBParameters().insertParameter("CurrentUserID", "driver1", app, "TIS.db", 1);
    }

    @Test
    public void dataSyncServiceSendsQueuedTasksAndTimedSyncs() throws Exception {
        byte[] aSig = file(sigDir, "sig_PU_J1001.png");
        DBLogs.insert("driver note", "SyncTest", app, "TIS.db", 1);
        // The last argument is Queued: 0 means waiting to be handed out, and a task written with 1
        // is skipped by dataSyncService, as the next test shows.
        String t1 = task("JOBSTATUP", "{\"userID\":\"driver1\",\"jobID\":\"101\",\"jobStatus\":\"3\"}", "0");
        String t2 = task("ORDERPU", "{\"jobID\":\"J1001\",\"userID\":\"driver1\",\"PUDelStatus\":\"Entered Gate\"}", "0");
        String t3 = task("SIGPU", "sig_PU_J1001.png", "0");

        Robolectric.buildActivity(MainActivity.class).setup();
        // Building MainActivity is expected to start dataSyncService; the service is then built
        // from that same started intent.
        Intent oSvc = shadowOf(app).getNextStartedService();
        assertEquals(dataSyncService.class.getName(), oSvc.getComponent().getClassName());
        ServiceController<dataSyncService> oCtl = Robolectric.buildService(dataSyncService.class, oSvc).create().startCommand(0, 1);
        // idle runs only what is due now, so the queued tasks go out without the timed syncs,
        // which need the five-minute advance below.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Arrays.asList("JOBSTATUP " + t1, "ORDERPU " + t2, "SIGPU " + t3), runStarted());

        Map<String, String> oChange = oStub.oServer.jobStatusChanges.get(0);
        assertEquals("101 3 driver1", oChange.get("jobID") + " " + oChange.get("jobStatus") + " " + oChange.get("userID"));
        // ORDERPU sends Entered Gate, and the SIGPU upload is expected to add a Picked up status
        // for J1001, the job named in the file.
        assertEquals("[{jobID=J1001, userID=driver1, PUDelStatus=Entered Gate}, {jobID=J1001, userID=driver1, PUDelStatus=Picked up}]",
                oStub.oServer.puDelStatusChanges.toString());
        assertArrayEquals(aSig, oStub.oServer.uploadedFiles.get("sig_PU_J1001.png"));
        assertEquals("[[1, 1], [1, 1], [1, 1]]", q("select Queued, Completed from SyncTasks order by _id").toString());

        // Five minutes of looper time bring the timed MESSAGE, JOBS and LOGS syncs, which carry no
        // ID.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(5));
        assertEquals(Arrays.asList("MESSAGE null", "JOBS null", "LOGS null"), runStarted());
        assertEquals("[[1], [2], [5]]", q("select MsgID from Messages order by MsgID").toString());
        assertEquals("[[101, 3], [102, 4], [103, 5], [104, 6], [105, 6]]", q("select job_id, job_status_id from jobs order by job_id").toString());
        assertTrue(oStub.oServer.logs.toString().contains("DriverID=driver1, TimeDate="));
        assertTrue(oStub.oServer.logs.toString().contains("Class=SyncTest, Message=driver note"));

        oCtl.destroy();
        // Once the service is destroyed, eleven more minutes pass without any service being
        // started, so neither the task rounds nor the timed syncs continue.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(11));
        assertEquals(0, runStarted().size());
    }

    @Test
    public void tasksGoOutOldestFirstAndFailedSendsAreQueuedAgain() {
        String bad = task("JOBSTATUP", "{\"userID\":\"driver1\",\"jobID\":\"999\",\"jobStatus\":\"3\"}", "0");
        task("JOBSTATUP", "{\"userID\":\"driver1\",\"jobID\":\"101\",\"jobStatus\":\"3\"}", "1");
        String badPU = task("ORDERPU", "{\"jobID\":\"J9999\",\"userID\":\"driver1\",\"PUDelStatus\":\"Entered Gate\"}", "0");
        String good = task("ORDERPU", "{\"jobID\":\"J1002\",\"userID\":\"driver1\",\"PUDelStatus\":\"Entered Gate\"}", "0");

        Robolectric.buildService(dataSyncService.class, new Intent(app, dataSyncService.class)).create().startCommand(0, 1);
        shadowOf(Looper.getMainLooper()).idle();
        // Tasks are expected in _id order, oldest first, and the task written with Queued 1 is not
        // handed out.
        assertEquals(Arrays.asList("JOBSTATUP " + bad, "ORDERPU " + badPU, "ORDERPU " + good), runStarted());
        // The third column is 1 when DateTimeQueued is empty. Both failed sends end with Queued 0
        // and no queue time, so a later round picks them up again. Only the good ORDERPU has
        // Queued 1, Completed 1 and a queue time.
        assertEquals("[[0, 0, 1], [1, 0, 1], [0, 0, 1], [1, 1, 0]]",
                q("select Queued, Completed, DateTimeQueued = '' from SyncTasks order by _id").toString());
        assertEquals(0, oStub.oServer.jobStatusChanges.size());
        assertEquals(1, oStub.oServer.puDelStatusChanges.size());

        // Thirty seconds later the next round resends only the two failed tasks, still oldest
        // first.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
        assertEquals(Arrays.asList("JOBSTATUP " + bad, "ORDERPU " + badPU), runStarted());
    }

    @Test
    public void recTypeMatchesInAnyCaseAndUnknownTypesAreLogged() throws Exception {
        // The user photo is read from a tis folder on external storage, not from the signature
        // directory.
        byte[] aPhoto = file(new File(Environment.getExternalStorageDirectory(), "tis"), "driver1.jpg");
        byte[] aSig = file(sigDir, "sig_DEL_J1002.png");
        // Lower-case RecTypes must still be dispatched; Queued is 1 because send runs these tasks
        // without dataSyncService.
        String tPhoto = task("uphoto", "driver1.jpg", "1");
        String tSig = task("sigdel", "sig_DEL_J1002.png", "1");
        String tBad = task("BOGUS", "x", "1");
        send("uphoto", tPhoto, "driver1.jpg");
        send("sigdel", tSig, "sig_DEL_J1002.png");
        send("BOGUS", tBad, "x");

        assertArrayEquals(aPhoto, oStub.oServer.uploadedFiles.get("driver1.jpg"));
        assertArrayEquals(aSig, oStub.oServer.uploadedFiles.get("sig_DEL_J1002.png"));
        // The delivery signature adds a Delivered status for J1002, the job named in the file.
        assertEquals("[{jobID=J1002, userID=driver1, PUDelStatus=Delivered}]", oStub.oServer.puDelStatusChanges.toString());
        assertEquals("[[1], [1], [0]]", q("select Completed from SyncTasks order by _id").toString());
        // An unknown RecType leaves its task incomplete and writes one log row under this class
        // name.
        assertEquals("[[Default case statement]]", q("select Message from Logs where Class = 'SyncIntentService.onHandleIntent.default'").toString());
    }

    @Test
    public void fileTasksAreDoneOnlyWhenUploadAndStatusSucceed() throws Exception {
        // No file is written for J1003, so its upload has nothing to send.
        String tMissing = task("SIGPU", "sig_PU_J1003.png", "1");
        file(sigDir, "sig_PU_J9999.png");
        String tUnknownJob = task("SIGPU", "sig_PU_J9999.png", "1");
        send("SIGPU", tMissing, "sig_PU_J1003.png");
        // The J9999 file does upload, but no status is recorded for it, so neither task is marked
        // completed.
        send("SIGPU", tUnknownJob, "sig_PU_J9999.png");

        assertEquals("[sig_PU_J9999.png]", oStub.oServer.uploadedFiles.keySet().toString());
        assertEquals(0, oStub.oServer.puDelStatusChanges.size());
        assertEquals("[[0], [0]]", q("select Completed from SyncTasks order by _id").toString());
        assertEquals(1, q("select _id from Logs where Class = 'SyncFiles.uploadFile' and Message like '%sig_PU_J1003.png%'").size());
    }

    @Test
    public void uploadLogsClearsRowsOnlyOnSuccessAndServerDownIsNotOnline() {
        DBLogs.insert("first", "A.one", app, "TIS.db", 1);
        DBLogs.insert("second", "B.two", app, "TIS.db", 1);
        // LOGS takes no ID or RecID; all rows in Logs are sent in one call.
        send("LOGS", null, null);
        assertEquals(2, oStub.oServer.logs.size());
        Map<String, String> oRow = oStub.oServer.logs.get(1);
        assertEquals("driver1 B.two second", oRow.get("DriverID") + " " + oRow.get("Class") + " " + oRow.get("Message"));
        // 19 is the length of a yyyy-MM-dd HH:mm:ss timestamp.
        assertEquals(19, oRow.get("TimeDate").length());
        assertEquals(0, q("select * from Logs").size());

        DBLogs.insert("third", "C.three", app, "TIS.db", 1);
        // REST_BASE_URL is pointed at a base URL where a refused connection is expected.
        new DBParameters().updateParameter("REST_BASE_URL", "http://127.0.0.1:1/", app, "TIS.db", 1);
        assertFalse(TISCommon.uploadLogs(app));
        assertEquals("[[third], [Error: inslogsWS.php java.net.ConnectException: Connection refused]]",
                q("select Message from Logs order by _id").toString().replaceAll(" \\(.*?\\)", ""));
        assertEquals(2, oStub.oServer.logs.size());
        // isOnline reports false when the server cannot be reached.
        assertFalse(TISCommon.isOnline(app));
    }

    @Test
    public void cleanupRemovesOldTasksDVIRsAndJobs() throws Exception {
        task("CN", "1", "1");
        // The second CN task is changed by SyncTasks.update with an old timestamp; after
        // cleanSyncTable only RecID 1 is expected to remain.
        SyncTasks.update("1", "2024-05-01 10:05:00", task("CN", "2", "1"));
        TISDBHelper oDB = new TISDBHelper(app, "TIS.db", null, 1);
        oDB.openDataBase();
        // Two DVIRs, eight and six days old in GMT, each get one field value; cleanup is expected
        // to drop the older one from both tables.
        for (String[] a : new String[][] {{"D-OLD", "8"}, {"D-NEW", "6"}}) {
            ContentValues v = new ContentValues();
            v.put("DVIRNo", a[0]);
            v.put("DVIRDateTime", gmtDaysAgo(Integer.parseInt(a[1])));
            oDB.insertRecordsInDB("DVIREntered", null, v);
            v = new ContentValues();
            v.put("DVIRNo", a[0]);
            v.put("FieldID", 1);
            v.put("Value", "OK");
            oDB.insertRecordsInDB("DVIRFieldValues", null, v);
        }
        oDB.close();
        SyncJobs.oContext = app;
        SyncJobs.sUserName = "driver1";
        // getJobs is expected to fill the jobs table and to write po_J1005.htm, among other files,
        // into the jobs directory.
        SyncJobs.getJobs();
        ContentValues v = new ContentValues();
        v.put("date_time", gmtDaysAgo(10));
        oDB.openDataBase();
        oDB.updateRecordsInDB("jobs", "job_id = '102'", v);
        oDB.close();
        // With JOBS_Keep_Days at 3 and job 102 dated ten days back, jobs 101 to 104 are still
        // expected to remain, and only 105 and its po_J1005.htm to go.
        new DBParameters().updateParameter("JOBS_Keep_Days", "3", app, "TIS.db", 1);
        File fJobs = app.getDir("jobs", Context.MODE_PRIVATE);
        assertTrue(new File(fJobs, "po_J1005.htm").exists());

        TISCommon.cleanSyncTable(app);
        TISCommon.cleanDVIRTable(app);
        TISCommon.cleanJobsTable(app);
        assertEquals("[[1]]", q("select RecID from SyncTasks").toString());
        assertEquals("[[D-NEW]]", q("select DVIRNo from DVIREntered").toString());
        assertEquals("[[D-NEW]]", q("select DVIRNo from DVIRFieldValues").toString());
        assertEquals("[[101], [102], [103], [104]]", q("select job_id from jobs order by job_id").toString());
        assertFalse(new File(fJobs, "po_J1005.htm").exists());
        assertTrue(new File(fJobs, "po_J1004.htm").exists());
    }

    @Test
    public void getListGivesEachRowLastColumnFirstAsSyncTasksReadExpects() {
        DBLogs.insert("m1", "c1", app, "TIS.db", 1);
        DBLogs.insert("m2", "c2", app, "TIS.db", 1);
        TISDBHelper oDB = new TISDBHelper(app, "TIS.db", null, 1);
        oDB.openDataBase();
        // getList returns one flat list with each row's columns reversed: the row selected as 1,
        // c1, m1 comes out as m1, c1, 1.
        assertEquals("[m1, c1, 1, m2, c2, 2]", oDB.getList("select _id, Class, Message from Logs order by _id", null).toString());
        oDB.close();

        String sID = task("UP", "driver1", "0");
        // The static fields are cleared, so read must fill them itself.
        SyncTasks.sRecType = SyncTasks.sRecID = SyncTasks.sDateTime = SyncTasks.sCompleted = null;
        SyncTasks.read(sID);
        // sDateTimeCompleted prints empty, as task wrote it.
        assertEquals(sID + " UP driver1 2024-05-01 10:00:00 0 ",
                SyncTasks.sID + " " + SyncTasks.sRecType + " " + SyncTasks.sRecID + " " + SyncTasks.sDateTime + " " + SyncTasks.sCompleted + " " + SyncTasks.sDateTimeCompleted);
    }

    /**
     * Formats now minus iDays whole days in GMT; 86400000 is the number of milliseconds in a day,
     * and the L keeps the product a long, so 8 days is 691200000 ms.
     */
    private static String gmtDaysAgo(int iDays) {
        SimpleDateFormat oFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        oFormat.setTimeZone(TimeZone.getTimeZone("GMT"));
        return oFormat.format(new Date(new Date().getTime() - iDays * 86400000L));
    }

    private void send(String sType, String sID, String sRecID) {
        // Builds the intent by hand with RecType, ID and RecID and runs it at once, without
        // dataSyncService.
        Intent i = new Intent(app, SyncIntentService.class).putExtra("RecType", sType).putExtra("ID", sID).putExtra("RecID", sRecID);
        handle(i);
    }

    private byte[] file(File oDir, String sName) throws Exception {
        oDir.mkdirs();
        // The content is "image " followed by the name, in UTF-8; it is returned so tests can
        // compare it with the uploaded bytes.
        byte[] aData = ("image " + sName).getBytes("UTF-8");
        FileOutputStream oOut = new FileOutputStream(new File(oDir, sName));
        oOut.write(aData);
        oOut.close();
        return aData;
    }

    private String task(String sType, String sRecID, String sQueued) {
        // Sets every static field that SyncTasks.write is given, so no value from an earlier task
        // leaks into this row. All tasks share one fixed queued-at time, with empty queue and
        // completion times and Completed 0. Returns the new row's id as a string.
        SyncTasks.oContext = app;
        SyncTasks.sRecType = sType;
        SyncTasks.sRecID = sRecID;
        SyncTasks.sDateTime = "2024-05-01 10:00:00";
        SyncTasks.sQueued = sQueued;
        SyncTasks.sDateTimeQueued = "";
        SyncTasks.sCompleted = "0";
        SyncTasks.sDateTimeCompleted = "";
        return String.valueOf(SyncTasks.write());
    }

    private List<String> runStarted() {
        List<String> oSent = new ArrayList<String>();
        Intent i;
        while ((i = shadowOf(app).getNextStartedService()) != null) {
            // Only SyncIntentService intents are run and reported; intents for any other service
            // are dropped.
            if (!i.getComponent().getClassName().equals(SyncIntentService.class.getName())) continue;
            // Each entry is the RecType followed by the ID, which is the SyncTasks _id from task,
            // or null for timed syncs.
            oSent.add(i.getStringExtra("RecType") + " " + i.getStringExtra("ID"));
            handle(i);
        }
        return oSent;
    }

    private void handle(Intent i) {
        // onHandleIntent runs on the test thread, so the send is finished before this returns.
        Robolectric.buildIntentService(SyncIntentService.class, i).create().get().onHandleIntent(i);
    }

    private List<ArrayList<String>> q(String sSQL) {
        TISDBHelper oDB = new TISDBHelper(app, "TIS.db", null, 1);
        oDB.openDataBase();
        try {
            // The finally block closes the helper even if the query throws.
            return oDB.selectRecordsFromDBList(sSQL, null);
        } finally {
            oDB.close();
        }
    }
}
