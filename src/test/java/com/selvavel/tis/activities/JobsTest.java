/*
 * Robolectric tests that drive the job detail, map, signature and pickup-order screens against the
 * stub server the rule provides, after loading a driver's jobs with syncFromServer. Each test
 * checks screen text and local rows through query, then looks at the SyncTasks rows the screen
 * queued. It then runs the started SyncIntentService requests by hand to confirm that the stub
 * server received the change. The helpers share the menu field, so openDetail must run before
 * actions is read, and each runSyncRequests call uses up the queue of started services.
 */
package com.selvavel.tis.activities;

import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.selvavel.tis.DateConvertClass;
import com.selvavel.tis.R;
import com.selvavel.tis.StubServerRule;
import com.selvavel.tis.syncClasses.SyncIntentService;
import com.selvavel.tis.syncClasses.dataSyncService;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import static com.selvavel.tis.activities.MainScreenTest.query;
import static com.selvavel.tis.activities.MainScreenTest.rowId;
import static com.selvavel.tis.activities.MainScreenTest.syncFromServer;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class JobsTest {
    /**
     * The stub's oServer records what the app sends (jobs, jobStatusChanges, uploadedFiles,
     * puDelStatusChanges), and the assertions read it back.
     */
    @Rule public StubServerRule oStub = new StubServerRule();
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Set by openDetail; actions reads this same object after each click, so a test's expected
     * action lists follow whatever visibility the activity gives its items.
     */
    private RoboMenu menu;

    /**
     * Passes the local row id that rowId finds for the job number as the JobID extra. setup runs
     * the activity through create, start and resume, and idling the main looper lets posted work
     * finish before any assertion.
     */
    private JobsDetailActivity openDetail(String sJobNum) {
        Intent in = new Intent(app, JobsDetailActivity.class).putExtra("JobID", rowId(sJobNum));
        JobsDetailActivity d = Robolectric.buildActivity(JobsDetailActivity.class, in).setup().get();
        ShadowLooper.idleMainLooper();
        // The options menu is built into a RoboMenu by calling onCreateOptionsMenu directly, so
        // the test can inspect which items are visible.
        menu = new RoboMenu(d);
        d.onCreateOptionsMenu(menu);
        return d;
    }

    /** The status actions the menu shows (the help items are always there). */
    private String actions() {
        List<String> out = new ArrayList<String>();
        for (int i = 0; i < menu.size(); i++) {
            MenuItem item = menu.getItem(i);
            // Drops the help, about and icon-meanings items, so a new job gives "[Accept,
            // Decline]" and a completed one gives "[]".
            if (item.isVisible() && item.getItemId() != R.id.action_help && item.getItemId() != R.id.action_about
                    && item.getItemId() != R.id.action_icon_meanings) out.add(item.getTitle().toString());
        }
        return out.toString();
    }

    /** Runs every SyncIntentService request started so far, as the service would; returns their RecTypes. */
    private List<String> runSyncRequests() throws Exception {
        List<String> types = new ArrayList<String>();
        // onHandleIntent is protected, so reflection with setAccessible lets the test run each
        // request synchronously on the test thread.
        Method handle = SyncIntentService.class.getDeclaredMethod("onHandleIntent", Intent.class);
        handle.setAccessible(true);
        // getNextStartedService removes each intent as it returns it and gives null when none are
        // left. A second call with no new requests therefore returns an empty list.
        for (Intent i; (i = shadowOf(app).getNextStartedService()) != null; ) {
            // Intents for other services are still removed from the queue here, but they are
            // neither recorded nor run.
            if (!i.getComponent().getClassName().equals(SyncIntentService.class.getName())) continue;
            types.add(i.getStringExtra("RecType"));
            // A fresh service instance is built and created for each intent before it handles that
            // intent.
            handle.invoke(Robolectric.buildIntentService(SyncIntentService.class, i).create().get(), i);
        }
        return types;
    }

    /**
     * Presses DialogInterface.BUTTON_POSITIVE or BUTTON_NEGATIVE on the newest alert dialog, then
     * idles the looper so the click's follow-up work completes.
     */
    private static void confirm(int button) {
        ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
        ShadowLooper.idleMainLooper();
    }

    /**
     * Throws ClassCastException if the id names a view that is not a TextView.
     */
    private static String text(android.app.Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    @Test
    public void detailWalksTheStatusFlowStoringAndQueuingEachStep() throws Exception {
        syncFromServer("driver1", false);
        JobsDetailActivity d = openDetail("J1001");
        // The stub's first job is the one shown as J1001; its raw date fields give the expected
        // local times.
        Map<String, String> job = oStub.oServer.jobs.get(0);
        DateConvertClass dates = new DateConvertClass();
        // The converter's oContext is set before GMTToLocal is called.
        dates.oContext = app;
        assertEquals("J1001", text(d, R.id.tvJobID));
        assertEquals("MF-880101 MSKU4417021 Pacific Home Goods Inc", text(d, R.id.tvJobManifest) + " "
                + text(d, R.id.tvJobContainer) + " " + text(d, R.id.tvImporterName));
        assertEquals("2500 Navy Way|Pier 400 Gate 3|San Pedro, CA 90731|Carson, CA 90746", text(d, R.id.tvPUAddr1) + "|"
                + text(d, R.id.tvPUAddr2) + "|" + text(d, R.id.tvPUCSZ) + "|" + text(d, R.id.tvDelCSZ));
        assertEquals(dates.GMTToLocal(job.get("pickup_date_time")), text(d, R.id.tvDataPickupDate));
        assertEquals(dates.GMTToLocal(job.get("delivery_date_time")), text(d, R.id.tvDataDeliveryDate));
        assertEquals("New", text(d, R.id.tvJobStatus));
        assertEquals("[Accept, Decline]", actions());
        // A New job keeps the order button disabled.
        assertFalse(d.findViewById(R.id.btnViewOrder).isEnabled());

        // These are parallel arrays: entry i gives the menu item clicked, the status name and id
        // expected afterwards, and the actions then visible. For example, i = 2 clicks Pause,
        // which gives Paused, id 5 and "[Continue]".
        int[] steps = {R.id.action_accept_job, R.id.action_start, R.id.action_pause_job, R.id.action_continue_job, R.id.action_process};
        String[] names = {"Accepted", "Active", "Paused", "Active", "Completed"};
        String[] ids = {"3", "4", "5", "4", "6"};
        String[] menus = {"[Start]", "[Signature, Complete, Pause]", "[Continue]", "[Signature, Complete, Pause]", "[]"};
        for (int i = 0; i < steps.length; i++) {
            // A geofence entry is written before every step, so the check below can tell which
            // steps empty these preferences.
            app.getSharedPreferences("geofenceInfo", 0).edit().putBoolean("101_pickup", true).commit();
            shadowOf(d).clickMenuItem(steps[i]);
            // Complete asks for confirmation first. Pressing negative leaves the job Active;
            // clicking Complete again and pressing positive then sets Completed.
            if (steps[i] == R.id.action_process) {
                confirm(DialogInterface.BUTTON_NEGATIVE);
                assertEquals("Active", text(d, R.id.tvJobStatus));
                shadowOf(d).clickMenuItem(steps[i]);
                confirm(DialogInterface.BUTTON_POSITIVE);
            }
            assertEquals(names[i], text(d, R.id.tvJobStatus));
            // The local job row for J1001 has job_id '101' and stores both the status id and its
            // name.
            assertEquals(Arrays.asList(ids[i], names[i]), query("select job_status_id, status_name from jobs where job_id = '101'").get(0));
            assertEquals(menus[i], actions());
            // The order button is enabled exactly while the status id is 4, that is, Active after
            // Start or Continue.
            assertEquals(ids[i].equals("4"), d.findViewById(R.id.btnViewOrder).isEnabled());
            // start and continue forget the fences entered before
            assertEquals(steps[i] == R.id.action_start || steps[i] == R.id.action_continue_job,
                    app.getSharedPreferences("geofenceInfo", 0).getAll().isEmpty());
            // RecID of the newest JOBSTATUP task holds the JSON payload; Completed stays "0" until
            // the sync request runs.
            List<String> task = query("select RecID, Completed from SyncTasks where RecType = 'JOBSTATUP' order by _id desc").get(0);
            JSONObject sent = new JSONObject(task.get(0));
            assertEquals("driver1 101 " + ids[i], sent.getString("userID") + " " + sent.getString("jobID") + " " + sent.getString("jobStatus"));
            assertEquals("0", task.get(1));
            // Each step starts exactly one JOBSTATUP request, and running it moves the stub job to
            // the same status id.
            assertEquals(Arrays.asList("JOBSTATUP"), runSyncRequests());
            assertEquals(ids[i], oStub.oServer.jobs.get(0).get("job_status_id"));
        }
        // Five steps give five status changes on the server and five SyncTasks marked Completed
        // '1'.
        assertEquals(5, oStub.oServer.jobStatusChanges.size());
        assertEquals(Arrays.asList(Arrays.asList("5")), query("select count(*) from SyncTasks where Completed = '1'"));
    }

    @Test
    public void declineAsksFirstThenDeletesTheJobAndQueuesIt() throws Exception {
        // Both drivers' jobs are loaded, so J1001 and J2001 are both in the local table.
        syncFromServer("driver2", false);
        syncFromServer("driver1", false);
        for (String sJobNum : new String[]{"J1001", "J2001"}) {
            JobsDetailActivity d = openDetail(sJobNum);
            assertEquals("[Accept, Decline]", actions());
            shadowOf(d).clickMenuItem(R.id.action_decline_job);
            // Cancelling keeps the row and starts no sync request.
            confirm(DialogInterface.BUTTON_NEGATIVE);
            assertTrue(rowId(sJobNum) != null);
            assertTrue(runSyncRequests().isEmpty());

            shadowOf(d).clickMenuItem(R.id.action_decline_job);
            // Confirming hides all status actions, deletes the local row and queues JOBSTATUP with
            // status 9.
            confirm(DialogInterface.BUTTON_POSITIVE);
            assertEquals("[]", actions());
            assertNull(rowId(sJobNum));
            JSONObject sent = new JSONObject(query("select RecID from SyncTasks where RecType = 'JOBSTATUP' order by _id desc").get(0).get(0));
            assertEquals("9", sent.getString("jobStatus"));
            assertEquals(Arrays.asList("JOBSTATUP"), runSyncRequests());
        }
        // The stub jobs at index 0 and index 5 both end at status 9.
        assertEquals("9", oStub.oServer.jobs.get(0).get("job_status_id"));
        assertEquals("9", oStub.oServer.jobs.get(5).get("job_status_id"));
        // the other jobs stay
        assertEquals(Arrays.asList(Arrays.asList("6")), query("select count(*) from jobs"));
    }

    @Test
    public void detailOpensMapPickupOrderAndSignature() throws Exception {
        syncFromServer("driver1", false);
        JobsDetailActivity d = openDetail("J1002");
        // The pickup map button starts JobMapActivity with the local row id as JobID.
        d.findViewById(R.id.btnBtnMapPU).performClick();
        Intent map = shadowOf(app).getNextStartedActivity();
        assertEquals(JobMapActivity.class.getName(), map.getComponent().getClassName());
        assertEquals(rowId("J1002"), map.getStringExtra("JobID"));
        // The order button passes the job number and the stored document name po_J1002.htm.
        d.findViewById(R.id.btnViewOrder).performClick();
        Intent order = shadowOf(app).getNextStartedActivity();
        assertEquals(PickupOrderActivity.class.getName(), order.getComponent().getClassName());
        assertEquals("J1002 po_J1002.htm", order.getStringExtra("JobID") + " " + order.getStringExtra("JobDoc"));
        // The signature action shows a list: item 0 opens SigCapture for PU and item 1 for DEL,
        // each with the job number.
        for (int i = 0; i < 2; i++) {
            shadowOf(d).clickMenuItem(R.id.action_signature);
            shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(i);
            Intent sig = shadowOf(app).getNextStartedActivity();
            assertEquals(SigCapture.class.getName(), sig.getComponent().getClassName());
            assertEquals((i == 0 ? "PU" : "DEL") + " J1002", sig.getStringExtra("InType") + " " + sig.getStringExtra("InJobNum"));
        }
    }

    @Test
    public void mapShowsThePickupByCoordinatesElseByAddress() throws Exception {
        syncFromServer("driver1", false);
        // Pass 0 finds JobCoords rows and asks for "lat,lng". The delete at the end of the loop
        // makes pass 1 fall back to the pickup address, joined with commas and URI-encoded.
        for (int pass = 0; pass < 2; pass++) {
            Intent in = new Intent(app, JobMapActivity.class).putExtra("JobID", rowId("J1001"));
            JobMapActivity m = Robolectric.buildActivity(JobMapActivity.class, in).create().get();
            // The activity finishes itself during create, after starting the geo intent.
            assertTrue(m.isFinishing());
            Intent geo = shadowOf(app).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, geo.getAction());
            assertEquals(pass == 0 ? "geo:0,0?q=33.7395,-118.262"
                    : "geo:0,0?q=" + Uri.encode("2500 Navy Way, Pier 400 Gate 3, San Pedro, CA, 90731"), geo.getDataString());
            query("delete from JobCoords");
        }
    }

    @Test
    public void signatureIsSavedUnderTheJobNumberQueuedAndUploaded() throws Exception {
        syncFromServer("driver1", false);
        // PU and DEL carry the job number; USER has none and is saved under the user name instead.
        for (String type : new String[]{"PU", "DEL", "USER"}) {
            Intent in = new Intent(app, SigCapture.class).putExtra("InType", type);
            if (!type.equals("USER")) in.putExtra("InJobNum", "J1002");
            SigCapture s = Robolectric.buildActivity(SigCapture.class, in).setup().get();
            ShadowLooper.idleMainLooper();
            // The signature pad is the first child of flSignature.
            View pad = ((FrameLayout) s.findViewById(R.id.flSignature)).getChildAt(0);
            // A down, move and up sequence from (10,10) to (90,40) gives the pad a stroke before
            // Save is pressed.
            pad.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 10, 0));
            pad.dispatchTouchEvent(MotionEvent.obtain(0, 5, MotionEvent.ACTION_MOVE, 90, 40, 0));
            pad.dispatchTouchEvent(MotionEvent.obtain(0, 9, MotionEvent.ACTION_UP, 90, 40, 0));
            s.findViewById(R.id.btnSigSave).performClick();
            assertTrue(s.isFinishing());
        }
        // The files are read from the app directory named by the externalDir string.
        File dir = app.getDir(app.getString(R.string.externalDir), 0);
        String[] files = dir.list();
        Arrays.sort(files);
        assertEquals("[driver1_sig.png, sig_DEL_J1002.png, sig_PU_J1002.png]", Arrays.toString(files));
        for (String f : files) assertTrue(new File(dir, f).length() > 0);
        // Only PU and DEL signatures queue tasks, as SIGPU and SIGDEL with Queued "0"; the USER
        // signature queues nothing.
        assertEquals(Arrays.asList(Arrays.asList("SIGPU", "sig_PU_J1002.png", "0"), Arrays.asList("SIGDEL", "sig_DEL_J1002.png", "0")),
                query("select RecType, RecID, Queued from SyncTasks order by _id"));

        // the background sync hands them on; the server gets both files and both statuses
        Robolectric.buildService(dataSyncService.class).create();
        // Creating dataSyncService starts one SyncIntentService request for each queued signature
        // task, in queue order.
        ShadowLooper.idleMainLooper();
        assertEquals(Arrays.asList("SIGPU", "SIGDEL"), runSyncRequests());
        // The uploaded bytes must equal the saved file, not just share its name.
        assertTrue(Arrays.equals(Files.readAllBytes(new File(dir, "sig_PU_J1002.png").toPath()),
                oStub.oServer.uploadedFiles.get("sig_PU_J1002.png")));
        assertTrue(oStub.oServer.uploadedFiles.containsKey("sig_DEL_J1002.png"));
        // Each upload also records a pickup or delivery status on the stub server.
        assertEquals("[J1002 Picked up, J1002 Delivered]", statuses());
    }

    /**
     * Formats each PU/DEL status change the stub received as "jobID PUDelStatus", in the order
     * received.
     */
    private String statuses() {
        List<String> out = new ArrayList<String>();
        for (Map<String, String> m : oStub.oServer.puDelStatusChanges) out.add(m.get("jobID") + " " + m.get("PUDelStatus"));
        return out.toString();
    }

    @Test
    public void pickupOrderShowsTheStoredDocumentAndAcceptQueuesEnteredGate() throws Exception {
        syncFromServer("driver2", false);
        syncFromServer("driver1", false);
        // J2003 has an empty JobDoc, so the web view falls back to the bundled po_missing.htm.
        Intent in = new Intent(app, PickupOrderActivity.class).putExtra("JobID", "J2003").putExtra("JobDoc", "");
        PickupOrderActivity missing = Robolectric.buildActivity(PickupOrderActivity.class, in).setup().get();
        assertEquals("file:///android_asset/po_missing.htm", shadowOf((WebView) missing.findViewById(R.id.wvPickupOrder)).getLastLoadedUrl());
        // Cancel finishes the screen without queueing any sync task.
        missing.findViewById(R.id.btnCancelDocument).performClick();
        assertTrue(missing.isFinishing());
        assertTrue(query("select * from SyncTasks").isEmpty());

        in = new Intent(app, PickupOrderActivity.class).putExtra("JobID", "J1002").putExtra("JobDoc", "po_J1002.htm");
        PickupOrderActivity order = Robolectric.buildActivity(PickupOrderActivity.class, in).setup().get();
        // The synced document for J1002 is stored in the app's "jobs" directory, and the web view
        // loads it by file URL.
        File doc = new File(app.getDir("jobs", 0), "po_J1002.htm");
        assertTrue(new String(Files.readAllBytes(doc.toPath()), "UTF-8").contains("Pickup Order J1002"));
        String url = shadowOf((WebView) order.findViewById(R.id.wvPickupOrder)).getLastLoadedUrl();
        assertTrue(url, url.startsWith("file:") && url.endsWith(doc.getAbsolutePath()));

        // Accept finishes the screen and queues an ORDERPU task whose JSON carries the status
        // "Entered Gate".
        order.findViewById(R.id.btnAcceptDocument).performClick();
        assertTrue(order.isFinishing());
        JSONObject sent = new JSONObject(query("select RecID from SyncTasks where RecType = 'ORDERPU'").get(0).get(0));
        assertEquals("J1002 driver1 Entered Gate", sent.getString("jobID") + " " + sent.getString("userID") + " " + sent.getString("PUDelStatus"));
        assertEquals(Arrays.asList("ORDERPU"), runSyncRequests());
        assertEquals("[J1002 Entered Gate]", statuses());
        // After the request runs, its single task is marked Completed '1'.
        assertEquals(Arrays.asList(Arrays.asList("1")), query("select Completed from SyncTasks"));
    }
}
