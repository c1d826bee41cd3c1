/*
 * Robolectric tests of the profile, settings, date conversion, help, about and software upgrade
 * code, reusing login, q and runQueued from MessagesTest. Profile edits and photos are written to
 * EmployeeMaster and queued as UP or UPhoto SyncTasks, and runQueued checks that they reach the
 * stub server's users and uploadedFiles. Settings and DateConvertClass share the DateFormat
 * parameter kept by DBParameters in TIS.db. The date test changes the JVM's default time zone and
 * locale and restores them in finally.
 */
package com.selvavel.tis.activities;

import android.app.Activity;
import android.app.Application;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.selvavel.tis.DBParameters;
import com.selvavel.tis.DateConvertClass;
import com.selvavel.tis.R;
import com.selvavel.tis.SoftwareUpgrade;
import com.selvavel.tis.StubServerRule;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowContentResolver;

import java.io.File;
import java.nio.file.Files;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

import static com.selvavel.tis.activities.MessagesTest.login;
import static com.selvavel.tis.activities.MessagesTest.q;
import static com.selvavel.tis.activities.MessagesTest.runQueued;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ProfileSettingsTest {
    @Rule public StubServerRule oStub = new StubServerRule();
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Reads and writes parameters in TIS.db version 1, the same database the screens use.
     */
    private final DBParameters oParams = new DBParameters();

    @Test
    public void profileSaveStoresNamesEmailPasswordAndReachesTheServer() throws Exception {
        oStub.oServer.users.get(1).put("username", "Driver1");  // mixed case on the server, lower-cased on the device
        login();
        UserProfile a = Robolectric.buildActivity(UserProfile.class, new Intent(app, UserProfile.class)).setup().get();
        // The form is filled from the logged-in user's EmployeeMaster row.
        assertEquals("Dale Harper dharper@bayside-drayage.example", text(a, R.id.etFirstName) + " " + text(a, R.id.etLastName) + " " + text(a, R.id.etEmailAddress));
        ((EditText) a.findViewById(R.id.etFirstName)).setText("Dalton");
        ((EditText) a.findViewById(R.id.etEmailAddress)).setText("driver+road@example.com");
        ((EditText) a.findViewById(R.id.etPassword)).setText("Haul&Go25");
        ((EditText) a.findViewById(R.id.etConfirmPassword)).setText("Haul&Go25");
        shadowOf(a).clickMenuItem(R.id.action_save);
        assertTrue(a.isFinishing());
        assertEquals("[[Dalton, Harper, driver+road@example.com, Haul&Go25]]",
                q("select FirstName, LastName, EmailAddress, Password from EmployeeMaster where UserID = 'driver1'").toString());
        // None of the values in TISlogin equals the new password.
        assertTrue(!app.getSharedPreferences("TISlogin", 0).getAll().containsValue("Haul&Go25"));
        app.getSharedPreferences("TISlogin", 0).edit().putBoolean("remember_me", true).commit();
        // With remember_me on, the login screen still fills in the new password, so that field is
        // not taken from TISlogin.
        assertEquals("Haul&Go25", text(Robolectric.buildActivity(TISActivity.class).setup().get(), R.id.password));
        // One UP task is queued, keyed by the user id.
        assertEquals("[[UP, driver1]]", q("select RecType, RecID from SyncTasks").toString());

        runQueued();
        Map<String, String> u = oStub.oServer.users.get(1);
        assertEquals("Dalton Harper driver+road@example.com Haul&Go25",
                u.get("first_name") + " " + u.get("last_name") + " " + u.get("email_address") + " " + u.get("password"));
        assertEquals("[[1]]", q("select Completed from SyncTasks").toString());
    }

    @Test
    public void passwordMismatchShowsErrorAndSavesNothing() throws Exception {
        login();
        // The three cases are a mismatch, an empty confirmation and an empty password. Only the
        // empty password saves. For example, {"", "rig2"} hides the error, finishes the screen,
        // changes the first name to Dalton, keeps truck111 and queues one UP task.
        for (String[] p : new String[][] {{"rig1", "rig2"}, {"rig1", ""}, {"", "rig2"}}) {
            UserProfile a = Robolectric.buildActivity(UserProfile.class).setup().get();
            ((EditText) a.findViewById(R.id.etFirstName)).setText("Dalton");
            ((EditText) a.findViewById(R.id.etPassword)).setText(p[0]);
            ((EditText) a.findViewById(R.id.etConfirmPassword)).setText(p[1]);
            shadowOf(a).clickMenuItem(R.id.action_save);
            boolean bSaved = p[0].isEmpty();
            assertEquals(bSaved ? View.GONE : View.VISIBLE, a.findViewById(R.id.tvError).getVisibility());
            assertEquals(bSaved, a.isFinishing());
            // The saving case comes last, so the two earlier cases still find the original first
            // name.
            assertEquals("[[" + (bSaved ? "Dalton" : "Dale") + ", truck111]]",
                    q("select FirstName, Password from EmployeeMaster where UserID = 'driver1'").toString());
            assertEquals(bSaved ? 1 : 0, q("select * from SyncTasks where RecType = 'UP'").size());
        }
    }

    @Test
    public void photoFromCameraOrGalleryIsStoredAndUploaded() throws Exception {
        login();
        ActivityController<UserProfile> oCtl = Robolectric.buildActivity(UserProfile.class).setup();
        UserProfile a = oCtl.get();
        // The camera writes its picture under the tis folder on external storage, named from the
        // user id.
        File fTis = new File(Environment.getExternalStorageDirectory(), "tis");

        a.findViewById(R.id.ivUser).performClick();
        // Item 0 of the chooser opens the camera, and item 1 below opens the gallery.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        ShadowActivity.IntentForResult r = shadowOf(a).getNextStartedActivityForResult();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, r.intent.getAction());
        Uri out = r.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        assertEquals(new File(fTis, "driver1_image.jpg").getPath(), out.getPath());
        // Writes the file the camera app would have written.
        Files.write(new File(out.getPath()).toPath(), "camera shot".getBytes("UTF-8"));
        // The activity is recreated before the result arrives, and the result goes to the new
        // instance.
        a = oCtl.recreate().get();
        shadowOf(a).callOnActivityResult(r.requestCode, Activity.RESULT_OK, null);
        assertEquals("[[driver1_image.jpg]]", q("select DriverImageTaken from EmployeeMaster where UserID = 'driver1'").toString());
        assertEquals("[[UPhoto, driver1_image.jpg]]", q("select RecType, RecID from SyncTasks").toString());
        runQueued();
        assertArrayEquals("camera shot".getBytes("UTF-8"), oStub.oServer.uploadedFiles.get("driver1_image.jpg"));

        final File fPicked = new File(app.getCacheDir(), "gallery.jpg");
        Files.write(fPicked.toPath(), "gallery picture".getBytes("UTF-8"));
        ShadowContentResolver.registerProviderInternal("media", new ContentProvider() {
            public boolean onCreate() { return true; }
            public Cursor query(Uri u, String[] c, String s, String[] a, String o) {
                MatrixCursor m = new MatrixCursor(c);
                m.addRow(new Object[] {fPicked.getPath()});
                return m;
            }
            public String getType(Uri u) { return null; }
            public Uri insert(Uri u, ContentValues v) { return null; }
            public int delete(Uri u, String s, String[] a) { return 0; }
            public int update(Uri u, ContentValues v, String s, String[] a) { return 0; }
        });
        a.findViewById(R.id.ivUser).performClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        r = shadowOf(a).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_PICK, r.intent.getAction());
        // The id in the result URI is ignored by the provider above.
        shadowOf(a).receiveResult(r.intent, Activity.RESULT_OK, new Intent().setData(Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "7")));
        // The camera upload is done, and the gallery picture queues a second task under the same
        // file name.
        assertEquals("[[UPhoto, driver1_image.jpg, 1], [UPhoto, driver1_image.jpg, 0]]", q("select RecType, RecID, Completed from SyncTasks order by _id").toString());
        runQueued();
        // The gallery bytes replace the camera upload on the server.
        assertArrayEquals("gallery picture".getBytes("UTF-8"), oStub.oServer.uploadedFiles.get("driver1_image.jpg"));
    }

    @Test
    public void settingsStoreDateFormatAndDebugMode() {
        // The stored DateFormat decides which spinner position is selected when the screen opens.
        oParams.updateParameter("DateFormat", "2", app, "TIS.db", 1);
        SettingsActivity a = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        Spinner spDate = a.findViewById(R.id.spSettingDate);
        Spinner spDebug = a.findViewById(R.id.spDebug);
        assertEquals(4, spDate.getAdapter().getCount());
        // The fourth sample shows a day/month date with a time and a suffix after it.
        assertTrue(spDate.getAdapter().getItem(3).toString().matches("\\d\\d/\\d\\d/\\d{4} \\d\\d:\\d\\d .+"));
        assertEquals(2, spDate.getSelectedItemPosition());
        assertEquals("2 0", param("DateFormat") + " " + param("DebugMode"));

        spDate.setSelection(3);
        spDebug.setSelection(1);
        // The selections are stored as soon as the spinner callbacks run, with no save action.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("3 1", param("DateFormat") + " " + param("DebugMode"));
        // Opening settings logs these device details under the SettingsActivity class.
        assertEquals("[[Device Manufacturer: " + Build.MANUFACTURER + "], [Device Model: " + Build.MODEL + "], [Device Serial #: " + Build.SERIAL
                + "], [Device OS Version #: " + Build.VERSION.RELEASE + "]]", q("select distinct Message from Logs where Class = 'SettingsActivity'").toString());
    }

    @Test
    public void dateConvertFollowsEachDateFormat() {
        TimeZone oZone = TimeZone.getDefault();
        Locale oLocale = Locale.getDefault();
        // GMT+05:30 turns 17:07 GMT into 22:37 local on the same day. The four formats show this
        // as month/day or day/month, each in 24-hour or 12-hour form.
        TimeZone.setDefault(TimeZone.getTimeZone("GMT+05:30"));
        Locale.setDefault(Locale.US);
        try {
            DateConvertClass d = new DateConvertClass();
            d.oContext = app;
            String[] aLocal = {"03/05/2024 22:37", "03/05/2024 10:37 PM", "05/03/2024 22:37", "05/03/2024 10:37 PM"};
            for (int i = 0; i < aLocal.length; i++) {
                oParams.updateParameter("DateFormat", String.valueOf(i), app, "TIS.db", 1);
                assertEquals(aLocal[i], d.GMTToLocal("2024-03-05 17:07:00"));
                assertEquals("2024-03-05 17:07:00", d.LocalToGMT(aLocal[i]));
            }
            // Text in the other direction's shape gives "Invalid" rather than throwing.
            assertEquals("Invalid", d.LocalToGMT("2024-03-05 17:07:00"));
            assertEquals("Invalid", d.GMTToLocal("03/05/2024 22:37"));
            // An empty DateFormat falls back to the first format and logs one row under the class
            // name checked below.
            oParams.updateParameter("DateFormat", "", app, "TIS.db", 1);
            assertEquals("03/05/2024 22:37", d.GMTToLocal("2024-03-05 17:07:00"));
            assertEquals(1, q("select * from Logs where Class = 'DateConvertClass.GMTToLocal(1)'").size());
            // one of the two dates is always in the other daylight-saving period than today
            TimeZone.setDefault(TimeZone.getTimeZone("America/Los_Angeles"));
            // Los Angeles is 8 hours behind GMT in January and 7 in July, so 18:30 GMT shows as
            // 10:30 and 11:30. The empty DateFormat still selects the first format here.
            assertEquals("01/15/2024 10:30 07/15/2024 11:30", d.GMTToLocal("2024-01-15 18:30:00") + " " + d.GMTToLocal("2024-07-15 18:30:00"));
            assertEquals("2024-01-15 18:30:00 2024-07-15 18:30:00", d.LocalToGMT("01/15/2024 10:30") + " " + d.LocalToGMT("07/15/2024 11:30"));
        } finally {
            TimeZone.setDefault(oZone);
            Locale.setDefault(oLocale);
        }
    }

    @Test
    public void helpShowsEachScreensPageAndAboutFillsItsTokens() throws Exception {
        for (String sID : new String[] {"MainActivity", "IconMeanings", "UserPolicy", "UserMessages", "CreateCommActivity", "JobsDetailActivity",
                "DVIRActivity", "DVIRSelectActivity", "DVIREntryActivity", "DVIRReportsActivity", "DVIRCOmpleteReportsActivity", "UserProfile"}) {
            HelpActivity h = Robolectric.buildActivity(HelpActivity.class, new Intent(app, HelpActivity.class).putExtra("ScreenID", sID)).setup().get();
            String sUrl = shadowOf((WebView) h.findViewById(R.id.wvHelpText)).getLastLoadedUrl();
            assertTrue(sUrl, sUrl.matches("file:///android_asset/\\w+\\.htm"));
            app.getAssets().open(sUrl.substring(22)).close();
            h.findViewById(R.id.btnOK).performClick();
            assertTrue(h.isFinishing());
        }

        // The About screen is checked after a login.
        login();
        AboutActivity a = Robolectric.buildActivity(AboutActivity.class).setup().get();
        assertEquals("Version 1.0|Android " + Build.VERSION.RELEASE + "|Device " + Build.MODEL + "|Manufacturer " + Build.MANUFACTURER + "|Serial " + Build.SERIAL,
                text(a, R.id.tvVersion) + "|" + text(a, R.id.tvOSVersion) + "|" + text(a, R.id.tvDeviceName) + "|"
                        + text(a, R.id.tvDeviceManufacturer) + "|" + text(a, R.id.tvDeviceSerial));
        a.findViewById(R.id.btnOK).performClick();
        assertTrue(a.isFinishing());
    }

    @Test
    public void softwareUpgradeReadsVersionAndDownloadsTheUpdate() throws Exception {
        // The stub server's address is read from the REST_BASE_URL parameter.
        String sBase = param("REST_BASE_URL");
        SoftwareUpgrade u = new SoftwareUpgrade();
        u.GetVersionFromServer(sBase + "version.txt");
        assertEquals("1.0.2", u.sNextVersion);
        u.Update(sBase + "update.apk", app);
        // Update saves the download as oms.apk in the app's files directory.
        File fApk = new File(app.getFilesDir(), "oms.apk");
        assertArrayEquals(oStub.oServer.updateFile, Files.readAllBytes(fApk.toPath()));

        SoftwareUpgrade down = new SoftwareUpgrade();
        // Nothing listens on port 1 of the loopback address. The version stays null, and the
        // failed download leaves the earlier file as it was.
        down.GetVersionFromServer("http://127.0.0.1:1/version.txt");
        assertNull(down.sNextVersion);
        down.Update("http://127.0.0.1:1/update.apk", app);
        assertArrayEquals(oStub.oServer.updateFile, Files.readAllBytes(fApk.toPath()));
    }

    /**
     * Reads a parameter from TIS.db version 1 as a string.
     */
    private String param(String sName) {
        return oParams.readParameter(sName, app, "TIS.db", 1);
    }

    /**
     * Text of a TextView on the given activity, as a plain string.
     */
    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }
}
