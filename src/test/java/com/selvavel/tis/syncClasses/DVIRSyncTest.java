/*
 * Drives the DVIR entry and completion screens under Robolectric, then checks what reached the
 * server held by oStub and what the SyncTasks table records. enter fills and saves an entry screen
 * and reads back the newest DVIRNo. drain advances the main looper by one task delay and runs each
 * started intent through SyncIntentService on the test thread, so every send has finished before
 * the asserts. db opens a new TISDBHelper for each query and joins each row with bars.
 */
package com.selvavel.tis.syncClasses;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TableLayout;
import android.widget.TableRow;

import com.selvavel.tis.R;
import com.selvavel.tis.StubServerRule;
import com.selvavel.tis.TISDBHelper;
import com.selvavel.tis.activities.DVIRCompleteReportActivity;
import com.selvavel.tis.activities.DVIREntryActivity;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class DVIRSyncTest {
    @Rule public StubServerRule oStub = new StubServerRule();
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void dvirIsSentOnceAndMarkedCompleted() throws InterruptedException {
        // Mode 0 is Context.MODE_PRIVATE, and commit writes synchronously, so the UserID is stored
        // before the entry screen is built; the header that is sent is expected to carry it as
        // DriverNo.
        app.getSharedPreferences("TISSharedPrefs", 0).edit().putString("UserID", "driver1").commit();
        // The service is created but never given a start command; drain relies on it to start
        // SyncIntentService for queued tasks, and it is destroyed at the end.
        ServiceController<dataSyncService> sync = Robolectric.buildService(dataSyncService.class).create();
        String first = enter("T-7");
        // One saved entry is expected to give exactly one DVIRN task in the round.
        assertEquals(asList("DVIRN"), drain());
        Map<String, String> head = oStub.oServer.dvirs.get(first);
        assertEquals("driver1 T-7 1200 Yard", head.get("DriverNo") + " " + head.get("TruckNo") + " "
                + head.get("BeginMileage") + " " + head.get("Location"));
        assertEquals(6, oStub.oServer.dvirItems.get(first).size());
        // The first of the six items is expected to be Brakes with the value OK, which is what
        // spinner selection 1 in enter is expected to produce.
        assertEquals("Brakes=OK", oStub.oServer.dvirItems.get(first).get(0).get("DVIRField") + "="
                + oStub.oServer.dvirItems.get(first).get(0).get("DVIRFieldValue"));

        // The completion screen is opened for the first DVIR by its number; setup takes it through
        // create, start and resume, so its views exist.
        Activity r = Robolectric.buildActivity(DVIRCompleteReportActivity.class,
                new Intent(app, DVIRCompleteReportActivity.class).putExtra("DVIRNo", first)).setup().get();
        ((EditText) r.findViewById(R.id.etDVIRCREM)).setText("1250");
        shadowOf(r).clickMenuItem(R.id.action_save);
        // Completion is sent as a separate DVIRC task, and the header already stored under the
        // same number then shows EndMileage 1250.
        assertEquals(asList("DVIRC"), drain());
        assertEquals("1250", oStub.oServer.dvirs.get(first).get("EndMileage"));
        // Both tasks are expected in insertion order, each with Queued and Completed set to 1.
        assertEquals(asList("DVIRN|1|1", "DVIRC|1|1"), db("select RecType, Queued, Completed from SyncTasks order by _id"));

        Thread.sleep(1000); // a DVIR number ends in the seconds since epoch
        String second = enter("T-8");
        assertEquals(asList("DVIRN"), drain());
        // A second drain right after finds nothing, so completed tasks are not handed out again.
        assertEquals(asList(), drain());
        // Exactly two DVIRs are held, in send order, and the first keeps its EndMileage after the
        // second arrives.
        assertEquals(asList(first, second), new ArrayList<String>(oStub.oServer.dvirs.keySet()));
        assertEquals("1250 T-8", oStub.oServer.dvirs.get(first).get("EndMileage") + " " + oStub.oServer.dvirs.get(second).get("TruckNo"));
        assertEquals(asList("1", "1", "1"), db("select Completed from SyncTasks"));
        sync.destroy();
    }

    /** One round of dataSyncService: each task it hands over is run through SyncIntentService. */
    private List<String> drain() {
        // Moves the main looper clock forward by one task delay so that the created
        // dataSyncService's scheduled round runs; the loop then empties the queue of started
        // services.
        ShadowLooper.idleMainLooper(dataSyncService.TASK_DELAY_MILLIS, TimeUnit.MILLISECONDS);
        List<String> sent = new ArrayList<String>();
        Intent i;
        while ((i = shadowOf(app).getNextStartedService()) != null) {
            sent.add(i.getStringExtra("RecType"));
            // onHandleIntent is called directly on the current thread, so the send is complete
            // when it returns.
            Robolectric.buildIntentService(SyncIntentService.class, i).create().get().onHandleIntent(i);
        }
        return sent;
    }

    private String enter(String truck) {
        Activity e = Robolectric.buildActivity(DVIREntryActivity.class,
                new Intent(app, DVIREntryActivity.class).putExtra("CheckListNumber", 1)).setup().get();
        String[] header = {truck, "TR-9", "1200", "Yard"};
        int[] ids = {R.id.etTruckNo, R.id.etTrailerNo, R.id.etBeginOdometer, R.id.etLocation};
        for (int i = 0; i < 4; i++) ((EditText) e.findViewById(ids[i])).setText(header[i]);
        TableLayout t = e.findViewById(R.id.tlCheckItems);
        // The second child of each check row is taken to be its spinner, and index 1 selects its
        // second entry.
        for (int i = 0; i < t.getChildCount(); i++) ((Spinner) ((TableRow) t.getChildAt(i)).getChildAt(1)).setSelection(1);
        shadowOf(e).clickMenuItem(R.id.action_save);
        // Ordering by _id descending picks the DVIR that was just saved.
        return db("select DVIRNo from DVIREntered order by _id desc").get(0);
    }

    private List<String> db(String sql) {
        TISDBHelper o = new TISDBHelper(app, "TIS.db", null, 1);
        List<String> out = new ArrayList<String>();
        // Each row is joined with bars, so RecType, Queued and Completed read as DVIRN|1|1.
        for (List<String> row : o.selectRecordsFromDBList(sql, null)) out.add(String.join("|", row));
        o.close();
        return out;
    }
}
