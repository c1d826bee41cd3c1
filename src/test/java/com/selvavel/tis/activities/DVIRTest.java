/*
 * Drives the DVIR screens (hub, select, entry, complete report and reports list) under
 * Robolectric, and checks what they write to DVIREntered, DVIRFieldValues and SyncTasks. Screens
 * are opened with open(), and each screen a click starts is taken with next(), which checks its
 * target class. fill and header/checklist write and read a form through compact pipe strings whose
 * digits are spinner positions. db() joins each row's columns with "|". The tests expect empty
 * tables at their start, as Robolectric gives each test fresh application data.
 */
package com.selvavel.tis.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.selvavel.tis.R;
import com.selvavel.tis.TISDBHelper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class DVIRTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Checklist 1 with every row set to position 1. Replacing "=OK" with "=Not Checked" gives a
     * new form.
     */
    private static final String ALL_OK = "Brakes=OK|Lights=OK|Tires=OK|Horn=OK|Mirrors=OK|Coupling Devices=OK";

    @Before
    public void logIn() {
        // This user id is what a saved entry stores as DriverNo ("driver1" in the expected rows).
        app.getSharedPreferences("TISSharedPrefs", 0).edit().putString("UserID", "driver1").commit();
    }

    @Test
    public void hubOffersEntryWithoutOpenDVIRAndQueuesPhotoWithOne() {
        // With no DVIR entered, the hub offers entry and not the photo. After a full save the two
        // swap.
        DVIRActivity hub = open(DVIRActivity.class, null);
        assertTrue(hub.findViewById(R.id.btnDVIREntry).isEnabled());
        assertFalse(hub.findViewById(R.id.btnDVIRImageCapture).isEnabled());
        hub.findViewById(R.id.btnDVIREntry).performClick();
        DVIREntryActivity e = open(DVIREntryActivity.class, next(DVIREntryActivity.class));
        assertEquals(1, e.getIntent().getIntExtra("CheckListNumber", 0));
        // "111111" sets all six rows to position 1, which is OK.
        fill(e, "T-7|TR-9|1200|Yard", "111111");
        shadowOf(e).clickMenuItem(R.id.action_save);
        String no = db("select DVIRNo from DVIREntered").get(0);

        // The controller is kept so the hub can be recreated while the camera request is open.
        ActivityController<DVIRActivity> h = Robolectric.buildActivity(DVIRActivity.class, next(DVIRActivity.class)).setup();
        hub = h.get();
        assertFalse(hub.findViewById(R.id.btnDVIREntry).isEnabled());
        assertTrue(hub.findViewById(R.id.btnDVIRImageCapture).isEnabled());
        // Gives the package manager an activity for the image capture intent, so the click can
        // start one.
        ResolveInfo camera = new ResolveInfo();
        camera.activityInfo = new ActivityInfo();
        camera.activityInfo.packageName = "camera.app";
        camera.activityInfo.name = "camera.app.Capture";
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), camera);
        hub.findViewById(R.id.btnDVIRImageCapture).performClick();
        ShadowActivity.IntentForResult shot = shadowOf(hub).getNextStartedActivityForResult();
        // The photo file comes from EXTRA_OUTPUT. It must be in external storage under "tis" and
        // named DVIRNo_….jpg.
        File photo = new File(((Uri) shot.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath());
        assertEquals(new File(Environment.getExternalStorageDirectory(), "tis"), photo.getParentFile());
        assertTrue(photo.getName().startsWith(no + "_") && photo.getName().endsWith(".jpg"));
        // The result is delivered to the recreated hub, so the file name chosen before recreation
        // must still be known to queue the right row.
        h.recreate(); // e.g. rotated while the camera is in front
        shadowOf(h.get()).receiveResult(shot.intent, Activity.RESULT_OK, new Intent());
        // Only the Photo task is checked: its RecID is the file name and it is not completed. The
        // DVIRN row from the save is filtered out.
        assertEquals(asList("Photo|" + photo.getName() + "|0"),
                db("select RecType, RecID, Completed from SyncTasks where RecType <> 'DVIRN'"));
    }

    @Test
    public void selectShowsOneButtonPerFormImageOpeningThatChecklist() {
        DVIRSelectActivity s = open(DVIRSelectActivity.class, null);
        TableLayout t = s.findViewById(R.id.tlSelectDVIR);
        // A single table row holds two image buttons: truck on the left opens checklist 1, trailer
        // on the right opens checklist 2.
        assertEquals(1, t.getChildCount());
        ImageButton truck = t.findViewById(R.id.btLeftButton), trailer = t.findViewById(R.id.btRightButton);
        assertEquals(R.mipmap.dvir_truck, shadowOf(truck.getDrawable()).getCreatedFromResId());
        assertEquals(R.mipmap.dvir_trailer, shadowOf(trailer.getDrawable()).getCreatedFromResId());
        trailer.performClick();
        DVIREntryActivity e = open(DVIREntryActivity.class, next(DVIREntryActivity.class));
        assertEquals(2, e.getIntent().getIntExtra("CheckListNumber", 0));
        // Checklist 2 has five items, all starting at Not Checked.
        assertEquals("Brakes=Not Checked|Lights=Not Checked|Tires=Not Checked|Doors=Not Checked|Landing Gear=Not Checked",
                checklist(e));
        truck.performClick();
        // The second click is checked from its intent alone, without opening the screen.
        assertEquals(1, next(DVIREntryActivity.class).getIntExtra("CheckListNumber", 0));
    }

    @Test
    public void entryFullSaveStoresEveryRowAndQueuesDVIRN() {
        DVIREntryActivity e = open(DVIREntryActivity.class, entryIntent());
        assertEquals(ALL_OK.replace("=OK", "=Not Checked"), checklist(e));
        // Column 1 of each row is the spinner. Its item order defines the digits fill() uses: 0
        // Not Checked, 1 OK, 2 Defect, 3 N/A.
        Spinner sp = (Spinner) ((TableRow) ((TableLayout) e.findViewById(R.id.tlCheckItems)).getChildAt(0)).getChildAt(1);
        List<Object> codes = new ArrayList<Object>();
        for (int i = 0; i < sp.getCount(); i++) codes.add(sp.getItemAtPosition(i));
        assertEquals(asList("Not Checked", "OK", "Defect", "N/A"), codes);
        // "111123" gives rows 1 to 4 OK, row 5 Defect and row 6 N/A, as the field values below
        // expect.
        fill(e, "T-7|TR-9|1200|Yard|Mirror cracked", "111123");
        shadowOf(e).clickMenuItem(R.id.action_save);
        assertTrue(e.isFinishing());
        next(DVIRActivity.class);
        // A full save stores NO, not YES. DVIRNo is the last column, so it is cut after the last
        // "|".
        List<String> head = db("select CompletedDVIR, Remarks, Location, BeginMileage, DriverNo, TruckNo, TrailerNo, DVIRNo from DVIREntered");
        assertEquals(1, head.size());
        String no = head.get(0).substring(head.get(0).lastIndexOf('|') + 1);
        assertEquals("NO|Mirror cracked|Yard|1200|driver1|T-7|TR-9|" + no, head.get(0));
        assertEquals(asList("1|OK", "2|OK", "3|OK", "4|OK", "5|Defect", "6|N/A"),
                db("select FieldID, Value from DVIRFieldValues where DVIRNo = '" + no + "' order by FieldID"));
        // A full save queues one DVIRN task, neither queued nor completed.
        assertEquals(asList("DVIRN|" + no + "|0|0"), db("select RecType, RecID, Queued, Completed from SyncTasks"));
    }

    @Test
    public void validationBlocksEmptyHeaderUncheckedRowAndEndMilesBelowBegin() {
        DVIREntryActivity e = open(DVIREntryActivity.class, entryIntent());
        shadowOf(e).clickMenuItem(R.id.action_save_part);
        assertDialog("Not Complete", "At least the top must be completed.");
        // Each header leaves one of the four required fields empty. The last one relies on split's
        // -1 limit to clear Location.
        for (String header : new String[] {"|TR-9|1200|Yard", "T-7||1200|Yard", "T-7|TR-9||Yard", "T-7|TR-9|1200|"}) {
            fill(e, header, "111111");
            shadowOf(e).clickMenuItem(R.id.action_save);
            assertDialog("Not Complete", "Not all values in the document have been filled out.");
        }
        // The final row is left at position 0, Not Checked, so the save is refused.
        fill(e, "T-7|TR-9|1200|Yard", "111110");
        shadowOf(e).clickMenuItem(R.id.action_save);
        assertDialog("Not Complete", "Not all values in the document have been filled out.");
        assertFalse(e.isFinishing());
        // None of the refused saves wrote a header or queued a task.
        assertEquals(0, db("select * from DVIREntered").size() + db("select * from SyncTasks").size());

        String no = enter("T-7|TR-9|1200|Yard", R.id.action_save);
        DVIRCompleteReportActivity r = open(DVIRCompleteReportActivity.class, reportIntent(no));
        shadowOf(r).clickMenuItem(R.id.action_save);
        assertDialog("Not Complete", "The End Miles (End Mi) field must be filled in.");
        ((EditText) r.findViewById(R.id.etDVIRCREM)).setText("1199");
        shadowOf(r).clickMenuItem(R.id.action_save);
        assertDialog("Mileage Error", "The End Miles are less than the Begin Miles.  Please check your mileage.");
        assertFalse(r.isFinishing());
        // The refused report leaves the row at NO with no end mileage and queues no DVIRC.
        assertEquals(asList("NO|null"), db("select CompletedDVIR, EndMileage from DVIREntered"));
        assertEquals(asList("DVIRN"), db("select RecType from SyncTasks"));
    }

    @Test
    public void partialSaveIsReopenedAndKeptAcrossRecreation() throws Exception {
        DVIREntryActivity e = open(DVIREntryActivity.class, entryIntent());
        // "12" sets row 1 to OK and row 2 to Defect, and leaves the other four at Not Checked.
        fill(e, "T-7|TR-9|1200|Yard|Low fluid", "12");
        shadowOf(e).clickMenuItem(R.id.action_save_part);
        assertTrue(e.isFinishing());
        DVIRActivity hub = open(DVIRActivity.class, next(DVIRActivity.class));
        String no = db("select DVIRNo from DVIREntered").get(0);
        assertEquals(asList("Part|T-7"), db("select CompletedDVIR, TruckNo from DVIREntered"));
        // A partial save stores the header as Part but queues nothing.
        assertEquals(0, db("select * from SyncTasks").size());

        hub.findViewById(R.id.btnDVIREntry).performClick();
        ActivityController<DVIREntryActivity> c = Robolectric.buildActivity(DVIREntryActivity.class, next(DVIREntryActivity.class)).setup();
        assertEquals("T-7|TR-9|1200|Yard|Low fluid", header(c.get()));
        assertEquals("Brakes=OK|Lights=Defect|Tires=Not Checked|Horn=Not Checked|Mirrors=Not Checked|Coupling Devices=Not Checked",
                checklist(c.get()));
        // Only four header parts are given, so Remarks keeps "Low fluid" while the truck becomes
        // T-8.
        fill(c.get(), "T-8|TR-9|1200|Yard", "111111");
        // Unsaved edits must survive recreation of the same screen.
        c.recreate();
        assertEquals("T-8|TR-9|1200|Yard|Low fluid", header(c.get()));
        assertEquals(ALL_OK, checklist(c.get()));
        Bundle b = new Bundle();
        c.saveInstanceState(b).pause().stop().destroy();
        // Clearing the class's non-final static fields, to "" for strings and null otherwise,
        // makes the restored screen depend on the saved bundle alone.
        for (Field f : DVIREntryActivity.class.getDeclaredFields()) { // a process restart
            f.setAccessible(true);
            if (!Modifier.isFinal(f.getModifiers()) && Modifier.isStatic(f.getModifiers())) f.set(null, f.getType() == String.class ? "" : null);
        }
        c = Robolectric.buildActivity(DVIREntryActivity.class, c.getIntent()).setup(b);
        shadowOf(c.get()).clickMenuItem(R.id.action_save);
        // Saving the restored form completes the same DVIR number rather than adding a row.
        assertEquals(asList("NO|T-8|" + no), db("select CompletedDVIR, TruckNo, DVIRNo from DVIREntered"));
        assertEquals(6, db("select * from DVIRFieldValues where DVIRNo = '" + no + "'").size());
        assertEquals(asList("DVIRN|" + no), db("select RecType, RecID from SyncTasks"));
    }

    @Test
    public void reportsListTrucksAndOpenPartialEntryOrCompleteReport() throws InterruptedException {
        String full = enter("T-100|TR-9|1200|Yard", R.id.action_save);
        // Without the pause both entries could get the same number.
        Thread.sleep(1000); // a DVIR number ends in the seconds since epoch
        String part = enter("T-200|TR-9|1300|Dock", R.id.action_save_part);
        ActivityController<DVIRReportsActivity> r = Robolectric.buildActivity(DVIRReportsActivity.class).setup();
        ListView lv = r.get().findViewById(R.id.lvDVIRItemsList);
        List<String> rows = new ArrayList<String>();
        for (int i = 0; i < lv.getAdapter().getCount(); i++) {
            View v = lv.getAdapter().getView(i, null, lv);
            rows.add(text(v, R.id.tvDVIRReportComplete) + " " + text(v, R.id.tvDVIRReportTruckNo) + " " + text(v, R.id.tvDVIRReportLocation));
        }
        // The list shows the later partial entry first.
        assertEquals(asList("Part T-200 Dock", "NO T-100 Yard"), rows);
        lv.performItemClick(null, 0, 0);
        DVIREntryActivity e = open(DVIREntryActivity.class, next(DVIREntryActivity.class));
        // Remarks was never filled, so it reads back empty and leaves a trailing "|".
        assertEquals("T-200|TR-9|1300|Dock|", header(e));
        lv.performItemClick(null, 1, 1);
        assertEquals(full, next(DVIRCompleteReportActivity.class).getStringExtra("DVIRNo"));
        // Only the truck field is set, and all six rows become OK, so this save turns the partial
        // entry into a full one.
        fill(e, "T-200", "111111");
        shadowOf(e).clickMenuItem(R.id.action_save);
        next(DVIRActivity.class);
        // After returning to the list, row 0, the entry just completed, now opens the complete
        // report instead of the entry screen.
        r.pause().stop().restart().start().resume(); // back from the completed entry
        lv.performItemClick(null, 0, 0);
        assertEquals(part, next(DVIRCompleteReportActivity.class).getStringExtra("DVIRNo"));
    }

    @Test
    public void completeReportStoresYesAndQueuesDVIRC() {
        String no = enter("T-7|TR-9|1200|Yard", R.id.action_save);
        DVIRCompleteReportActivity r = open(DVIRCompleteReportActivity.class, reportIntent(no));
        assertEquals("T-7 TR-9 1200 Yard", text(r, R.id.tvDVIRCRTruckNo) + " " + text(r, R.id.tvDVIRCRTrailerNo) + " "
                + text(r, R.id.tvDVIRCRBeginMiles) + " " + text(r, R.id.tvDVIRCRLoc));
        assertEquals(6, ((TableLayout) r.findViewById(R.id.tlDVIRCRItems)).getChildCount());
        ((EditText) r.findViewById(R.id.etDVIRCREM)).setText("1200");
        ((EditText) r.findViewById(R.id.etDVIRCROOTMi)).setText("35");
        shadowOf(r).clickMenuItem(R.id.action_save);
        assertTrue(r.isFinishing());
        next(DVIRReportsActivity.class);
        assertEquals(asList("YES|1200|35"), db("select CompletedDVIR, EndMileage, OutOfStateMileage from DVIREntered"));
        // DVIRC is queued after the earlier DVIRN, in _id order, for the same number.
        assertEquals(asList("DVIRN|" + no, "DVIRC|" + no), db("select RecType, RecID from SyncTasks order by _id"));

        r = open(DVIRCompleteReportActivity.class, reportIntent(no));
        // A completed report reopens read-only: the end miles are shown disabled and save is
        // hidden.
        assertFalse(r.findViewById(R.id.etDVIRCREM).isEnabled());
        assertEquals("1200", text(r, R.id.etDVIRCREM));
        RoboMenu menu = new RoboMenu(r);
        r.onCreateOptionsMenu(menu);
        assertFalse(menu.findItem(R.id.action_save).isVisible());
    }

    @Test
    public void completeReportCancelLeavesAndSavesNothing() {
        String no = enter("T-7|TR-9|1200|Yard", R.id.action_save);
        DVIRCompleteReportActivity r = open(DVIRCompleteReportActivity.class, reportIntent(no));
        ((EditText) r.findViewById(R.id.etDVIRCREM)).setText("1250");
        // Cancel finishes with 1250 typed, but the row and the queue stay as they were.
        shadowOf(r).clickMenuItem(R.id.action_cancel);
        assertTrue(r.isFinishing());
        next(DVIRReportsActivity.class);
        assertEquals(asList("NO|null"), db("select CompletedDVIR, EndMileage from DVIREntered"));
        assertEquals(asList("DVIRN"), db("select RecType from SyncTasks"));
    }

    private <T extends Activity> T open(Class<T> c, Intent i) {
        T a = Robolectric.buildActivity(c, i).setup().get();
        // Runs what the screen posted during setup before the test inspects it.
        ShadowLooper.idleMainLooper();
        return a;
    }

    /**
     * Takes the next started activity intent and fails unless it targets the given class.
     */
    private Intent next(Class<?> c) {
        Intent i = shadowOf(app).getNextStartedActivity();
        assertEquals(c.getName(), i.getComponent().getClassName());
        return i;
    }

    private Intent entryIntent() {
        return new Intent(app, DVIREntryActivity.class).putExtra("CheckListNumber", 1);
    }

    private Intent reportIntent(String no) {
        return new Intent(app, DVIRCompleteReportActivity.class).putExtra("DVIRNo", no);
    }

    /**
     * Saves a checklist 1 form with every row OK through the given menu item. It then discards the
     * intents that save started, so later next() calls see only new ones. The newest DVIRNo is
     * returned, by _id.
     */
    private String enter(String header, int menuItem) {
        DVIREntryActivity e = open(DVIREntryActivity.class, entryIntent());
        fill(e, header, "111111");
        shadowOf(e).clickMenuItem(menuItem);
        shadowOf(app).clearNextStartedActivities();
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
        return db("select DVIRNo from DVIREntered order by _id desc").get(0);
    }

    /**
     * Field order of the header strings: truck, trailer, begin odometer, location, remarks.
     */
    private static final int[] HEADER = {R.id.etTruckNo, R.id.etTrailerNo, R.id.etBeginOdometer, R.id.etLocation, R.id.etRemarks};

    private static void fill(Activity e, String header, String codes) {
        // The -1 limit keeps trailing empty parts, so "T-7|TR-9|1200|" clears Location. Fields
        // past the last part are left untouched.
        String[] a = header.split("\\|", -1);
        for (int i = 0; i < a.length; i++) ((EditText) e.findViewById(HEADER[i])).setText(a[i]);
        TableLayout t = e.findViewById(R.id.tlCheckItems);
        // Each digit is a spinner position ('2' - '0' = 2, Defect). Rows past the string's length
        // keep their selection.
        for (int i = 0; i < codes.length(); i++) ((Spinner) ((TableRow) t.getChildAt(i)).getChildAt(1)).setSelection(codes.charAt(i) - '0');
    }

    private static String header(Activity e) {
        List<String> s = new ArrayList<String>();
        for (int id : HEADER) s.add(text(e, id));
        // All five fields are joined even when empty, which gives the trailing "|" seen for a
        // blank Remarks.
        return String.join("|", s);
    }

    private static String checklist(Activity e) {
        TableLayout t = e.findViewById(R.id.tlCheckItems);
        StringBuilder s = new StringBuilder();
        for (int i = 0; i < t.getChildCount(); i++) {
            TableRow row = (TableRow) t.getChildAt(i);
            s.append(i > 0 ? "|" : "").append(((TextView) row.getChildAt(0)).getText()).append('=')
                    .append(((Spinner) row.getChildAt(1)).getSelectedItem());
        }
        return s.toString();
    }

    private static String text(Object parent, int id) {
        // Reads a TextView from either a screen or a list row view.
        View v = parent instanceof Activity ? ((Activity) parent).findViewById(id) : ((View) parent).findViewById(id);
        return ((TextView) v).getText().toString();
    }

    private static void assertDialog(String title, String message) {
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(d.isShowing());
        // The dialogs set their title as a custom view, so its text is read from there.
        assertEquals(title + ": " + message,
                ((TextView) shadowOf(d).getCustomTitleView()).getText() + ": " + shadowOf(d).getMessage());
        // Dismissing means a later action that shows no new dialog leaves this one as the latest,
        // and the isShowing check fails.
        d.dismiss();
    }

    private List<String> db(String sql) {
        TISDBHelper o = new TISDBHelper(app, "TIS.db", null, 1);
        o.openDataBase();
        List<String> out = new ArrayList<String>();
        // A null column joins as the text null, as in "NO|null".
        for (List<String> row : o.selectRecordsFromDBList(sql, null)) out.add(String.join("|", row));
        o.close();
        return out;
    }
}
