/*
 * Shows an information screen. Five text views in the layout each hold a placeholder token, and
 * onCreate swaps it for a value: the app version saved in shared preferences, or the device's OS
 * release, model, manufacturer and serial from Build. The OK button closes the screen.
 */
package com.selvavel.tis.activities;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.selvavel.tis.R;

public class AboutActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_about);

        // This is the same preference file the other screens read. A missing key yields the
        // literal "No Value", which then appears in place of the token.
        SharedPreferences prefs = getSharedPreferences("TISSharedPrefs", MODE_PRIVATE);

        String sLoggedInUserCompany = prefs.getString("LoggedInUserCompany", "No Value");
        String sCurrentVersion = prefs.getString("TISVersion", "No Value");

        TextView tvVersion = (TextView) findViewById(R.id.tvVersion);
        // Each label is read back from the inflated layout and only the token inside it is
        // replaced, so the rest of the wording stays as the layout defines it. Text without the
        // token is left unchanged. For example, "Version RELNUM" with a stored "2.1" becomes
        // "Version 2.1".
        String sVersionText = tvVersion.getText().toString();
        sVersionText = sVersionText.replace("RELNUM", sCurrentVersion);

        TextView tvOSVersion = (TextView) findViewById(R.id.tvOSVersion);
        String sOSVersionText = tvOSVersion.getText().toString();
        sOSVersionText = sOSVersionText.replace("OSVERSIONNUM",Build.VERSION.RELEASE);

        TextView tvDeviceName= (TextView) findViewById(R.id.tvDeviceName);
        String sDeviceNameText = tvDeviceName.getText().toString();
        sDeviceNameText = sDeviceNameText.replace("DEVICENAME",Build.MODEL);

        TextView tvDeviceManufactrer = (TextView) findViewById(R.id.tvDeviceManufacturer);
        String sDeviceManufactrerText = tvDeviceManufactrer.getText().toString();
        sDeviceManufactrerText = sDeviceManufactrerText.replace("DEVICEMANUFACTURER",Build.MANUFACTURER);

        TextView tvDeviceSerial = (TextView) findViewById(R.id.tvDeviceSerial);
        String sDeviceSerialText = tvDeviceSerial.getText().toString();
        sDeviceSerialText = sDeviceSerialText.replace("SERIALNUM",Build.SERIAL);

        // The texts are written back only after all five replacements are built, so each view is
        // set once.
        tvVersion.setText(sVersionText);
        tvOSVersion.setText(sOSVersionText);
        tvDeviceName.setText(sDeviceNameText);
        tvDeviceManufactrer.setText(sDeviceManufactrerText);
        tvDeviceSerial.setText(sDeviceSerialText);

        Button btnOK = (Button) findViewById(R.id.btnOK);
        btnOK.setOnClickListener(new View.OnClickListener() {
            // finish closes this screen and returns to the screen that started it, such as the
            // About menu item on the message and DVIR screens.
            public void onClick(View v) {
                finish();
            }
        });
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_about, menu);
        return true;
    }

    /**
     * The settings item is consumed without any action; any other item goes to the default
     * handling.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here. The action bar will
        // automatically handle clicks on the Home/Up button, so long
        // as you specify a parent activity in AndroidManifest.xml.
        int id = item.getItemId();

        //noinspection SimplifiableIfStatement
        if (id == R.id.action_settings) {
            return true;
        }

        return super.onOptionsItemSelected(item);
    }
}
