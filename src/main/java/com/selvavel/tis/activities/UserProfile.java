/*
 * Shows and edits the signed-in user's EmployeeMaster row in the local TIS.db database, and lets
 * the user replace their profile photo. onCreate reads the user id from shared preferences, loads
 * the name, email and image file name, and decodes that image from the tis folder on external
 * storage. Saving from the menu checks the password pair, updates the row, queues a "UP" sync task
 * and closes the screen. A new photo, taken by the camera or copied from the gallery into that
 * folder as the user id plus "_image.jpg", saves the row too but queues an "UPhoto" task and keeps
 * the screen open.
 */
package com.selvavel.tis.activities;

import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.selvavel.tis.DateConvertClass;
import com.selvavel.tis.R;
import com.selvavel.tis.TISDBHelper;
import com.selvavel.tis.syncClasses.SyncTasks;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;

public class UserProfile extends AppCompatActivity {

    private static String sAndroidID = "";
    private static final String sDBName = "TIS.db";
    private static final int iVersionVal = 1;
    /**
     * Rows returned by the profile query; each inner list holds the four selected columns in query
     * order: first name, last name, email, image file name.
     */
    private static ArrayList<ArrayList<String>> userArray;
    /**
     * Set in onCreate from shared preferences, or "No Value" when no id is stored; it is used in
     * both SQL statements, in the photo file name and as the sync record id.
     */
    private static String sUserID = "";
    /**
     * File name inside the tis folder, loaded from DriverImageTaken, replaced by either photo flow
     * and written back by every save.
     */
    private String sImageName = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_user_profile);

        SharedPreferences prefs = getSharedPreferences("TISSharedPrefs", Context.MODE_PRIVATE);
        String loggedInUserCompany=prefs.getString("LoggedInUserCompany", "No Value");
        // With the "No Value" default no row is expected to match, so the form opens empty.
        sUserID=prefs.getString("UserID","No Value");

        ImageView mImageView = (ImageView) findViewById(R.id.ivUser);

        // Tapping the photo opens the camera/gallery chooser.
        mImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v)
            {
                selectImage();
            }
        });

        TISDBHelper oDB=new TISDBHelper(getApplicationContext(),sDBName,null,iVersionVal);
        try {
            // Any IOException becomes an unchecked Error, so the activity cannot start without a
            // database.
            oDB.createDataBase();
        } catch (IOException p) {
            throw new Error("Unable to create database");
        }

        oDB.openDataBase();

        String sSQL = "Select FirstName, LastName, EmailAddress, DriverImageTaken ";
        sSQL = sSQL +"from EmployeeMaster ";
        // Quotes in the user id are doubled so they stay inside the SQL literal
        sSQL = sSQL + " where lower(UserID) = lower('" + sUserID.replace("'", "''") + "')";
        Log.d("sSQL", sSQL);
        userArray = oDB.selectRecordsFromDBList(sSQL, null);

        try {
            // A failure to close is only logged; the rows are already in userArray.
            oDB.close();
        } catch (Throwable throwable) {
            throwable.printStackTrace();
        }

        String sFirstName="";
        String sLastName="";
        String sEmailAddress="";

        // If several rows match the case-insensitive id, the loop keeps the last one's values;
        // with no match the fields stay empty.
        if (userArray.size() > 0) {
            for(ArrayList<String> sValue : userArray)
            {
                sFirstName = sValue.get(0);
                sLastName = sValue.get(1);
                sEmailAddress = sValue.get(2);
                sImageName = sValue.get(3);
            }
        }

        EditText etFirstName = (EditText) findViewById(R.id.etFirstName);
        etFirstName.setText(sFirstName);

        EditText etLastName = (EditText) findViewById(R.id.etLastName);
        etLastName.setText(sLastName);

        EditText etEmailAddress = (EditText) findViewById(R.id.etEmailAddress);
        etEmailAddress.setText(sEmailAddress);

        try {
            //This is where to get the file path stored in the DB
            File storageDir = new File(Environment.getExternalStorageDirectory() + "/tis");
            File f = new File(storageDir, sImageName);
            FileInputStream in = new FileInputStream(f);
            BitmapFactory.Options bitmapOptions = new BitmapFactory.Options();
            // Subsampling keeps memory low; the decoder rounds 10 down to 8, so a 4000x3000 photo
            // decodes to about 500x375.
            bitmapOptions.inSampleSize = 10;
            Bitmap bitmap = BitmapFactory.decodeStream(in, null, bitmapOptions);
            in.close();

            mImageView.setImageBitmap(bitmap);
        }
        catch (Exception e)
        {
            // A missing or unreadable image file is only logged and the view keeps its layout
            // image.
            e.printStackTrace();
        }
    }

    @Override
    public void onResume()
    {
        super.onResume();
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_user_profile, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here. The action bar will
        // automatically handle clicks on the Home/Up button, so long
        // as you specify a parent activity in AndroidManifest.xml.
        boolean rtnValue=true;
        int id = item.getItemId();

        if (id == R.id.action_save) {
            // Mode 1 queues a "UP" profile sync and closes the screen after saving.
            saveData(1);
        }
        else if (id == R.id.action_cancel) {
            finish();
        }
        else if (id == R.id.action_signature) {
            Intent i = new Intent(getApplicationContext(), SigCapture.class);
            // "USER" tells the signature screen that the capture is for this user.
            i.putExtra("InType", "USER");
            startActivity(i);
        }
        else if (id == R.id.action_help) {
            Intent i = new Intent(getApplicationContext(), HelpActivity.class);
            i.putExtra("ScreenID", "UserProfile");
            startActivity(i);
        }
        else if (id == R.id.action_about) {
            Intent i = new Intent(getApplicationContext(), AboutActivity.class);
            startActivity(i);
        }
        else
        {
            rtnValue = super.onOptionsItemSelected(item);
        }

        return rtnValue;
    }

    /**
     * iExit selects both the sync task and whether to finish: 1 comes from the Save menu item, 0
     * from the photo flows, which stay on this screen.
     */
    private void saveData(int iExit) {
        EditText etFirstName = (EditText) findViewById(R.id.etFirstName);
        EditText etLastName = (EditText) findViewById(R.id.etLastName);
        EditText etEmailAddress = (EditText) findViewById(R.id.etEmailAddress);
        EditText etPassword = (EditText) findViewById(R.id.etPassword);
        EditText etConfirmPassword = (EditText) findViewById(R.id.etConfirmPassword);
        TextView tvError = (TextView) findViewById(R.id.tvError);

        String sFirstName = etFirstName.getText().toString();
        String sLastName = etLastName.getText().toString();
        String sEmailAddress = etEmailAddress.getText().toString();
        String sPassword = etPassword.getText().toString();
        String sConfirmPassword = etConfirmPassword.getText().toString();

        // A mismatch blocks saving only when a new password was typed; an empty password with any
        // confirm text saves and leaves the stored password unchanged.
        if ((!sPassword.equals(sConfirmPassword)) && (sPassword.length() > 0))
        {
            // Nothing is written and the screen stays open, even when called from Save.
            tvError.setVisibility(View.VISIBLE);
        }
        else
        {
            try {
                TISDBHelper oDB = new TISDBHelper(getApplicationContext(), sDBName, null, iVersionVal);

                // An IOException here or from the update is caught below and only logged, so no
                // sync task is queued.
                oDB.createDataBase();
                oDB.openDataBase();

                ContentValues oValues = new ContentValues();
                oValues.put("FirstName", sFirstName);
                oValues.put("LastName", sLastName);
                oValues.put("EmailAddress", sEmailAddress);
                // Writing the image name back is how a newly taken or copied photo becomes part of
                // the row.
                oValues.put("DriverImageTaken", sImageName);

                // remember-me shows this stored password; no plain-text copy goes into the preferences
                if (sPassword.length() > 0)
                {
                    oValues.put("Password", sPassword);
                }

                // Only the id is lowercased here, unlike the load query, so the row matches only
                // when the stored UserID is already lower case.
                oDB.updateRecordsInDB("EmployeeMaster", "UserID = '" + sUserID.toLowerCase().replace("'", "''") + "'", oValues);

                oDB.close();

                // Queued only after the update returns without throwing.
                queueTheUpdates(iExit);
            }
            catch (Exception ex)
            {
                Log.d("Error:", ex.toString());
            }

            // Runs even when the save threw, so Save always leaves the screen once the passwords
            // agree.
            if (iExit ==1) {
                finish();
            }
        }
    }

    /**
     * Fills the static fields of SyncTasks and then calls write(); any value other than 0 or 1
     * queues nothing.
     */
    private void queueTheUpdates(int iUpdateType) {
        DateConvertClass oDateConvertClass = new DateConvertClass();
        oDateConvertClass.oContext = getApplicationContext();
        // Timestamp for the task, taken from DateConvertClass's GMT helper.
        String sCurrentDateTime = oDateConvertClass.GMTTimestamp();

        if (iUpdateType == 1) {
            SyncTasks.oContext = getApplicationContext();
            SyncTasks.sRecType = "UP";
            // Profile tasks are keyed by user id, photo tasks below by the image file name.
            SyncTasks.sRecID = sUserID;
            SyncTasks.sDateTime = sCurrentDateTime;
            // New tasks start as not queued and not completed, with empty times for both.
            SyncTasks.sQueued = "0";
            SyncTasks.sDateTimeQueued = "";
            SyncTasks.sCompleted = "0";
            SyncTasks.sDateTimeCompleted = "";
            SyncTasks.write();
        }

        if (iUpdateType == 0) {
            SyncTasks.oContext = getApplicationContext();
            SyncTasks.sRecType = "UPhoto";
            SyncTasks.sRecID = sImageName;
            SyncTasks.sDateTime = sCurrentDateTime;
            SyncTasks.sQueued = "0";
            SyncTasks.sDateTimeQueued = "";
            SyncTasks.sCompleted = "0";
            SyncTasks.sDateTimeCompleted = "";
            SyncTasks.write();
        }
    }

    /**
     * The request codes used here, 1 for the camera and 2 for the gallery, are the ones
     * onActivityResult branches on.
     */
    private void selectImage() {
        final CharSequence[] options = { "Take Photo", "Choose from Gallery","Cancel" };

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("Add Photo!");
        builder.setItems(options, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int item) {
                if (options[item].equals("Take Photo")) {
                    Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                    File storageDir = new File(Environment.getExternalStorageDirectory() + "/tis");
                    // If the tis folder neither exists nor can be made, the camera is not launched
                    // and nothing happens.
                    if (storageDirExists(storageDir)) {
                        // A fixed per-user name, so each new photo overwrites the last; user
                        // "jsmith" gives "jsmith_image.jpg".
                        sImageName = sUserID + "_image.jpg";
                        // EXTRA_OUTPUT makes the camera write the full image to this file, so the
                        // result intent carries no image data to read.
                        intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(new File(storageDir, sImageName)));
                        startActivityForResult(intent, 1);
                    }
                } else if (options[item].equals("Choose from Gallery")) {
                    Intent intent = new Intent(Intent.ACTION_PICK,  android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                    // The gallery returns a content URI for the chosen image in the result intent.
                    startActivityForResult(intent, 2);
                } else if (options[item].equals("Cancel")) {
                    dialog.dismiss();
                }
            }
        });
        builder.show();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        ImageView mImageView = (ImageView) findViewById(R.id.ivUser);
        // The view is looked up before the branches so both can show the new thumbnail.
        super.onActivityResult(requestCode, resultCode, data);

        // Cancelled or failed results are ignored and the old image stays.
        if (resultCode == RESULT_OK) {
            File storageDir = new File(Environment.getExternalStorageDirectory() + "/tis");
            if (storageDirExists(storageDir)) {
                if (requestCode == 1) {
                    try {
                        // The name is set again because the activity may have been recreated while
                        // the camera ran, which resets instance fields.
                        sImageName = sUserID + "_image.jpg";
                        File f = new File(storageDir, sImageName);
                        FileInputStream in = new FileInputStream(f);
                        BitmapFactory.Options bitmapOptions = new BitmapFactory.Options();
                        bitmapOptions.inSampleSize = 10;
                        Bitmap bitmap = BitmapFactory.decodeStream(in, null, bitmapOptions);
                        in.close();

                        mImageView.setImageBitmap(bitmap);

                        // Saves the whole form, including any typed password, and queues the photo
                        // upload without closing.
                        saveData(0);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } else if (requestCode == 2) {
                    // The media store DATA column turns the content URI into a file path that can
                    // be copied.
                    Uri selectedImage = data.getData();
                    String[] filePath = {MediaStore.Images.Media.DATA};
                    Cursor c = getContentResolver().query(selectedImage, filePath, null, null, null);
                    // The code reads the first row directly, expecting the query to return one.
                    c.moveToFirst();
                    int columnIndex = c.getColumnIndex(filePath[0]);
                    String picturePath = c.getString(columnIndex);
                    c.close();

                    //Image to source - target
                    String sDestinationPath = new File(Environment.getExternalStorageDirectory() + "/tis").toString();
                    sImageName = sUserID + "_image.jpg";
                    File Destination = new File(sDestinationPath, sImageName);
                    File Origination = new File(picturePath);

                    // Copy errors are logged inside copyFile, so the decode below may read an
                    // older file or fail.
                    copyFile(Origination, Destination);

                    try {
                        FileInputStream in = new FileInputStream(Destination.toString());
                        BitmapFactory.Options bitmapOptions = new BitmapFactory.Options();
                        bitmapOptions.inSampleSize = 10;
                        Bitmap thumbnail = BitmapFactory.decodeStream(in, null, bitmapOptions);
                        in.close();
                        Log.w("path of image from gallery......*******.........", "" + Destination.toString());
                        mImageView.setImageBitmap(thumbnail);

                        saveData(0);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        }
    }

    /**
     * mkdir creates only the last folder level; the result is false when the folder is missing and
     * cannot be created.
     */
    private boolean storageDirExists(File storageDir) {
        Boolean bRtnValue = true;
        if (!storageDir.exists()) {
            bRtnValue = storageDir.mkdir();
        }
        return bRtnValue;
    }

    /**
     * Copies inFile to outFile only when the tis folder exists or can be made; any error is logged
     * and the copy stops.
     */
    private void copyFile(File inFile, File outFile) {
        try {
            File storageDir = new File(Environment.getExternalStorageDirectory() + "/tis");
            if (storageDirExists(storageDir)) {
                InputStream in = new FileInputStream(inFile);
                OutputStream out = new FileOutputStream(outFile);

                byte[] buffer = new byte[1024];
                int read;

                // read returns the byte count, or -1 at end of file, and only that count is
                // written, so a 2500-byte file is copied as 1024, 1024 and 452 bytes.
                while ((read = in.read(buffer)) != -1) {
                    out.write(buffer, 0, read);
                }
                in.close();

                // write the output file (You have now copied the file)
                out.flush();
                out.close();
            }
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }
}
