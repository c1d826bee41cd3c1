/*
 * Robolectric tests for the login screen and the screens it leads to: usage policy, startup pull,
 * forgot password, and the help and install logins, all run against the stub server rule. Each
 * test types credentials through login, follows the chain of started activities with open, and
 * checks TIS.db through rows along with shared preferences. Every login call builds a fresh
 * TISActivity, so only the database, the preferences and the stub server carry state between
 * calls.
 */
package com.selvavel.tis.activities;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import com.selvavel.tis.DBParameters;
import com.selvavel.tis.R;
import com.selvavel.tis.StubServerRule;
import com.selvavel.tis.TISDBHelper;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import tis.handheld.DataInstallation;
import tis.handheld.PushdatabaseActivity;

import java.util.ArrayList;
import java.util.Arrays;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class LoginTest {
    @Rule public StubServerRule oStub = new StubServerRule();
    private final Application app = RuntimeEnvironment.getApplication();

    /** Opens the login screen as the launcher does; with a user name, types it in and presses Log in. */
    private TISActivity login(String sUser, String sPassword, boolean bRemember) {
        // setup runs the activity through create, start and resume before any field is filled.
        TISActivity a = Robolectric.buildActivity(TISActivity.class).setup().get();
        // With a null user name the screen is only opened, either to check remembered fields or to
        // tap Forgot password.
        if (sUser != null) {
            ((EditText) a.findViewById(R.id.userName)).setText(sUser);
            ((EditText) a.findViewById(R.id.password)).setText(sPassword);
            ((CheckBox) a.findViewById(R.id.rememberMe)).setChecked(bRemember);
            a.findViewById(R.id.btnLogin).performClick();
        }
        return a;
    }

    /** Opens the screen the last started intent names, as Android would. */
    @SuppressWarnings("unchecked")
    private <T extends Activity> T open(Class<T> c) {
        // Removes the next started intent and fails unless it names the expected class. It then
        // builds that activity from the same intent so its extras arrive, and idles the looper.
        Intent i = shadowOf(app).getNextStartedActivity();
        assertEquals(c.getName(), i.getComponent().getClassName());
        T a = Robolectric.buildActivity(c, i).setup().get();
        ShadowLooper.idleMainLooper();
        return a;
    }

    private static ArrayList<ArrayList<String>> rows(String sql) {
        // Opens the app's TIS.db at version 1 and closes it in finally, even when the query
        // throws.
        TISDBHelper oDB = new TISDBHelper(RuntimeEnvironment.getApplication(), "TIS.db", null, 1);
        try {
            return oDB.selectRecordsFromDBList(sql, null);
        } finally {
            oDB.close();
        }
    }

    @Test
    public void firstLoginAsksServerStoresUserAndShowsPolicy() {
        // "Driver1" is typed, but the user name is stored in lower case.
        login("Driver1", "truck111", false);
        // First login stores the server's user data with AcceptedUsagePolicy "0".
        assertEquals(Arrays.asList(Arrays.asList("driver1", "truck111", "Dale", "Harper", "Bayside Drayage Co", "Driver", "0")),
                rows("select UserID, Password, FirstName, LastName, CompanyName, Title, AcceptedUsagePolicy from EmployeeMaster"));
        // The current user is recorded both as a database parameter and in the TISSharedPrefs
        // preferences.
        assertEquals("driver1", new DBParameters().readParameter("CurrentUserID", app, "TIS.db", 1));
        assertEquals("driver1", app.getSharedPreferences("TISSharedPrefs", 0).getString("UserID", ""));
        UserPolicy p = open(UserPolicy.class);
        // The policy screen shows "First Last - Company".
        assertEquals("Dale Harper - Bayside Drayage Co", ((TextView) p.findViewById(R.id.tvUserName)).getText().toString());
    }

    @Test
    public void helpLoginSendsTheDatabase() throws Exception {
        // The reserved name "help" sends the database file to the stub server, byte for byte.
        login("help", "x", false);
        PushdatabaseActivity p = open(PushdatabaseActivity.class);
        assertArrayEquals(java.nio.file.Files.readAllBytes(app.getDatabasePath("TIS.db").toPath()), oStub.oServer.uploadedFiles.get("TIS.db"));
        assertEquals("The database was sent to support.", ((TextView) p.findViewById(R.id.tvMessage)).getText().toString());
        // OK finishes the message screen and starts the login screen again.
        p.findViewById(R.id.btnOK).performClick();
        assertTrue(p.isFinishing());
        open(TISActivity.class);
    }

    @Test
    public void installLoginInstallsSharedDataThenADriverLogsIn() {
        // The reserved install login loads shared data only: 3 importers with a zipcode, 4 users
        // with id > 0, and 7 status types.
        login("install", "setup444", false);
        DataInstallation d = open(DataInstallation.class);
        assertEquals("Installed 3 importers, 4 users and 7 job status types.", ((TextView) d.findViewById(R.id.tvMessage)).getText().toString());
        assertEquals("[[3, 4, 7]]", rows("select (select count(*) from Importer where zipcode <> ''), (select count(*) from EmployeeMaster where id > 0), "
                + "(select count(*) from job_status_type)").toString());
        d.findViewById(R.id.btnOK).performClick();
        open(TISActivity.class);
        // Driver login after installing still opens the policy screen, and does so again on a
        // second login while the policy is unaccepted.
        login("driver1", "truck111", false);
        open(UserPolicy.class);
        login("driver1", "truck111", false);
        open(UserPolicy.class);
    }

    @Test
    public void forgotPasswordRightAnswersOpenProfile() {
        login("driver1", "truck111", false);
        // Clears the policy intent from the first login so open sees the ForgotPassword screen.
        shadowOf(app).clearNextStartedActivities();
        login(null, null, false).findViewById(R.id.btnForgotPW).performClick();
        ForgotPassword f = open(ForgotPassword.class);
        // No answers are held before the first submit.
        assertTrue(!f.oAnswers.has("challenge_answer1") && !f.oAnswers.has("challenge_answer2"));
        assertEquals("What city were you born in?", ((TextView) f.findViewById(R.id.tvchallenge1question)).getText().toString());
        assertEquals("What was your first truck?", ((TextView) f.findViewById(R.id.tvchallenge2question)).getText().toString());
        ((EditText) f.findViewById(R.id.etchallenge1answer)).setText("bakersfield");
        ((EditText) f.findViewById(R.id.etchallenge2answer)).setText("Peterbilt");
        // The lower-case answer "bakersfield" is accepted; correct answers open UserProfile and
        // finish the screen.
        shadowOf(f).clickMenuItem(R.id.submit_answers);
        assertEquals(UserProfile.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        assertTrue(f.isFinishing());
    }

    @Test
    public void policyAcceptStoresFlagAndOpensStartup() {
        login("driver1", "truck111", false);
        // Accept stores "1" and starts HelpActivity with ScreenID IconMeanings, then
        // StartupActivity, in that order.
        open(UserPolicy.class).findViewById(R.id.btnAccept).performClick();
        assertEquals("1", rows("select AcceptedUsagePolicy from EmployeeMaster where UserID = 'driver1'").get(0).get(0));
        Intent help = shadowOf(app).getNextStartedActivity();
        assertEquals(HelpActivity.class.getName(), help.getComponent().getClassName());
        assertEquals("IconMeanings", help.getStringExtra("ScreenID"));
        assertEquals(StartupActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void startupPullsFromServerThenOpensMainScreen() {
        login("driver1", "truck111", false);
        open(UserPolicy.class).findViewById(R.id.btnAccept).performClick();
        // Discards the help intent so open reaches StartupActivity.
        shadowOf(app).getNextStartedActivity();
        StartupActivity s = open(StartupActivity.class);
        assertEquals("3", rows("select count(*) from Importer where zipcode <> ''").get(0).get(0));
        // The pull adds the other users but keeps driver1's id 2, its accepted flag and its stored
        // password.
        assertEquals(Arrays.asList(Arrays.asList("dispatch", "1", "0"), Arrays.asList("driver1", "2", "1"), Arrays.asList("driver2", "3", "0"), Arrays.asList("install", "4", "0")),
                rows("select UserID, id, AcceptedUsagePolicy from EmployeeMaster order by UserID"));
        assertEquals("truck111", rows("select Password from EmployeeMaster where UserID = 'driver1'").get(0).get(0));
        assertEquals("[[1], [2], [5]]", rows("select MsgID from Messages order by MsgID").toString());
        assertEquals("[[101], [102], [103], [104], [105]]", rows("select job_id from jobs order by job_id").toString());
        assertEquals("7", rows("select count(*) from job_status_type").get(0).get(0));
        assertEquals("5", rows("select count(*) from JobCoords").get(0).get(0));
        // Complete is visible once the pull ends; pressing it opens MainActivity and finishes the
        // startup screen.
        View btn = s.findViewById(R.id.btnComplete);
        assertEquals(View.VISIBLE, btn.getVisibility());
        btn.performClick();
        assertEquals(MainActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        assertTrue(s.isFinishing());
    }

    @Test
    public void emptyFieldsAndWrongPasswordsAreRefused() {
        // Empty user name, empty password and wrong password each show their own error. None of
        // them stores a user or starts an activity.
        TextView err = login("", "truck111", false).findViewById(R.id.tvError);
        assertEquals("User name is required.", err.getText().toString());
        err = login("driver1", "", false).findViewById(R.id.tvError);
        assertEquals("Password is required.", err.getText().toString());
        err = login("driver1", "wrong", false).findViewById(R.id.tvError);
        assertEquals("Invalid username or password.", err.getText().toString());
        assertEquals(0, rows("select * from EmployeeMaster").size());
        assertNull(shadowOf(app).getNextStartedActivity());

        login("driver1", "truck111", false);
        shadowOf(app).clearNextStartedActivities();
        // The stub user at index 1 gets a new password; logging in with it is still refused once a
        // user is stored locally.
        oStub.oServer.users.get(1).put("password", "changed");
        err = login("driver1", "changed", false).findViewById(R.id.tvError);
        assertEquals("Invalid username or password.", err.getText().toString());
        assertNull(shadowOf(app).getNextStartedActivity());
        // A second driver is refused with a dialog, and EmployeeMaster keeps its single row.
        login("driver2", "truck222", false);
        assertEquals("User driver2 does not match user in database. There is only one user allowed per device.",
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        assertNull(shadowOf(app).getNextStartedActivity());
        assertEquals(1, rows("select * from EmployeeMaster").size());
    }

    @Test
    public void rememberMeKeepsNameAndPassword() {
        login("driver1", "truck111", true);
        // With Remember me checked, the plain password text is not among the TISlogin preference
        // values.
        assertTrue(!app.getSharedPreferences("TISlogin", 0).getAll().containsValue("truck111"));
        // A fresh login screen is pre-filled with the name and password and has the box ticked.
        TISActivity a = login(null, null, false);
        assertEquals("driver1", ((EditText) a.findViewById(R.id.userName)).getText().toString());
        assertEquals("truck111", ((EditText) a.findViewById(R.id.password)).getText().toString());
        assertTrue(((CheckBox) a.findViewById(R.id.rememberMe)).isChecked());
        shadowOf(app).clearNextStartedActivities();
        a.findViewById(R.id.btnLogin).performClick();
        open(UserPolicy.class);
        // After Forgot password is tapped, the next login screen shows an empty password.
        login(null, null, false).findViewById(R.id.btnForgotPW).performClick();
        assertEquals("", ((EditText) login(null, null, false).findViewById(R.id.password)).getText().toString());
        // Logging in without Remember me keeps the name but clears the password and unticks the
        // box.
        login("driver1", "truck111", true);
        login("driver1", "truck111", false);
        a = login(null, null, false);
        assertEquals("driver1", ((EditText) a.findViewById(R.id.userName)).getText().toString());
        assertEquals("", ((EditText) a.findViewById(R.id.password)).getText().toString());
        assertTrue(!((CheckBox) a.findViewById(R.id.rememberMe)).isChecked());
    }

    @Test
    public void policyShownUntilAcceptedAndDeclineGoesBackToLogin() {
        login("driver1", "truck111", false);
        UserPolicy p = open(UserPolicy.class);
        // Decline finishes the policy screen, returns to login and leaves the flag at "0", so the
        // next login shows the policy again.
        p.findViewById(R.id.btnDecline).performClick();
        assertTrue(p.isFinishing());
        open(TISActivity.class);
        assertEquals("0", rows("select AcceptedUsagePolicy from EmployeeMaster").get(0).get(0));
        login("driver1", "truck111", false);
        p = open(UserPolicy.class);
        assertEquals("Dale Harper - Bayside Drayage Co", ((TextView) p.findViewById(R.id.tvUserName)).getText().toString());
        p.findViewById(R.id.btnAccept).performClick();
        shadowOf(app).clearNextStartedActivities();
        // Once the policy is accepted, login goes straight to StartupActivity with the UserID
        // extra and finishes itself.
        TISActivity a = login("driver1", "truck111", false);
        Intent i = shadowOf(app).getNextStartedActivity();
        assertEquals(StartupActivity.class.getName(), i.getComponent().getClassName());
        assertEquals("driver1", i.getStringExtra("UserID"));
        assertTrue(a.isFinishing());
    }

    @Test
    public void wrongChallengeAnswersShowError() {
        login("driver1", "truck111", false);
        shadowOf(app).clearNextStartedActivities();
        login(null, null, false).findViewById(R.id.btnForgotPW).performClick();
        ForgotPassword f = open(ForgotPassword.class);
        View error = f.findViewById(R.id.tvforgotpwerror);
        // Two pairs with one wrong answer each and a blank pair all show the error, start nothing
        // and keep the form open.
        for (String[] answers : new String[][] {{"Fresno", "Peterbilt"}, {"Bakersfield", "Kenworth"}, {"", ""}}) {
            ((EditText) f.findViewById(R.id.etchallenge1answer)).setText(answers[0]);
            ((EditText) f.findViewById(R.id.etchallenge2answer)).setText(answers[1]);
            shadowOf(f).clickMenuItem(R.id.submit_answers);
            assertEquals(View.VISIBLE, error.getVisibility());
            assertNull(shadowOf(app).getNextStartedActivity());
        }
        assertTrue(!f.isFinishing());
    }

    @Test
    public void startupCleansOldRowsAndResumeAddsNoDuplicates() throws Exception {
        login("driver1", "truck111", false);
        TISDBHelper oDB = new TISDBHelper(app, "TIS.db", null, 1);
        String old = "2000-01-01 00:00:00";
        // Seeds rows dated 2000: job 900 with status 6 and a document, jobs 901 and 902 with
        // statuses 4 and 5, one completed and one pending sync task, and DVIR rows.
        oDB.getWritableDatabase().execSQL("insert into jobs (job_id, date_time, job_status_id, pickup_order_doc_name) values "
                + "('900', '" + old + "', 6, 'po_old.htm'), ('901', '" + old + "', 4, ''), ('902', '" + old + "', 5, '')");
        oDB.getWritableDatabase().execSQL("insert into SyncTasks (RecType, RecID, Queued, Completed) values ('CN', '1', '1', '1'), ('CN', '2', '0', '0')");
        oDB.getWritableDatabase().execSQL("insert into DVIREntered (DVIRNo, DVIRDateTime, CompletedDVIR) values ('d1', '" + old + "', 'YES')");
        oDB.getWritableDatabase().execSQL("insert into DVIRFieldValues (DVIRNo, FieldID, Value) values ('d1', '1', 'OK')");
        oDB.close();
        java.io.File doc = new java.io.File(app.getDir("jobs", 0), "po_old.htm");
        assertTrue(doc.createNewFile());

        open(UserPolicy.class).findViewById(R.id.btnAccept).performClick();
        // Discards the help intent so the next intent is StartupActivity.
        shadowOf(app).getNextStartedActivity();
        Intent i = shadowOf(app).getNextStartedActivity();
        assertEquals(StartupActivity.class.getName(), i.getComponent().getClassName());
        org.robolectric.android.controller.ActivityController<StartupActivity> c = Robolectric.buildActivity(StartupActivity.class, i).setup();
        // Startup removes only old job 900 (status 6) and its document file, keeps 901 and 902,
        // drops the completed sync task and empties both DVIR tables.
        assertEquals("[[101], [102], [103], [104], [105], [901], [902]]", rows("select job_id from jobs order by job_id").toString());
        assertTrue(!doc.exists());
        assertEquals("[[2]]", rows("select RecID from SyncTasks").toString());
        assertEquals(0, rows("select * from DVIREntered").size() + rows("select * from DVIRFieldValues").size());

        // Pause and resume give the same counts as after the first pull plus the two kept jobs, so
        // resuming adds no duplicate rows.
        c.pause().resume();
        assertEquals("[[3, 4, 3, 7, 5, 7]]", rows("select (select count(*) from Importer), (select count(*) from EmployeeMaster), "
                + "(select count(*) from Messages), (select count(*) from jobs), (select count(*) from JobCoords), (select count(*) from job_status_type)").toString());
    }
}
