/*
 * Runs the app headless under Robolectric and prints each screen's visible text. The rule field
 * starts a local server and points REST_BASE_URL at it before start() runs. start() builds the
 * launcher screen and optionally logs in. It then keeps taking the next started activity intent,
 * building that screen and printing it. Clicks on accept or complete can start more screens, which
 * later turns of the loop pick up. show and print walk each view tree recursively.
 */
package com.selvavel.tis;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.selvavel.tis.activities.TISActivity;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the app: the server stand-in, then the launcher screen under Robolectric, and prints what
 * each screen shows. With -Dlogin=user:password it logs in and follows the screens the app opens,
 * pressing the one button that leads on (accept the policy, go on after the startup sync).
 * Not part of the test suite (README: the start command).
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {
    @Rule public StubServerRule oStub = new StubServerRule();

    @Test
    public void start() {
        Activity oScreen = Robolectric.buildActivity(TISActivity.class).setup().get();
        show(oScreen);
        String sLogin = System.getProperty("login");
        // Without the property only the launcher is printed. The user name is the text before the
        // first colon, and the limit of 2 keeps later colons in the password, so "ann:a:b" logs in
        // ann with a:b.
        if (sLogin == null) return;
        ((EditText) oScreen.findViewById(R.id.userName)).setText(sLogin.split(":")[0]);
        ((EditText) oScreen.findViewById(R.id.password)).setText(sLogin.split(":", 2)[1]);
        oScreen.findViewById(R.id.btnLogin).performClick();
        show(oScreen);
        Intent oIntent;
        // getNextStartedActivity removes the intent it returns, so the loop ends once no screen
        // has started another.
        while ((oIntent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null) {
            oScreen = Robolectric.buildActivity(classOf(oIntent), oIntent).setup().get();
            // Runs work the new screen posted to the main looper, so the printout shows its
            // result.
            ShadowLooper.idleMainLooper();
            show(oScreen);
            // Both ids are tried in order, so a screen holding both gets both clicks.
            for (int iNext : new int[] {R.id.btnAccept, R.id.btnComplete}) {
                if (oScreen.findViewById(iNext) != null) oScreen.findViewById(iNext).performClick();
            }
        }
    }

    @SuppressWarnings("unchecked")
    private static Class<? extends Activity> classOf(Intent oIntent) {
        try {
            // The intent's component class is loaded by name and cast unchecked, which is why the
            // method suppresses the warning.
            return (Class<? extends Activity>) Class.forName(oIntent.getComponent().getClassName());
        } catch (ClassNotFoundException e) {
            throw new RuntimeException(e);
        }
    }

    private static void show(Activity oScreen) {
        System.out.println("== " + oScreen.getClass().getSimpleName() + " (" + oScreen.getTitle() + ")");
        print(oScreen.getWindow().getDecorView(), "");
    }

    private static void print(View v, String sIndent) {
        // A hidden view's children are skipped with it.
        if (v.getVisibility() != View.VISIBLE) return;
        if (v instanceof TextView && ((TextView) v).getText().length() > 0) {
            System.out.println(sIndent + v.getClass().getSimpleName() + ": " + ((TextView) v).getText());
        } else if (v instanceof android.widget.ListView) {
            android.widget.ListView lv = (android.widget.ListView) v;
            // Rows are built fresh from the adapter, so rows the list never laid out are printed
            // too, indented two spaces.
            for (int i = 0; i < lv.getAdapter().getCount(); i++) {
                View oRow = lv.getAdapter().getView(i, null, lv);
                System.out.println(sIndent + "row " + i + ":");
                print(oRow, sIndent + "  ");
            }
        }
        // Adapter views are not descended, so list rows are not printed a second time.
        if (v instanceof ViewGroup && !(v instanceof android.widget.AdapterView)) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) print(((ViewGroup) v).getChildAt(i), sIndent);
        }
    }
}
