/*
 * Reads and writes single key/value pairs in the app-private properties file rmmconfig.props, and
 * lists the configured mail services found in it. Every write loads the whole file, changes one
 * key and rewrites all keys, so other entries survive. Reads return null, or an empty list, when
 * the file is missing.
 */
package com.dalvano.android.readmyemail_commercial;

import android.content.Context;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.Set;

public class FileManager {

	
	final static String propFile = "rmmconfig.props"; 
	
	/**
	 * Existing entries are loaded first because openFileOutput in MODE_PRIVATE truncates the file.
	 * store() then writes every key back. Any failure only prints a stack trace and shows a toast.
	 */
	void addPropToFile(String key, String value, Context cont){
		
		try{
			Properties properties = new Properties();
			InputStream inputStream = null;
			
			File file = cont.getFileStreamPath(propFile);			
			if(file.exists())
			{
			 inputStream = cont.openFileInput(propFile);
			 properties.load(inputStream);
			 inputStream.close();	
			 if(properties.getProperty(key) != null){			
				properties.remove(key);
			 }
			}			 
			properties.setProperty(key,value);
			OutputStream fOut = cont.openFileOutput(propFile, Context.MODE_PRIVATE);
				
			properties.store(fOut, "Latest file");		
			fOut.close();

			}
			catch(Exception e)
			{
			e.printStackTrace();
			Toast.makeText(cont, "Issue with writing to file and message is " + e.getMessage(), Toast.LENGTH_SHORT).show();
			}		
	} 
	
	/**
	 * Returns null when the file does not exist, when the key is absent, or when reading fails.
	 */
	String getPropFromFile(String key, Context cont){		
			InputStream inputStream = null; 
			String value = null;
			
		try{
			Properties properties = new Properties();
			
			File file = cont.getFileStreamPath(propFile);			
			if(file.exists())
			{
			 inputStream = cont.openFileInput(propFile);
			 properties.load(inputStream);
			 inputStream.close();	
			 if(properties.getProperty(key) != null){			
				value = properties.getProperty(key);
			 }
			}			 
		}
		catch(Exception e)
		{
		e.printStackTrace();
		Toast.makeText(cont, "Issue with writing to file and message is " + e.getMessage(), Toast.LENGTH_SHORT).show();
		}		
		
		return value;				
	}

	
	List<String> loadServices(Context ctx){
		
		List<String> servicesList = new ArrayList<String>();
		InputStream inputStream;
		// A missing file raises FileNotFoundException, which is an IOException, so the toast is
		// shown and the list comes back empty.
		try {
			inputStream = ctx.openFileInput(propFile);
			Properties properties = new Properties();
			properties.load(inputStream);
			inputStream.close();
			
	        Set<Object> keys = properties.keySet();
		
	        // Service names are taken from keys of the form "<service>_username"
	        for(Object k:keys){
	            String keyString = (String)k;
	            // "gmail_username" splits into two parts and adds "gmail". "my_mail_username"
	            // splits into three parts and is skipped, as is "ServicePref", which has one part.
	            String[] keyStringArr = keyString.split("_");
	            if (keyStringArr.length == 2 && keyStringArr[1].equals("username")){
	            	 servicesList.add(keyStringArr[0]);
	            }
	            
	        }

		} 
		catch (IOException e) {
			Toast.makeText(ctx, "Error in reading configured properties", Toast.LENGTH_SHORT).show();
		}	
		return servicesList;		
	}
	
	
}
