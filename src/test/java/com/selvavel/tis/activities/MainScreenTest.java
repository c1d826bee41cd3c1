/*
 * Robolectric tests of the main screen and the jobs center against the stub server held by
 * StubServerRule. syncFromServer fills shared preferences and pulls jobs, and optionally messages,
 * into the local database through the static sync classes. query and rowId read that database, and
 * shownJobs reads what a list shows. The tests move the main looper's clock to check that the
 * screen reloads only on its 20-second tick, and they check which services start and stop and
 * which screens and extras each tap produces.
 */
package com.selvavel.tis.activities;

import android.app.Application;
import android.content.Intent;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.selvavel.tis.R;
import com.selvavel.tis.StubServerRule;
import com.selvavel.tis.TISDBHelper;
import com.selvavel.tis.objects.Jobs;
import com.selvavel.tis.syncClasses.JobTracking;
import com.selvavel.tis.syncClasses.SyncJobs;
import com.selvavel.tis.syncClasses.SyncMessages;
import com.selvavel.tis.syncClasses.dataSyncService;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {
    /**
     * The tests edit the lists in oStub.oServer, such as jobs, to change what the next sync pulls.
     */
    @Rule public StubServerRule oStub = new StubServerRule();
    /**
     * Robolectric's application, through which shared preferences, started activities and started
     * services are read.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    /** What login and the startup sync leave: the user in TISSharedPrefs, then the user's jobs and messages. */
    public static void syncFromServer(String sUser, boolean bMessages) throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // commit writes synchronously, so the user is stored before the sync calls below read
        // anything.
        app.getSharedPreferences("TISSharedPrefs", 0).edit().putString("UserID", sUser)
                .putString("LoggedInUserCompany", "Bayside Drayage Co").commit();
        // SyncJobs takes its context and user from static fields, so both must be set before
        // getJobs. The values stay set for later calls in the same test.
        SyncJobs.oContext = app;
        SyncJobs.sUserName = sUser;
        SyncJobs.getJobs();
        SyncJobs.getJobStatusType();
        SyncJobs.getgpscoords();
        // The message pull is optional, so a test can load only jobs.
        if (bMessages) {
            SyncMessages.oContext = app;
            SyncMessages.sUserName = sUser;
            SyncMessages.getMessages();
        }
    }

    /**
     * Opens a new helper on TIS.db version 1 for each call and closes it in finally, even when the
     * select throws. It returns one list of column strings per row.
     */
    public static ArrayList<ArrayList<String>> query(String sql, String... args) {
        TISDBHelper oDB = new TISDBHelper(RuntimeEnvironment.getApplication(), "TIS.db", null, 1);
        try {
            return oDB.selectRecordsFromDBList(sql, args);
        } finally {
            oDB.close();
        }
    }

    /**
     * Gives the local id of the first row with that job number, or null when no row matches. Tests
     * compare it with the JobID extra.
     */
    public static String rowId(String sJobNum) {
        ArrayList<ArrayList<String>> rows = query("select id from jobs where job_num = ?", sJobNum);
        return rows.isEmpty() ? null : rows.get(0).get(0);
    }

    /**
     * A Jobs item shows as its job_num, and any other item as its string form. A list holding only
     * the placeholder item therefore prints as "[No Open Jobs]".
     */
    private static List<String> shownJobs(ListView lv) {
        List<String> out = new ArrayList<String>();
        ListAdapter a = lv.getAdapter();
        for (int i = 0; i < a.getCount(); i++) {
            out.add(a.getItem(i) instanceof Jobs ? ((Jobs) a.getItem(i)).job_num : String.valueOf(a.getItem(i)));
        }
        return out;
    }

    /**
     * The job must be shown, because indexOf returns -1 otherwise and getView would fail. Reading
     * the next started activity also removes it from the shadow's queue.
     */
    private void tapJob(ListView lv, String sJobNum, Class<?> expected) {
        int i = shownJobs(lv).indexOf(sJobNum);
        lv.performItemClick(lv.getAdapter().getView(i, null, lv), i, i);
        Intent next = shadowOf(app).getNextStartedActivity();
        assertEquals(expected.getName(), next.getComponent().getClassName());
        assertEquals(rowId(sJobNum), next.getStringExtra("JobID"));
    }

    @Test
    public void mainScreenRefreshesJobsAndBadgesEvery20Seconds() throws Exception {
        app.getSharedPreferences("TISSharedPrefs", 0).edit().putString("UserID", "driver1")
                .putString("LoggedInUserCompany", "Bayside Drayage Co").putString("TISVersion", "1.0.1").commit();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Runs the work setup posted to the main looper, so the services have been started before
        // the queue is read.
        ShadowLooper.idleMainLooper();
        ShadowApplication sApp = shadowOf(app);
        // The screen starts exactly these two services, dataSyncService first.
        assertEquals(dataSyncService.class.getName(), sApp.getNextStartedService().getComponent().getClassName());
        assertEquals(JobTracking.class.getName(), sApp.getNextStartedService().getComponent().getClassName());
        assertEquals("Bayside Drayage Co", ((TextView) main.findViewById(R.id.tvUserName)).getText().toString());
        assertTrue(((TextView) main.findViewById(R.id.tvCopyright)).getText().toString().contains("1.0.1"));
        ListView lv = main.findViewById(R.id.lvOpenJobs);
        TextView msgBadge = main.findViewById(R.id.msgCount), jobBadge = main.findViewById(R.id.jobCount);
        assertEquals("[No Open Jobs]", shownJobs(lv).toString());
        assertEquals(View.INVISIBLE, msgBadge.getVisibility());
        assertEquals(View.INVISIBLE, jobBadge.getVisibility());

        // Data synced after the screen exists does not appear until the screen's own refresh runs.
        syncFromServer("driver1", true);
        // At 19 seconds the list is still the placeholder. The extra second on the next idle
        // reaches the 20-second refresh.
        ShadowLooper.idleMainLooper(19, TimeUnit.SECONDS);
        assertEquals("[No Open Jobs]", shownJobs(lv).toString());
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        // open jobs plus J1004 closed a day ago; J1005 closed 5 days ago is left out
        assertEquals("[J1001, J1002, J1003, J1004]", shownJobs(lv).toString());
        assertEquals(View.VISIBLE, msgBadge.getVisibility());
        assertEquals("2", msgBadge.getText().toString());
        assertEquals("1", jobBadge.getText().toString());
        tapJob(lv, "J1003", JobsDetailActivity.class);

        // a job reassigned to the driver counts as new at the next refresh
        oStub.oServer.jobs.get(2).put("job_status_id", "8");
        // Pulls again using the static user still set by syncFromServer. Item 2 is the third job
        // in the stub list.
        SyncJobs.getJobs();
        ShadowLooper.idleMainLooper(20, TimeUnit.SECONDS);
        // The job badge goes from 1 to 2 at the next 20-second refresh.
        assertEquals("2", jobBadge.getText().toString());
    }

    @Test
    public void buttonsAndMenuOpenTheirScreensAndLogoutStopsServices() throws Exception {
        ActivityController<MainActivity> oCtl = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity main = oCtl.get();
        ShadowApplication sApp = shadowOf(app);
        // Each button pairs with the screen at the same index. The ids do not match the screens
        // they open, such as btnDVIRImageCapture opening UserMessages.
        int[] buttons = {R.id.btnDVIREntry, R.id.btnDVIR, R.id.btnProfile, R.id.btnDVIRImageCapture};
        Class<?>[] screens = {JobsCenter.class, DVIRActivity.class, UserProfile.class, UserMessages.class};
        for (int i = 0; i < buttons.length; i++) {
            main.findViewById(buttons[i]).performClick();
            List<String> started = new ArrayList<String>();
            // Drains every started activity, because a click may start more than one. The check
            // only needs the expected screen to be among them.
            for (Intent next; (next = sApp.getNextStartedActivity()) != null; ) started.add(next.getComponent().getClassName());
            assertTrue(started.toString(), started.contains(screens[i].getName()));
        }
        // The button taps leave the main screen finishing.
        assertTrue(main.isFinishing());

        int[] items = {R.id.action_settings, R.id.action_help, R.id.action_about, R.id.action_icon_meanings};
        Class<?>[] itemScreens = {SettingsActivity.class, HelpActivity.class, AboutActivity.class, HelpActivity.class};
        // null means the intent carries no ScreenID. Help and icon meanings both open HelpActivity
        // and differ only by this extra.
        String[] helpIds = {null, "MainActivity", null, "IconMeanings"};
        for (int i = 0; i < items.length; i++) {
            shadowOf(main).clickMenuItem(items[i]);
            Intent next = sApp.getNextStartedActivity();
            assertEquals(itemScreens[i].getName(), next.getComponent().getClassName());
            assertEquals(helpIds[i], next.getStringExtra("ScreenID"));
        }

        // Empties the started-service queue left by setup before logout is checked.
        while (sApp.getNextStartedService() != null) { }
        shadowOf(main).clickMenuItem(R.id.action_logout);
        // Logout stops exactly the two services, in start order, and then returns to the login
        // screen.
        assertEquals(dataSyncService.class.getName(), sApp.getNextStoppedService().getComponent().getClassName());
        assertEquals(JobTracking.class.getName(), sApp.getNextStoppedService().getComponent().getClassName());
        assertNull(sApp.getNextStoppedService());
        assertEquals(TISActivity.class.getName(), sApp.getNextStartedActivity().getComponent().getClassName());

        // the finished screen no longer refreshes
        oCtl.pause().stop().destroy();
        // With the activity destroyed, data synced now must not reach its list even after a full
        // 20-second tick.
        syncFromServer("driver1", false);
        ShadowLooper.idleMainLooper(20, TimeUnit.SECONDS);
        assertEquals("[No Open Jobs]", shownJobs(main.findViewById(R.id.lvOpenJobs)).toString());
    }

    @Test
    public void jobsCenterListsJobsAndOpensTheTappedOne() throws Exception {
        // Jobs are loaded first, because the list is checked right after setup.
        syncFromServer("driver1", false);
        JobsCenter center = Robolectric.buildActivity(JobsCenter.class).setup().get();
        ListView lv = center.findViewById(R.id.lvJobsCenter);
        assertEquals("[J1001, J1002, J1003, J1004]", shownJobs(lv).toString());
        // Position 1 is J1002 in the order asserted above.
        View row = lv.getAdapter().getView(1, null, lv);
        assertEquals("Active", ((TextView) row.findViewById(R.id.tvJobStatus)).getText().toString());
        assertEquals("TGHU7730418", ((TextView) row.findViewById(R.id.tvJobContainer)).getText().toString());
        tapJob(lv, "J1002", JobsDetailActivity.class);
    }
}
