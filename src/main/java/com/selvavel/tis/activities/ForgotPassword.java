/*
 * Lets a user recover access by answering two challenge questions fetched from a web service, and
 * opens the user profile screen when the server accepts the answers. onCreate only reads the user
 * ID from shared preferences. The views, question text and error panel are wired in
 * onCreateOptionsMenu, which fetches the questions through getChallengeInfo. The submit menu item
 * then calls testAnswers, which sends both answers with the user name and treats a SUCCESS reply
 * as a pass. Because forgotpw is assigned in onCreateOptionsMenu, submission relies on the menu
 * having been created first.
 */
package com.selvavel.tis.activities;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.selvavel.tis.R;
import com.selvavel.tis.webServices.SyncJson;

import org.json.JSONArray;
import org.json.JSONObject;

public class ForgotPassword extends AppCompatActivity {

    private static final String sDBName = "TIS.db";

    EditText etAnswer1;
    EditText etAnswer2;
    LinearLayout forgotpw;

    /**
     * Challenge record from the server; it is an empty object when nothing usable came back.
     */
    JSONObject oAnswers;

    String sUserID = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_forgot_password);

        SharedPreferences prefs = getSharedPreferences("TISSharedPrefs", MODE_PRIVATE);
        // "No Value" is sent as the user name when no UserID was saved.
        sUserID = prefs.getString("UserID", "No Value");
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_forgot_password, menu);

        TextView tvQuestion1 = (TextView) findViewById(R.id.tvchallenge1question);
        TextView tvQuestion2 = (TextView) findViewById(R.id.tvchallenge2question);

        etAnswer1 = (EditText) findViewById(R.id.etchallenge1answer);
        etAnswer2 = (EditText) findViewById(R.id.etchallenge2answer);

        // The response string is used as returned, so the questions are filled only after
        // getChallengeInfo comes back.
        oAnswers = getChallengeInfo();

        try {

            // A missing key makes getString throw JSONException, caught below; the labels not yet
            // set then keep their layout text.
            tvQuestion1.setText(oAnswers.getString("challenge_question1"));
            tvQuestion2.setText(oAnswers.getString("challenge_question2"));

        } catch (Exception e) {

        }


        forgotpw = (LinearLayout)findViewById(R.id.tvforgotpwerror);

        // Any key press hides the error panel, and returning false lets the EditText still handle
        // the key.
        etAnswer1.setOnKeyListener(new View.OnKeyListener() {
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                forgotpw.setVisibility(View.GONE);
                return false;
            }
        });

        etAnswer2.setOnKeyListener(new View.OnKeyListener() {
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                forgotpw.setVisibility(View.GONE);
                return false;
            }
        });

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here. The action bar will
        // automatically handle clicks on the Home/Up button, so long
        // as you specify a parent activity in AndroidManifest.xml.
        int id = item.getItemId();

        //noinspection SimplifiableIfStatement
        boolean bRtnValue = true;

        // A failed check keeps the user here and shows the error panel until the next key press in
        // either answer field.
        if (id == R.id.submit_answers) {
            if(testAnswers()){
                Intent i = new Intent(getApplicationContext(), UserProfile.class);
                startActivity(i);
                // Finishing removes this screen, so Back from the profile does not return to the
                // questions.
                finish();
            } else {
                forgotpw.setVisibility(View.VISIBLE);
            }
        } else {
            bRtnValue = super.onOptionsItemSelected(item);
        }

        return bRtnValue;
    }

    private JSONObject getChallengeInfo() {

        //-------------------------------------------------------
        // Set up necessary json variables
        //-------------------------------------------------------
        JSONObject oSendData = new JSONObject();
        JSONObject oAnswer = new JSONObject();

        //-------------------------------------------------------
        // Load the JSON object with data
        //-------------------------------------------------------
        try {
            oSendData.put("user_name", sUserID);
        } catch (Exception e) {

        }
        //-------------------------------------------------------
        // Create an instance of the SyncJson class
        //-------------------------------------------------------
        SyncJson oChallengeQuestions = new SyncJson();

        //-------------------------------------------------------
        // Set up the object to run
        //-------------------------------------------------------
        oChallengeQuestions.oContext = getApplicationContext();
        oChallengeQuestions.sendString = oSendData.toString();
        // The service receives the user_name object, and the code reads the first object of a JSON
        // array reply for challenge_question1 and challenge_question2.
        oChallengeQuestions.webserviceName = "getChallengeItems.php";

        //-------------------------------------------------------
        // Run the object and return the returned result
        //-------------------------------------------------------
        String sResponse = oChallengeQuestions.SyncData();

        //-------------------------------------------------------
        // Process the result depending on what it is
        //-------------------------------------------------------
        if (!sResponse.toUpperCase().equals("[]")) {
            try {
                oAnswer = new JSONArray(sResponse).getJSONObject(0);
            } catch (Exception e) {

            }
        }
        return oAnswer;
    }

    private boolean testAnswers() {
        boolean bRtnValue = false;

        //-------------------------------------------------------
        // The server checks the answers; only its verdict comes back
        //-------------------------------------------------------
        try {
            JSONObject oSendData = new JSONObject();
            oSendData.put("user_name", sUserID);
            oSendData.put("challenge_answer1", etAnswer1.getText().toString());
            oSendData.put("challenge_answer2", etAnswer2.getText().toString());

            SyncJson oCheckAnswers = new SyncJson();
            oCheckAnswers.oContext = getApplicationContext();
            oCheckAnswers.sendString = oSendData.toString();
            oCheckAnswers.webserviceName = "checkChallengeAnswers.php";

            // Upper-casing makes the check accept success in any letter case; any other reply, or
            // an exception while building or sending, leaves the result false.
            if (oCheckAnswers.SyncData().toUpperCase().equals("SUCCESS")) {
                bRtnValue = true;
            }
        } catch (Exception e) {

        }

        return bRtnValue;
    }
}
