package com.selvavel.tis.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.SQLException;
import android.graphics.Color;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.os.StrictMode;
import android.provider.Settings;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import com.selvavel.tis.DBLogs;
import com.selvavel.tis.DBParameters;
import com.selvavel.tis.R;
import com.selvavel.tis.TISDBHelper;
import com.selvavel.tis.syncClasses.TISCommon;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class TISActivity extends Activity{
	private String sAndroidID;
	private String sCurrentVersion;
	private String sRestBaseURL;
	private String sSoftwareName, sSoftwareUpdateVersionCheck, sSoftwareUpdateURL;
	private String sLoggedInUserCompany = "";
	static String sDeviceID;
	private static String[] deviceInfoArray;
	private String sUserID = "";
	private static String[] userInfoArray;
	private static final String sDBName = "TIS.db";
	static int iVersionVal = 1;
	private static boolean debug_mode = false;   // default mode.  setting can be changed in the DB

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		DBParameters oDBParameters = new DBParameters();
		// Set the debug_mode to true if DebugMode is set to 1 in the DB
		try {
			if (oDBParameters.readParameter("DebugMode", getApplicationContext(), sDBName, iVersionVal).equals("1"))
				debug_mode = true;
			else
				debug_mode = false;
			oDBParameters.updateParameter("DeviceID", sDeviceID, getApplicationContext(), sDBName, iVersionVal);
		} catch (Exception e) {
			// DebugMode Parameter probably does not exist,  leave debug mode as-is (default is set)
			}

		// Allow network calls on the main thread
		StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
		StrictMode.setThreadPolicy(policy);

		// Get the DB shared preferance data
		updateLocalSharedPreferences();

		// Get this devices Android ID
		sAndroidID = Settings.System.getString(this.getContentResolver(), Settings.System.ANDROID_ID);
		Log.d("AndroidID: ", sAndroidID);

		// Check to see if device already in DB, if not, try to get a DeviceID
		if (!checkDevice()&&TISCommon.isOnline()) {
			getDeviceID();
		}

		// Log startup things if in debug
		if(debug_mode){
			DBLogs.insert("Application is starting up", "TISActivity", getApplicationContext(), sDBName, iVersionVal);
			DBLogs.insert("AndroidID: "+sAndroidID , "TISActivity", getApplicationContext(), sDBName, iVersionVal);
			DBLogs.insert("DeviceID: "+sDeviceID , "TISActivity", getApplicationContext(), sDBName, iVersionVal);
			DBLogs.insert("Device Manufacturer: "+Build.MANUFACTURER , "TISActivity", getApplicationContext(), sDBName, iVersionVal);
			DBLogs.insert("Device Model: "+Build.MODEL , "TISActivity", getApplicationContext(), sDBName, iVersionVal);
			DBLogs.insert("Device Serial: "+Build.SERIAL , "TISActivity", getApplicationContext(), sDBName, iVersionVal);
			DBLogs.insert("Device OS Version: "+Build.VERSION.RELEASE , "TISActivity", getApplicationContext(), sDBName, iVersionVal);
		}
		setContentView(R.layout.login);  // set the login screen
		// Get Saved username and password
		getloginpreferences();
		
		Button loginBtn = (Button) findViewById(R.id.btnLogin);
		final EditText UserNameTxt = (EditText) findViewById(R.id.userName);
		final EditText PasswordTxt = (EditText) findViewById(R.id.password);
		final TextView ErrorTv = (TextView) findViewById(R.id.tvError);
		Button btnforgotPw = (Button) findViewById(R.id.btnForgotPW);

		// auto fill out the username from the DB parameter table
		if (sUserID.length()>0) {
			UserNameTxt.setText(sUserID);
			PasswordTxt.requestFocus();
		}

		btnforgotPw.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// clear the saved password
				SharedPreferences prefs = getSharedPreferences("TISlogin", 0);
				SharedPreferences.Editor editor = prefs.edit();
				editor.putBoolean("remember_me",false);
				editor.apply();
				EditText etPassword = (EditText) findViewById(R.id.password);
				etPassword.setText("");
				CheckBox cbRememberme = (CheckBox) findViewById(R.id.rememberMe);
				cbRememberme.setChecked(false);

				Intent i = new Intent(getApplicationContext(), ForgotPassword.class);
				startActivity(i);
			}
		});
		
		loginBtn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
            	// Get rid of the soft keyboard when login button is clicked
            	InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
            	imm.hideSoftInputFromWindow(UserNameTxt.getWindowToken(), 0);
            	imm.hideSoftInputFromWindow(PasswordTxt.getWindowToken(), 0);
            	
                // Checked To Make Sure That We Have A Valid Username And Password
            	
            	
            	String sUserName = UserNameTxt.getText().toString();
            	sUserName = sUserName.toLowerCase();
            	String sPassword = PasswordTxt.getText().toString();
            	Log.d("sUserName: ", sUserName);
            	
            	//Input userName must be greater than 0, if not. Output error message
            	if (null == sUserName || sUserName.length() <= 0) {
            		ErrorTv.setText("User name is required.");
				} else {
	            	//Input password must be greater than 0, if not. Output error message
					if (null == sPassword || sPassword.length() <= 0) {
						ErrorTv.setText("Password is required.");
	            	} else {
	            		if(sUserName.trim().toUpperCase().contentEquals("HELP")){
	            			UserNameTxt.setText("");
	            			PasswordTxt.setText("");	
	            			Intent i = new Intent(getApplicationContext(), MainActivity.class);
	            			i.setClassName("com.selvavel.tis", "tis.handheld.PushdatabaseActivity");
	            			i.putExtra("Source", "help");
	            			startActivity(i);
	            			finish();
	            		}else{
	            			//If user input its username and password correct, a boolean true will be returned
			            	if (doLogin(sUserName, sPassword)) {
								if(sUserName.trim().toUpperCase().contentEquals("INSTALL")){
									UserNameTxt.setText("");
									PasswordTxt.setText("");
									Intent i = new Intent(getApplicationContext(), MainActivity.class);
									i.setClassName("com.selvavel.tis", "tis.handheld.DataInstallation");
									startActivity(i);
									finish();
									testLocationServices();
								} else {
									displayAcceptance(sUserName);		//Show the user policy screen
								}
							} else {
								//If wrong username and/or password, an red error message  will be used to warn user 
								ErrorTv.setText("Invalid username or password.");
							}
	            		}
	            	}
            	}
            }
        });

		PasswordTxt.setOnKeyListener(new View.OnKeyListener() {
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				ErrorTv.setText("");
				return false;
			}
		});
		UserNameTxt.setOnKeyListener(new View.OnKeyListener() {
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				ErrorTv.setText("");
				return false;
			}
		});

		testLocationServices();  // test those location services if not on have them on

	}

	protected void onRestart() {
		super.onRestart();
		Log.d("TISActivity.onRestart()", "onRestart() method started");
		// Get the Shared Data
		getDBSharedPreferancesData();
		// updates the local (device) shared preferances
		updateLocalSharedPreferences();
	}

	protected void onResume() {
		super.onResume();
		Log.d("TISActivity.onResume()", "onResume() method started");

		// Get the Shared Data
		getDBSharedPreferancesData();
		// updates the local (device) shared preferances
		updateLocalSharedPreferences();
	}

	// Opens and logs into the DB
	private boolean doLogin(String sUserName, String sPassword) {

		TISDBHelper oDB = new TISDBHelper(getApplicationContext(), sDBName, null, iVersionVal);
		
		try {
			oDB.createDataBase();
		} catch (IOException ioe) {
			DBLogs.insert("Error: " + ioe.toString(), "TISActivity", getApplicationContext(), sDBName, iVersionVal);
			throw new Error("Unable to create database");
		}

		try {			
			oDB.openDataBase();				//Open the database
		} catch (SQLException sqe) {
			DBLogs.insert("Error: " + sqe.toString(), "TISActivity", getApplicationContext(), sDBName, iVersionVal);
		}
		//Use SQL statement to select data from EmployeeMaster Table for the stored current user
		String sSQL = "select * from EmployeeMaster where UserID = '" + sUserID.toLowerCase().replace("'", "''") + "'";
		ArrayList<ArrayList<String>> sStringList = oDB.selectRecordsFromDBList(sSQL, null);
		oDB.close();
		boolean bRtnVal;
		switch (sStringList.size()) {
		case 0:
			//There is no user in the database, check user credential from server.
			bRtnVal = checkServerForLogin(sUserName, sPassword);
			break;
		case 1:
			//bRtnVal is a boolean, it will return true, when the user input username and password is correct.
			//There is only one user in database
			ArrayList<String> tempList = sStringList.get(0);
			bRtnVal = validateUserNameandPassword(tempList, sUserName, sPassword);
			break;
		default: 
			//There is more than one user in the database
			bRtnVal = false;
			TextView title = new TextView(this);
			title.setText("Wrong User");
			title.setBackgroundColor(Color.RED);
			title.setPadding(10, 10, 10, 10);
			title.setGravity(Gravity.CENTER);
			title.setTextColor(Color.WHITE);
			title.setTextSize(20);
			new AlertDialog.Builder(this)
			.setCustomTitle(title)
			.setMessage("There is something wrong in the database. Please contact support.")
			.setPositiveButton("OK", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog,int which) {
					dialog.dismiss();
				}
			}).show();
			break;
		}

		//If user input its username and password correct, the shared preferences data will be updated
		//Set the logged in user name - company in the shared prefs
		//Set User ID in the shared prefs
		if (bRtnVal) {
			setloginpreferences();
			for(int i=0; i <sStringList.size(); i++){
				ArrayList<String> tempList = sStringList.get(i);
				String sFirstName = tempList.get(10);
				String sLastName = tempList.get(11);
				String sCompanyName = tempList.get(15);
				sLoggedInUserCompany = sFirstName + " " + sLastName + " - " + sCompanyName;
			}
			sUserID = sUserName.toLowerCase();
			updateLocalSharedPreferences();
			// write the last UserName to DB Parameter table
			DBParameters oDBParameters = new DBParameters();
			oDBParameters.deleteParameter("CurrentUserID", getApplicationContext(), sDBName, iVersionVal);
			oDBParameters.insertParameter("CurrentUserID", sUserName, getApplicationContext(), sDBName, iVersionVal);

		}
		return bRtnVal;
	}

	private boolean validateUserNameandPassword(ArrayList<String> tempList, String sUserName, String sPassword) {
		boolean bRtnValue = false;
		String sDBPassword = tempList.get(6);  // get the password saved in the DB
		String sDBUserName = tempList.get(7);  // get the username saved in the DB

		// Check if the username matches user in the database
		if (sDBUserName.toLowerCase().equals(sUserName)) {
			// Check if the password matches the database one
			if (sDBPassword.equals(sPassword))
				bRtnValue = true;
		} else {
			//If the user name doesn't match, a warning dialog will be shown
			TextView title = new TextView(this);
			title.setText("Wrong User");
			title.setBackgroundColor(Color.RED);
			title.setPadding(10, 10, 10, 10);
			title.setGravity(Gravity.CENTER);
			title.setTextColor(Color.WHITE);
			title.setTextSize(20);
			new AlertDialog.Builder(this)
			.setCustomTitle(title)
			.setMessage("User " + sUserName + " does not match user in database. There is only one user allowed per device.")
			.setPositiveButton("OK", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog,int which) {
					dialog.dismiss();
				}
			}).show();
		}
		return bRtnValue;
	}

	private boolean checkServerForLogin(String sUserName, String sPassword) {
		//Http Post. 
		Boolean bRtnVal = false;

		// Get the REST base url from the parameter table
		DBParameters oDBParameters = new DBParameters();
		ProgressDialog oProgressDialog = new ProgressDialog(TISActivity.this);
		String serverURL = oDBParameters.readParameter("REST_BASE_URL",getApplicationContext(),sDBName,iVersionVal);
		serverURL = serverURL + "doLogin.php"; // set the specific page to login too
		oProgressDialog.setMessage("Logging in..");
		oProgressDialog.show();
		String data = "";
		try {
			data += "&" + URLEncoder.encode("userName", "UTF-8") + "=" + URLEncoder.encode(sUserName, "UTF-8");
			data += "&" + URLEncoder.encode("password", "UTF-8") + "=" + URLEncoder.encode(sPassword, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}

		BufferedReader reader = null;
		StringBuilder sb;
		sb = new StringBuilder();
		// Send data 
		try {
			// Defined URL  where to send user and pass data
			URL url = new URL(serverURL);         
			
			// Send POST data request
			URLConnection conn = url.openConnection(); 
			conn.setDoOutput(true); 
			OutputStreamWriter wr = new OutputStreamWriter(conn.getOutputStream());
			wr.write( data );
			wr.flush();
			wr.close();
			
			// Get the server response  
			reader = new BufferedReader(new InputStreamReader(conn.getInputStream()));

			// Put the data received from the server into a string (line)
			String line = null;

            // Read Server Response, add the line to the string builder
			while((line = reader.readLine()) != null)
			{
				// Append server response in string
				sb.append(line);
			}
		} catch(Exception ex) {
			ex.printStackTrace();
		} finally {
			try {
				reader.close();
			} catch (Exception ex) {}
		}
		TISDBHelper oDB = new TISDBHelper(getApplicationContext(), sDBName, null, iVersionVal);

		try {
			oDB.createDataBase();
		} catch (IOException ioe) {
			throw new Error("Unable to create database");
		}
		oDB.openDataBase();

		try
		{
			JSONArray oJsonArray = new JSONArray(sb.toString());

			for(int iCounter = 0; iCounter < oJsonArray.length(); iCounter++)
			{
				JSONObject json = oJsonArray.getJSONObject(iCounter);
				ContentValues oValues = new ContentValues();
				oValues.put("UserID", json.getString("username").toLowerCase());  // user IDs are stored lower-cased, as SyncUsers stores them
				oValues.put("Password", json.getString("password"));
				oValues.put("FirstName", json.getString("first_name"));
				oValues.put("LastName", json.getString("last_name"));
				oValues.put("CompanyName", json.getString("company_name"));
				oValues.put("EmailAddress", json.getString("email_address"));
				oValues.put("Title", json.getString("title"));

				//Set logged in user company to shared preferences
				sLoggedInUserCompany = json.getString("first_name") + " " + json.getString("last_name") + " - " + json.getString("company_name");
				
				try {
					oDB.insertRecordsInDB("EmployeeMaster", null, oValues);  // insert users into the DB
				} catch(Exception e) {
					Log.e("sqlEx:", e.toString());
					// already on the device (a data installation stores every user): keep this login on that row
					oDB.getWritableDatabase().update("EmployeeMaster", oValues, "UserID = ?", new String[]{oValues.getAsString("UserID")});
				}
				
				bRtnVal = true;
			}			
		}
		catch(Exception ex)
		{
			ex.printStackTrace();
		} finally {
			oProgressDialog.dismiss();	
			oDB.close();
		}
		// if no error store the user name in the shared preferances
		if (bRtnVal) {
			sUserID = sUserName.toLowerCase();
			updateLocalSharedPreferences();
		}

		return bRtnVal;	
	}

	private void displayAcceptance(String sUserName) {
		boolean bAlreadyAccepted;

		bAlreadyAccepted = checkUser(sUserName);  // check if the user already accepted the usage policy

		// Update the shared preferances on the device
		updateLocalSharedPreferences();

		if (bAlreadyAccepted) {
			finish();
			Intent i = new Intent(getApplicationContext(), StartupActivity.class);
			i.putExtra("UserID", sUserName);
			startActivity(i);
		} else {
			Intent i = new Intent(getApplicationContext(), UserPolicy.class);
			i.putExtra("UserID", sUserName);
			startActivity(i);
			finish();
		}
	}

	private boolean checkUser(String sUserName) {
		boolean bRtnVal = false;
		TISDBHelper oDB;

		try {
			oDB = new TISDBHelper(getApplicationContext(), sDBName, null, iVersionVal);

			try {
				oDB.createDataBase();
			} catch (IOException ioe) {
				DBLogs.insert("Error: " + ioe.toString(), "TISActivity.checkUser:createDB", getApplicationContext(), sDBName, iVersionVal);
				throw new Error("Unable to create database");
			}
			oDB.openDataBase();			

			String sSQL;
			//Use SQL Statement to select AcceptedUsagePolicy from EmployeeMaster
			sSQL = "select AcceptedUsagePolicy ";	
			sSQL += "from EmployeeMaster ";
			sSQL += "where UserID =  '" + sUserName.replace("'", "''") + "' ";

			ArrayList<String> userArray = oDB.getList(sSQL, null);
			
			try {
				oDB.close();				
			} catch (Throwable e) {
				DBLogs.insert("Error: " + e.toString(), "TISActivity.checkUser:closeDB", getApplicationContext(), sDBName, iVersionVal);
				e.printStackTrace();
			}

			//Add userArray to an array of String type and set it to userInfoArray
			userInfoArray = new String[userArray.size()];
			userInfoArray = userArray.toArray(userInfoArray);

			//If userInfoArray[0] is equals to 1, it will return true if not false
			if (userInfoArray[0].equals("1")) {
				bRtnVal = true;
			} else {
				bRtnVal = false;
			}
		} catch (Exception e) {
			DBLogs.insert("Error: " + e.toString(), "TISActivity.checkUser", getApplicationContext(), sDBName, iVersionVal);
		}
		return bRtnVal;
	}

	private boolean getDeviceID() {
		boolean bRtnVal = false;

		if (debug_mode) {
			DBLogs.insert("INFO: getting unique deviceID", "TISActivity.getDeviceID", getApplicationContext(), sDBName, iVersionVal);
		}

		return bRtnVal;
	}

	private boolean checkDevice() {
		TISDBHelper oDB;
		boolean bRtnVal = false;

		try {
			oDB = new TISDBHelper(getApplicationContext(), sDBName, null, iVersionVal);

			try {
				oDB.createDataBase();
			} catch (IOException ioe) {
				DBLogs.insert("Error: " + ioe.toString(), "TISActivity.checkDevice:createDB", getApplicationContext(), sDBName, iVersionVal);
				throw new Error("Unable to create database");
			}
			oDB.openDataBase();

			String sSQL;
			//Use SQL statement to select DeviceID from DeviceMaster whose AndroidID is sAndroidID
			sSQL = "select DeviceID ";	
			sSQL += "from DeviceMaster ";
			sSQL += "where AndroidID =  '" + sAndroidID + "' ";
			//Add the DeviceID to deviceArray
			ArrayList<String> deviceArray = oDB.getList(sSQL, null);
			try {
				oDB.close();				
			} catch (Throwable e) {
				DBLogs.insert("Error: " + e.toString(), "TISActivity.checkDevice:closeDB", getApplicationContext(), sDBName, iVersionVal);
				e.printStackTrace();
			}
			//Add deviceArray to an array of String type and set it to deviceInfoArray
			deviceInfoArray = new String[deviceArray.size()];
			deviceInfoArray = deviceArray.toArray(deviceInfoArray);

			if (deviceArray.size() > 0) {	
				//If deviceArray size greater than 0, set DeviceID sDeviceID
				sDeviceID = deviceInfoArray[0];
				bRtnVal = true;
			} else {
				bRtnVal = false;
			}
		} catch (Exception e) {
			DBLogs.insert("Error: " + e.toString(), "TISActivity.checkDevice", getApplicationContext(), sDBName, iVersionVal);
		}
		return bRtnVal;
	}

	private void testLocationServices() {
		LocationManager lm = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
		if (lm.isProviderEnabled(LocationManager.GPS_PROVIDER) || lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
			// Either GPS or network location provider is enabled
		} else {
			// Neither GPS nor network location provider is enabled
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle(R.string.gps_not_found_title);
			builder.setMessage(R.string.gps_not_found_message);
			builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialogInterface, int i) {
					Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
					startActivity(intent);
				}
			});
			Dialog alertDialog = builder.create();
			alertDialog.setCanceledOnTouchOutside(false);
			alertDialog.show();
		}		
	}

	// Get the verion of the installed TIS app 
	public String getVersion(Context context) {
		String tisVersion = "";

		try {
			PackageInfo pInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), PackageManager.GET_META_DATA);
			tisVersion = pInfo.versionName;
		} catch (PackageManager.NameNotFoundException e) {
			// We shouldn't get here since we are lookong up the package that is the app we are in.
		}

		return tisVersion;
	}

	private void getDBSharedPreferancesData() {
		// Get the needed data from the Parameter table.
		DBParameters oDBParameters = new DBParameters();

		//Get SoftwareName, SoftwareUpdateVersionCheck, and SoftwareUpdateURL from Parameter table
		sSoftwareName = oDBParameters.readParameter("SoftwareName", getApplicationContext(), sDBName, iVersionVal);
		sSoftwareUpdateVersionCheck = oDBParameters.readParameter("SoftwareUpdateVersionCheck", getApplicationContext(), sDBName, iVersionVal);
		sSoftwareUpdateURL = oDBParameters.readParameter("SoftwareUpdateURL", getApplicationContext(), sDBName, iVersionVal);
		sCurrentVersion = getVersion(this);
		sRestBaseURL = oDBParameters.readParameter("REST_BASE_URL", getApplicationContext(), sDBName, iVersionVal);
		sUserID = oDBParameters.readParameter("CurrentUserID", getApplicationContext(), sDBName, iVersionVal);
		
	}

	private void updateLocalSharedPreferences() {

		SharedPreferences prefs = getSharedPreferences("TISSharedPrefs", 0);
		SharedPreferences.Editor editor = prefs.edit();
		sCurrentVersion = prefs.getString("TISVersion", "No Value");
		Log.d("updateSharedPrefereneces", sCurrentVersion);
		clearLocalSharedPreferences();  //Clean up the local SharedPreferances
		getDBSharedPreferancesData();  //Get the DB data and populate the vars

		Log.i("sCurrentVersion", sCurrentVersion);
		Log.i("sSoftwareName", sSoftwareName);
		Log.i("sSoftwareUpdVerCheck", sSoftwareUpdateVersionCheck);
		Log.i("sSoftwareUpdateURL", sSoftwareUpdateURL);
		Log.i("sRestBaseURL", sRestBaseURL);

		editor.putString("TISVersion", sCurrentVersion).apply();
		editor.putString("SoftwareName", sSoftwareName).apply();
		editor.putString("SoftwareUpdateVersionCheck", sSoftwareUpdateVersionCheck).apply();
		editor.putString("SoftwareUpdateURL", sSoftwareUpdateURL).apply();
		editor.putString("RestBaseURL", sRestBaseURL).apply();
		editor.putString("LoggedInUserCompany", sLoggedInUserCompany).apply();
		editor.putString("UserID", sUserID.toLowerCase()).apply();

		editor.apply();
	}	
	
	public void clearLocalSharedPreferences() {
		SharedPreferences prefs = this.getSharedPreferences("TISSharedPrefs", 0);
		SharedPreferences.Editor editor = prefs.edit();
		editor.clear();
		editor.apply();
	}

	private void getloginpreferences() {
		CheckBox cbRememberme = (CheckBox) findViewById(R.id.rememberMe);
		EditText etPassword = (EditText) findViewById(R.id.password);

		SharedPreferences prefs = getSharedPreferences("TISlogin", 0);		
		// Get value for remember_me, default is false
		boolean bRemember = prefs.getBoolean("remember_me", false);
		if (bRemember) {
			cbRememberme.setChecked(true);
			// the password is not kept in the preferences: the stored user's own, kept for the offline check, is shown
			TISDBHelper oDB = new TISDBHelper(getApplicationContext(), sDBName, null, iVersionVal);
			ArrayList<String> passwordArray = oDB.getList("select Password from EmployeeMaster where UserID = ?", new String[]{sUserID});
			oDB.close();
			etPassword.setText(passwordArray.size() > 0 ? passwordArray.get(0) : "");
		} else {
			cbRememberme.setChecked(false);
		}
	}

	private void setloginpreferences() {
		CheckBox cbRememberme = (CheckBox) findViewById(R.id.rememberMe);
		EditText etPassword = (EditText) findViewById(R.id.password);

		SharedPreferences prefs = getSharedPreferences("TISlogin", 0);		
		SharedPreferences.Editor editor = prefs.edit();

		if (cbRememberme.isChecked()) {
			editor.putBoolean("remember_me",true);
			editor.remove("password");  // no plain-text copy: getloginpreferences reads the stored user's password
		} else {
			editor.putBoolean("remember_me",false);
		}
		editor.apply();
	}
}
