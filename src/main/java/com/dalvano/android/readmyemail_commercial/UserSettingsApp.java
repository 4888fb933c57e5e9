/*
 * Screen for adding, editing or deleting one mail service's settings, chosen by the "servicename"
 * intent extra, where an empty name means a new service. onCreate reads that service's keys from
 * rmmconfig.props, fills the fields, and wires the Save, Remove and Back buttons. Save rewrites
 * the file through addUserSettings and closes the screen. Remove deletes the service's keys and,
 * through FileManager, moves "ServicePref" to another service when it named the deleted one. One
 * alert dialog, built at the end of onCreate, is shared by both handlers, and a banner ad follows
 * the activity's pause, resume and destroy.
 */
package com.dalvano.android.readmyemail_commercial;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.List;
import java.util.Properties;

public class UserSettingsApp extends Activity {

	EditText txtServiceName;
	EditText txtImapAddress;
	EditText txtEmailAddress;
	EditText txtPassword;
	Button btnSave;
	Button btnBack;
	Button btnRemove;
	CheckBox certificateCheck;
	/**
	 * Same file name as FileManager.propFile, so both classes read and write the same file.
	 */
	final static String propFile = "rmmconfig.props";  
	private AdView adView;
	AlertDialog alert;
	FileManager fileMgr;
	/**
	 * Set by Remove so that pressing Ok on the shared alert finishes the activity. It stays false
	 * for the validation message from Save.
	 */
	boolean serviceDeleted = false;
  
	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The caller must supply the "servicename" extra. An empty string opens a blank form for a
		// new service and hides Remove.
		String serviceName = this.getIntent().getExtras().getString("servicename");
		// When the file cannot be read the map is empty, and the fields below are set from null
		// values.
		HashMap<String,String> serviceInfo = getUserProperties(serviceName);
		setContentView(R.layout.main);

		// Create an ad.
		if (Build.VERSION.SDK_INT > Build.VERSION_CODES.FROYO) {
			 adView = new AdView(this);
		    	adView.setAdSize(AdSize.BANNER);
		    	adView.setAdUnitId("ca-app-pub-0000000000000000/0000000000");
		    // Add the AdView to the view hierarchy.
		    LinearLayout layout = findViewById(R.id.settingsLayout);
		    layout.addView(adView);

		    // Create an ad request.
		    AdRequest adRequest = new AdRequest.Builder().build();

		    // Start loading the ad in the background.
		    adView.loadAd(adRequest);
		}
		btnSave = findViewById(R.id.btnSave);
		Typeface tf = Typeface.createFromAsset(getAssets(), "Wendy Medium.ttf"); 
		btnSave.setTypeface(tf);
		
		
		btnRemove = findViewById(R.id.btnRemove);
		btnRemove.setTypeface(tf);
		
		btnBack = findViewById(R.id.btnBack);
		btnBack.setTypeface(tf);
		certificateCheck = findViewById(R.id.certificateCheck);
		txtServiceName = findViewById(R.id.txtServiceName);
		txtImapAddress = findViewById(R.id.txtImapAddress);
		txtEmailAddress = findViewById(R.id.txtEmailId);
		txtPassword = findViewById(R.id.txtPassword);
		fileMgr = new FileManager();
		
		if (serviceName.equals(""))
			btnRemove.setVisibility(View.INVISIBLE);
		else {
			txtEmailAddress.setText(serviceInfo.get("username"));
			txtPassword.setText(serviceInfo.get("password"));
			txtServiceName.setText(serviceName);
			txtImapAddress.setText(serviceInfo.get("imapadd"));
			// An entry without _certValidate leaves the checkbox in its layout default state.
			if (serviceInfo.containsKey("certValidate")){
				if (serviceInfo.get("certValidate").contentEquals("Yes"))
						certificateCheck.setChecked(true);				
				else certificateCheck.setChecked(false);
			}
			btnRemove.setOnFocusChangeListener(new View.OnFocusChangeListener() {
				
				@Override
				public void onFocusChange(View v, boolean hasFocus) {
					if (hasFocus)
					Toast.makeText(getApplicationContext(), "Click to Remove Email Configuration", Toast.LENGTH_SHORT).show();	
				}
			});
			
			btnRemove.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					try{
						// Only the service-name argument decides which keys are removed.
						removeUserSettings(txtEmailAddress.getText().toString().trim(),txtPassword.getText().toString().trim(),txtServiceName.getText().toString().trim(),txtImapAddress.getText().toString().trim());
						// alert is assigned at the end of onCreate, before any click can arrive.
						alert.setMessage(txtServiceName.getText().toString() + " account deleted");
						alert.show();
						serviceDeleted = true;
						// This runs after the removal, so the deleted service is no longer listed.
						// For example, with services "a" and "b" and preference "a", deleting "a"
						// makes "b" the preference. If no service remains, ServicePref keeps the
						// deleted name.
						List<String> servicesArrayList = fileMgr.loadServices(getBaseContext());
						String servPref = fileMgr.getPropFromFile("ServicePref",getBaseContext());
						if (servPref.contentEquals(txtServiceName.getText().toString()) && servicesArrayList.size() > 0){
							fileMgr.addPropToFile("ServicePref", servicesArrayList.get(0),getBaseContext());
						}
							
					}
					catch(Exception ex)
					{
						ex.printStackTrace();
					}
				}
			});
		}
		
		btnSave.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				try
				{
				String emailAddr = txtEmailAddress.getText().toString().trim(); 
				String password = txtPassword.getText().toString().trim();
				String serviceName = txtServiceName.getText().toString().trim();
				String imapAddr = txtImapAddress.getText().toString().trim();
				String certValidate;
				if (certificateCheck.isChecked()) certValidate = "Yes";
						else certValidate = "No";				
				// All four fields must be non-empty after trimming. The checkbox always yields
				// "Yes" or "No".
				if (!emailAddr.equalsIgnoreCase("") && !password.equalsIgnoreCase("") && !serviceName.equalsIgnoreCase("") && !imapAddr.equalsIgnoreCase("")){
					addUserSettings(emailAddr, password, serviceName, imapAddr, certValidate);
				}
				else{
					alert.setMessage("Please Configure Your Mail Settings");
					alert.show();
				}
				}
				catch(Exception ex)
				{
					ex.printStackTrace();
				}
			}
		});
		
		btnSave.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if (hasFocus)
				Toast.makeText(getApplicationContext(), "Click to Save Email Configuration", Toast.LENGTH_SHORT).show();	
			}
		});
		btnBack.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if (hasFocus)
				Toast.makeText(getApplicationContext(), "Click to Go Back", Toast.LENGTH_SHORT).show();	
			}
		});
		btnBack.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				try
				{
				finish();
				}
				catch(Exception ex)
				{
					ex.printStackTrace();
				}
			}
		});
		
		
		AlertDialog.Builder builder = new AlertDialog.Builder(this);		
		// Ok dismisses the dialog. After a delete it also closes the screen, so the user sees the
		// message before the screen goes away.
		builder.setNeutralButton("Ok", new DialogInterface.OnClickListener() {
			   public void onClick(DialogInterface dialog, int id) {
				   alert.cancel();
				   if (serviceDeleted)finish();
			   }
		});
		alert = builder.create();
		 
    }
	
	/**
	 * Ad lifecycle: the ad is paused before super.onPause, resumed after super.onResume and
	 * destroyed before super.onDestroy.
	 */
	@Override
	public void onDestroy() {
		if (adView != null) {
			adView.destroy();
			}
			super.onDestroy();
	}

	@Override
	public void onPause() {
			if (adView != null) {
			adView.pause();
			}
			super.onPause();
	}

	@Override
	public void onResume() {
		super.onResume();
			if (adView != null) {
				adView.resume();
			}
	}
	/**
	 * The map holds username, password, imapadd and port, each null if it is not stored.
	 * certValidate is added only when present. The map is empty if the file cannot be opened.
	 */
	private HashMap<String,String> getUserProperties(String serviceName) {
		HashMap<String,String> serviceInfo = new HashMap<String,String>();

		try {			
			
			InputStream inputStream;
			inputStream = this.openFileInput(propFile);
			Properties properties = new Properties();
			properties.load(inputStream);
			inputStream.close();
			serviceInfo.put("username",properties.getProperty(serviceName + "_username") );
			serviceInfo.put("password",properties.getProperty(serviceName + "_password") );
			serviceInfo.put("imapadd",properties.getProperty(serviceName + "_imapadd") );
			serviceInfo.put("port", properties.getProperty(serviceName + "_port"));
			if(properties.containsKey(serviceName + "_certValidate")){
					serviceInfo.put("certValidate", properties.getProperty(serviceName + "_certValidate"));
			}
			
			
		} catch (IOException e) {
			System.err.println("Failed to open " + propFile + " property file");
			e.printStackTrace();
		}

		return serviceInfo;
		
	}
	
	

	/**
	 * Any existing keys for the service are removed first, then set again, so the Properties holds
	 * one copy of each key.
	 */
	private void addUserSettings(String emailId,String password, String serviceName,String imapAddress, String certValidate) {
		try
		{
			Properties properties = new Properties();
			InputStream inputStream = null;
			
			File file = this.getBaseContext().getFileStreamPath(propFile);			
			if(file.exists())
			{
			 inputStream = this.openFileInput(propFile);
			 properties.load(inputStream);
			 inputStream.close();	
			 if(properties.getProperty(serviceName + "_username") != null){			
				properties.remove(serviceName + "_username");
				properties.remove(serviceName + "_password");
				properties.remove(serviceName + "_imapadd");
				properties.remove(serviceName + "_port");
				properties.remove(serviceName + "_certValidate");
			 }
			}			 
			properties.setProperty(serviceName + "_username",emailId);
			properties.setProperty(serviceName + "_password",password);
			properties.setProperty(serviceName + "_imapadd",imapAddress);			
			properties.setProperty(serviceName + "_certValidate",certValidate);		
			
			// MODE_PRIVATE truncates the file, so everything loaded above is written back below.
			FileOutputStream fOut = openFileOutput(propFile, MODE_PRIVATE);
			
			// The four entries are written as raw lines ahead of store()'s output. store() writes
			// them again with the same values, together with all other keys, and on load the later
			// copy takes effect.
			fOut.write("\n".getBytes());
			fOut.write((serviceName + "_username="+emailId).getBytes());
			fOut.write(("\n"+serviceName + "_password="+password).getBytes());
			fOut.write(("\n"+serviceName + "_imapadd="+imapAddress).getBytes());
			fOut.write(("\n"+serviceName + "_certValidate="+certValidate).getBytes());
			fOut.write("\n".getBytes());
			properties.store(fOut, "Latest file");			
			fOut.close();
			
			Toast.makeText(this, "Your information is successfully Stored into the System.", Toast.LENGTH_SHORT).show();
			// The screen closes only after a successful save. On failure it stays open with a
			// toast.
			finish();
		}
		catch(Exception e)
		{
		e.printStackTrace();
		Toast.makeText(this, "Issue with writing to file and message is " + e.getMessage(), Toast.LENGTH_SHORT).show();
		}
		
	}

	/**
	 * Does nothing when the file does not exist. Otherwise it loads all keys, drops the service's
	 * username, password, imapadd and certValidate entries, and rewrites the rest.
	 */
	private void removeUserSettings(String emailId,String password, String serviceName,String imapAddress) {
		try
		{
				InputStream inputStream;
				File file = this.getBaseContext().getFileStreamPath(propFile);			
				if(file.exists())
				{			 
					inputStream = this.openFileInput(propFile);
					Properties properties = new Properties();
					
					properties.load(inputStream);
					inputStream.close();	
					properties.remove(serviceName + "_username");
					properties.remove(serviceName + "_password");
					properties.remove(serviceName + "_imapadd");
					properties.remove(serviceName + "_certValidate");
					
					// The rewrite keeps the other services and ServicePref, because they were
					// loaded above.
					OutputStream fOut = openFileOutput(propFile, MODE_PRIVATE);					
					properties.store(fOut, "Latest file");		
					fOut.close();
				}
		}
		catch(Exception e)
		{
		e.printStackTrace();
		Toast.makeText(this, "Issue with writing to file and message is " + e.getMessage(), Toast.LENGTH_SHORT).show();
		}
		
	}

}
