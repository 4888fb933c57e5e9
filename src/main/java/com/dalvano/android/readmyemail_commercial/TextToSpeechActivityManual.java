package com.dalvano.android.readmyemail_commercial;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothClass;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnCancelListener;
import android.content.Intent;
import android.graphics.Typeface;
import android.media.AudioManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.speech.tts.TextToSpeech;
import android.speech.tts.TextToSpeech.OnInitListener;
import android.speech.tts.TextToSpeech.OnUtteranceCompletedListener;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Properties;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;

import javax.mail.Flags;
import javax.mail.Folder;
import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.NoSuchProviderException;
import javax.mail.Session;
import javax.mail.Store;
import javax.mail.search.FlagTerm;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;

public class TextToSpeechActivityManual extends Activity implements
		OnInitListener, OnUtteranceCompletedListener {
	private static final int LANGUAGE_ID = 1;
	private static final int SERVICENAME_ID = 2;
	private static final int POLL_RATE_ID = 3;
	private static final int MSG_COUNT_ID = 4;
	private static final int MSG_CONTENT_ID = 5;
	private static final int MAIL_CONFIG_ID = 6;
	private static final int VOICE_MODE = 7;
	private static final int CANCEL_DIALOG = 1;
	private Button mConfigureButton;
	private Button mPrevButton;
	private Button mAddButton;
	private Button mSkipButton;
	private Button mStartButton;
	private boolean stopStartToggle = true;
	private Timer timer;
	private TextToSpeech mTts;
	private boolean allMessagesRead = true;
	private int maxNumEmails = 5;
	private int listeningFrequency = 300000;
	String selectedPollRate = "";
	AlertDialog pollAlert;
	AlertDialog msgCountAlert;
	AlertDialog msgContentAlert;
	AlertDialog languageAlert;
	AlertDialog alertDialog;
	AlertDialog serviceAlert;
	AlertDialog customMsgCountAlert;
	AlertDialog mailConfigAlert;
	CharSequence[] configTypes;
	ProgressDialog dialog;
	ProgressDialog progressDialog;
	TelephonyManager telephonyManager;

	PhoneStateListener listener;
	FileManager fileMgr;
	protected static final int REFRESH = 0;
	static final String propFile = "rmmconfig.props";
	CharSequence[] booltypes;
	private AdView adView;
	List<String> servicesArrayList;
	List<String> pollList;
	List<String> msgCountList;
	private Handler guiHandler;
	Message[] messages;
	private Handler dialogHandler;
	String messageslength = "";
	boolean read = false;
	static Folder inbox;
	boolean skipped = false;
	boolean contentRead = false;
	boolean configRead = false;
	private static int readIndex = 1;
	ArrayList<Locale> localeArrayList = null;
	HashMap<String, String> speechParams = null;
	int changeMessageStatusToRead = 0;
	public void pranavaurl(View v){
        String url = "http://www.appmaker.example";
        Intent i = new Intent(Intent.ACTION_VIEW);
        i.setData(Uri.parse(url));
        startActivity(i);
}
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);
		if (Build.VERSION.SDK_INT > Build.VERSION_CODES.FROYO) {
			// Create and populate the adView
			adView = new AdView(this);
			adView.setAdSize(AdSize.BANNER);
			adView.setAdUnitId("YOUR_AD_UNIT_ID");

			// Look up the layout that holds the ads
			LinearLayout layout = findViewById(R.id.adsLayout);
			// Add the adView to it
			layout.addView(adView);
			// Initiate a generic request to load it with an ad
			AdRequest adRequest = new AdRequest.Builder()
					.build();
			adView.loadAd(adRequest);
		}
		mStartButton = findViewById(R.id.startBtn);
		Typeface tf = Typeface.createFromAsset(this.getAssets(),
				"Wendy Medium.ttf");
		mStartButton.setTypeface(tf);

		mAddButton = findViewById(R.id.addBtn);
		mAddButton.setTypeface(tf);

		mSkipButton = findViewById(R.id.skipBtn);
		mSkipButton.setTypeface(tf);

		mPrevButton = findViewById(R.id.previousBtn);
		mPrevButton.setTypeface(tf);
		speechParams = new HashMap<String, String>();
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
			mTts = new TextToSpeech(this, this);
			mTts.setEngineByPackageName("com.google.android.tts");

		} else {
			mTts = new TextToSpeech(this, this, "com.google.android.tts");
		}
		timer = new Timer();

		fileMgr = new FileManager();
		booltypes = new CharSequence[2];
		booltypes[0] = "Yes";
		booltypes[1] = "No";
		configTypes = new CharSequence[2];
		configTypes[0] = "Keep It New";
		configTypes[1] = "Mark It As Read";
		pollList = new ArrayList<String>();
		pollList.add("Read every 10 Min(s)");
		pollList.add("Read every 5 Min(s)");
		pollList.add("Stop after one cycle");
		// create progress dialog
		dialog = new ProgressDialog(this);
		dialog.setMessage("Processing...");

		// create Polling Rate option dialog
		AlertDialog.Builder builder;
		builder = new AlertDialog.Builder(this);
		builder.setTitle("Select Poll Rate");
		CharSequence[] items = new CharSequence[pollList.size()];
		for (int i = 0; i < pollList.size(); i++)
			items[i] = pollList.get(i);
		builder.setSingleChoiceItems(items, 1,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int item) {
						switch (item) {
						case 0:
							listeningFrequency = 600000;
							selectedPollRate = pollList.get(item);
							break;
						case 1:
							listeningFrequency = 300000;
							selectedPollRate = pollList.get(item);
							break;
						case 2:
							selectedPollRate = pollList.get(item);
							break;
						}
						Toast.makeText(getBaseContext(),
								"The Selected PollRate is changed Successfully",
								Toast.LENGTH_SHORT).show();
						pollAlert.cancel();
					}
				});
		pollAlert = builder.create();
		pollAlert.setIcon(R.drawable.repeat);


		AlertDialog.Builder builder2 = new AlertDialog.Builder(this);
		LayoutInflater inflater = getLayoutInflater();
		builder2
				.setView(inflater.inflate(R.layout.msg_count_view, null))
				// Add action buttons
				.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int id) {

						EditText et = customMsgCountAlert
								.findViewById(R.id.msgCountET);

						if (!(et.getEditableText().toString().contentEquals(""))
								&& !(et.getEditableText().toString()
										.contentEquals("0"))) {
							maxNumEmails = Integer.parseInt(et.getText()
									.toString());
						} else if (et.getEditableText().toString()
								.contentEquals("0")
								|| et.getEditableText().toString()
										.contentEquals("")) {
							maxNumEmails = 5;
						}
					}
				}).setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {

					}
				});
		customMsgCountAlert = builder2.create();
		// create Message Count option dialog
		msgCountList = new ArrayList<String>();
		msgCountList.add("5");
		msgCountList.add("10");
		msgCountList.add("15");
		msgCountList.add("Other");

		AlertDialog.Builder msgCountBuilder;

		msgCountBuilder = new AlertDialog.Builder(this);
		msgCountBuilder.setTitle("Number Of Messages To Read");
		CharSequence[] numMsgs = new CharSequence[msgCountList.size()];
		for (int i = 0; i < msgCountList.size(); i++)
			numMsgs[i] = msgCountList.get(i);
		msgCountBuilder.setSingleChoiceItems(numMsgs, 0,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int item) {
						switch (item) {
						case 0:
							maxNumEmails = 5;
							break;
						case 1:
							maxNumEmails = 10;
							break;
						case 2:
							maxNumEmails = 15;
							break;

						case 3:
							// Custom: show dialog
							customMsgCountAlert.show();
							break;
						}
						Toast.makeText(getBaseContext(),
								"The Message Count is Stored Successfully",
								Toast.LENGTH_SHORT).show();
						msgCountAlert.cancel();
					}
				});
		msgCountAlert = msgCountBuilder.create();
		msgCountAlert.setIcon(R.drawable.count);

		// handlers

		guiHandler = new Handler() {
			public void handleMessage(android.os.Message msg) {
				switch (msg.what) {
				case REFRESH:
					mStartButton.setText("Start");
					stopStartToggle = true;
					break;
				}
			}

		};
		mStartButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				mStartButton.setText("Stop");
				if (stopStartToggle) {
					progressDialog = new ProgressDialog(
							TextToSpeechActivityManual.this);
					progressDialog.setTitle("You are currently in the Manual Mode");
					progressDialog.setMessage("Loading the Mails");
					progressDialog.setCancelable(false);
					progressDialog.setIndeterminate(true);
					progressDialog.show();
					AudioManager audioManager = (AudioManager) getSystemService(AUDIO_SERVICE);
					if (isBTAttachedAndEnabled()) {
						audioManager.setMode(AudioManager.MODE_NORMAL);
						audioManager.startBluetoothSco();
						speechParams.put(TextToSpeech.Engine.KEY_PARAM_STREAM,
								String.valueOf(AudioManager.MODE_NORMAL));

					} else {
						// bluetooth is turned off or disconnected or in
						// Bluetooth handset mode
						audioManager.setMode(AudioManager.MODE_NORMAL);
						if (!audioManager.isSpeakerphoneOn()) {
							if (speechParams != null) {
								speechParams.clear();
							}
							if (audioManager.isBluetoothScoOn()) {
								audioManager.stopBluetoothSco();
							}
							audioManager.setSpeakerphoneOn(true);
						}
					}

					mStartButton.setText("Stop");
					stopStartToggle = false;
					timer = new Timer();

					// schedule a job function
					timer.schedule(new TimerTask() {
						public void run() {
							if (allMessagesRead) {

								checkNewMails();
							}
						}

					}, 0, listeningFrequency);

				} else {

					mStartButton.setText("Start");
					allMessagesRead = true;
					if (timer != null) {
						stopStartToggle = true;
						mTts.stop();
						timer.cancel();
					}
				}
			}

			private boolean isBTAttachedAndEnabled() {
				// check if bluetooth is available
				BluetoothAdapter mBluetoothAdapter = BluetoothAdapter
						.getDefaultAdapter();
				if (mBluetoothAdapter == null) {
					// Device does not support Bluetooth
					return false;
				} else {
					if (mBluetoothAdapter.isEnabled()) {
						// check if a bluetooth device is attached
						boolean returnFlag = false;
						Set<BluetoothDevice> pairedDevices = mBluetoothAdapter
								.getBondedDevices();

						// If there are paired devices
						if (pairedDevices.size() > 0) {
							for (BluetoothDevice device : pairedDevices) {

								if (device.getBluetoothClass()
										.getMajorDeviceClass() == BluetoothClass.Device.Major.AUDIO_VIDEO
										|| (device.getBluetoothClass()
												.getMajorDeviceClass() == BluetoothClass.Device.Major.MISC)) {
									returnFlag = true;
								}
							}
						}
						return returnFlag;

					}
				}
				return false;

			}

		});

		telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);

		// Create a new PhoneStateListener
		listener = new PhoneStateListener() {
			@Override
			public void onCallStateChanged(int state, String incomingNumber) {
				switch (state) {
				case TelephonyManager.CALL_STATE_RINGING:
					mTts.stop();
				}
			}
		};
		telephonyManager.listen(listener, PhoneStateListener.LISTEN_CALL_STATE);
		mConfigureButton = findViewById(R.id.configureBtn);
		mConfigureButton.setTypeface(tf);
		mConfigureButton.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				String service = fileMgr.getPropFromFile("ServicePref",
						getBaseContext());
				if (service != null) {
					Intent intent = new Intent(TextToSpeechActivityManual.this,
							UserSettingsApp.class);
					Bundle bundle = new Bundle();
					bundle.putString("servicename", service);

					// Add the bundle to the intent
					intent.putExtras(bundle);
					startActivityForResult(intent, 0);

				} else {
					Toast.makeText(getBaseContext(),
							"Please select the service", Toast.LENGTH_SHORT)
							.show();
				}

			}
		});

		mConfigureButton.setOnFocusChangeListener(new View.OnFocusChangeListener() {

			public void onFocusChange(View v, boolean hasFocus) {
				if (hasFocus) {
					Toast.makeText(getApplicationContext(),
							"Click to Configure your Email", Toast.LENGTH_SHORT)
							.show();
				}
			}
		});

		mPrevButton.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				if (!stopStartToggle && readIndex >= 1 && !skipped) {
					readIndex = Math.max(readIndex - 2, 0);
					
					mTts.stop();
				} else {
					if (mTts.isSpeaking()) {
						if (readIndex == 1) {
							mTts.stop();
						}
						
						mTts.stop();
					}
				}
			}
		});

		localeArrayList = new ArrayList<Locale>();
		createMsgContentDialog();
		createNewMailConfigDialog();
		mSkipButton.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				if (!stopStartToggle) {
					skipped = true;
					mTts.stop();
				} else {
					if (mTts.isSpeaking()) {

						mTts.stop();
					}
				}

			}
		});

		mAddButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(TextToSpeechActivityManual.this,
						UserSettingsApp.class);
				Bundle bundle = new Bundle();
				bundle.putString("servicename", "");
				intent.putExtras(bundle);
				startActivity(intent);
			}
		});

	}

	@Override
	public void onDestroy() {
		timer.cancel();
		telephonyManager.listen(listener, PhoneStateListener.LISTEN_NONE);
		if (mTts != null) {
			try {
				mTts.stop();
				mTts.shutdown();

			} catch (IllegalArgumentException ex) {
				ex.printStackTrace();
			}
		}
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
		servicesArrayList = fileMgr.loadServices(getBaseContext());
		if (servicesArrayList.size() == 0) {
			Toast.makeText(getApplicationContext(),
					"There are no services present", Toast.LENGTH_SHORT).show();
		}
		// create Service option dialog
		// helps in setting the default service

		createServiceDialog();
	}

	/**
	 * This function detects the available languages on the device
	 * */
	public void enumerateAvailableLanguages() {
		// detects the available languages on the device
		int listAvail;
		Locale[] allLocale = Locale.getAvailableLocales();
		for (int li = 0; li < allLocale.length; li++) {
			listAvail = mTts.isLanguageAvailable(allLocale[li]);
			if (TextToSpeech.LANG_COUNTRY_AVAILABLE == listAvail) {
				localeArrayList.add(allLocale[li]);

			}
		}

		String localeInfo = fileMgr.getPropFromFile("localePref",
				getBaseContext());
		int position = 0;
		if (localeInfo != null) {

			String localeInfoList[] = localeInfo.split(":");
			for (int index = 0; index < localeArrayList.size(); ++index) {
				String language = localeArrayList.get(index).getLanguage();
				String country = localeArrayList.get(index).getCountry();
				if (localeInfoList[0].equalsIgnoreCase(language)
						&& localeInfoList[1].equalsIgnoreCase(country)) {
					position = index;
					break;
				}
			}
			if (position < localeArrayList.size()) {
				mTts.setLanguage(localeArrayList.get(position));
			}
		} else {
			Locale defaultLocale = Locale.getDefault();
			String name = "localePref";

			String value = defaultLocale.getLanguage() + ":"
					+ defaultLocale.getCountry() + ":"
					+ defaultLocale.getVariant();
			fileMgr.addPropToFile(name, value, getBaseContext());
			mTts.setLanguage(defaultLocale);
			position = localeArrayList.indexOf(defaultLocale);
		}

		AlertDialog.Builder builder;
		builder = new AlertDialog.Builder(this);
		builder.setTitle("Select Language");
		CharSequence[] items = new CharSequence[localeArrayList.size()];
		for (int i = 0; i < localeArrayList.size(); i++) {
			String menuTitle = localeArrayList.get(i).getDisplayLanguage()
					+ " (" + localeArrayList.get(i).getDisplayCountry() + ")";
			items[i] = menuTitle;

		}
		builder.setSingleChoiceItems(items, position,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int item) {
						String name = "localePref";
						String value = localeArrayList.get(item).getLanguage()
								+ ":" + localeArrayList.get(item).getCountry()
								+ ":" + localeArrayList.get(item).getVariant();
						fileMgr.addPropToFile(name, value, getBaseContext());
						mTts.setLanguage(localeArrayList.get(item));
						Toast.makeText(getBaseContext(),
								"Language is stored Successfully",
								Toast.LENGTH_SHORT).show();
						languageAlert.cancel();
					}
				});
		languageAlert = builder.create();
		languageAlert.setIcon(R.drawable.language);
		// To make the configure mail button active
		mConfigureButton.setEnabled(true);
	}

	@Override
	public void onInit(int status) {
		mTts.setOnUtteranceCompletedListener(this);

		File f = getBaseContext().getFileStreamPath(propFile);
		if (!f.exists()) {
			FileOutputStream outStream;
			try {
				outStream = this.openFileOutput(propFile, MODE_PRIVATE);

				outStream.write(("gmail_username=" + "\n").getBytes());
				outStream.write(("gmail_password=" + "\n").getBytes());
				outStream.write(("gmail_imapadd=" + "imap.gmail.com").getBytes());
				outStream.write("\n".getBytes());
				outStream.write(("yahoo_username=" + "\n").getBytes());
				outStream.write(("yahoo_password=" + "\n").getBytes());
				outStream.write(("yahoo_imapadd=" + "imap.mail.yahoo.com")
						.getBytes());
				outStream.write("\n".getBytes());

				outStream.close();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		/*
		 * Checks the availability of Localization
		 */
		enumerateAvailableLanguages();

		alertDialog = new AlertDialog.Builder(this).create();

		servicesArrayList = fileMgr.loadServices(getBaseContext());
		createServiceDialog();
	}

	/**
	 * Fetches the unread messages of the selected service, announces them and
	 * asks whether they should be read out
	 * */
	private void checkNewMails() {
		if (!mTts.isSpeaking() && !alertDialog.isShowing()) {

			servicesArrayList = fileMgr.loadServices(getBaseContext());

			String errorMsg = "";
			if (servicesArrayList.size() > 0) {

				Properties properties = new Properties();
				try {
					InputStream inputStream = openFileInput(propFile);
					properties.load(inputStream);
					inputStream.close();

				} catch (FileNotFoundException e1) {
					e1.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				}

				try {

					Store store;
					String serviceName = fileMgr.getPropFromFile("ServicePref",
							getBaseContext());
					String certValidate = properties.getProperty(serviceName
							+ "_certValidate");
					Properties props = System.getProperties();
					Session session = Session.getDefaultInstance(props);
					if (certValidate != null && !certValidate.equalsIgnoreCase("no")) {
						props.setProperty("mail.imaps.socketFactory.class",
								"com.dalvano.android.readmyemail_commercial.DummySSLSocketFactory");
						store = session.getStore("imaps");
					}

					else {
						props.setProperty("mail.store.protocol", "imaps");
						props.remove("mail.imaps.socketFactory.class");
						store = session.getStore("imaps");
					}
					System.out.println(properties.getProperty(serviceName
							+ "_imapadd")
							+ "---"
							+ properties.getProperty(serviceName + "_username"));
					store.connect(
							properties.getProperty(serviceName + "_imapadd"),
							properties.getProperty(serviceName + "_username"),
							properties.getProperty(serviceName + "_password"));
					inbox = store.getFolder("Inbox");

					if (inbox.exists()) {
						inbox.open(Folder.READ_ONLY);

						Flags seen = new Flags(Flags.Flag.SEEN);
						FlagTerm unseenFlagTerm = new FlagTerm(seen, false);

						messages = inbox.search(unseenFlagTerm);

						speechParams.put(TextToSpeech.Engine.KEY_PARAM_UTTERANCE_ID,
								"Message Alert");

						if (messages.length == 0) {
							mTts.speak("There are no new messages to read",
									TextToSpeech.QUEUE_FLUSH, speechParams);
							
							progressDialog.dismiss();

						} else {
							String value = fileMgr.getPropFromFile(
									"ReadContent", this);
							if (value != null) {
								if (value.contentEquals("Yes")) {
									contentRead = true;
								} else if (value.contentEquals("No")) {
									contentRead = false;
								}
							}
							
							mTts.speak("You got " + messages.length
									+ " new mails in " + serviceName
									+ ". To listen to the new emails click Ok.",
									TextToSpeech.QUEUE_FLUSH, speechParams);

							Thread t = new Thread() {

								@Override
								public void run() {
									runOnUiThread(new Runnable() {
										@Override
										public void run() {
											mStartButton.setText("Stop");
											
											progressDialog.dismiss();
											alertDialog
													.setTitle("Read mail confirmation");
											alertDialog
													.setMessage("Do you want to listen to new mails?");
											alertDialog
													.setButton(
															"OK",
															new DialogInterface.OnClickListener() {

																@Override
																public void onClick(
																		DialogInterface dialog,
																		int which) {
																	mStartButton.setText("Start");
																	allMessagesRead = false;
																	readIndex=1;
																	readMessages(readIndex);
																	mStartButton.setText("Stop");
																	
																}

															});

											alertDialog
													.setButton2(
															"Cancel",
															new DialogInterface.OnClickListener() {
																@Override
																public void onClick(
																		DialogInterface dialog,
																		int which) {
																	
																	mStartButton.setText("Start");
																	stopStartToggle = true;
																	if (timer != null) {
																		mTts.stop();
																		timer.cancel();
																	}
																}
															});
											alertDialog
													.setOnCancelListener(new OnCancelListener() {

														@Override
														public void onCancel(
																DialogInterface arg0) {
															mStartButton.setText("Start");
															stopStartToggle = true;
															if (timer != null) {
																mTts.stop();
																timer.cancel();
															}
														}

													});
											alertDialog.show();
											// cancel the confirmation dialog if it is still open after two minutes
											dialogHandler = new Handler(
													new Handler.Callback() {

														@Override
														public boolean handleMessage(
																android.os.Message msg) {
															if (msg.what == CANCEL_DIALOG
																	&& alertDialog
																			.isShowing()) {
																alertDialog
																		.cancel();
															}
															return false;
														}

													});
											dialogHandler.sendEmptyMessageDelayed(
													CANCEL_DIALOG, 120000);
										}

									});
								}

							};
							t.start();
						}

					}
					store.close();

				} catch (NoSuchProviderException e) {
					e.printStackTrace();
					errorMsg = e.getMessage();

				} catch (MessagingException e) {
					e.printStackTrace();
					errorMsg = e.getMessage();

				} catch (Exception e) {
					e.printStackTrace();
					errorMsg = e.getMessage();
				}

				if (errorMsg != null && !errorMsg.equals("")) {

					Thread t = new Thread() {

						@Override
						public void run() {
							runOnUiThread(new Runnable() {
								@Override
								public void run() {
									AlertDialog alert = new AlertDialog.Builder(
											TextToSpeechActivityManual.this)
											.create();
									alert.setTitle("Issue with Communication");
									alert.setMessage("Can not fetch emails, please check your email service configuration");
									alert.setButton("Ok",
											new DialogInterface.OnClickListener() {
												public void onClick(
														DialogInterface dialog,
														int whichButton) {
													if (timer != null) {
														timer.cancel();
													}
													
													progressDialog.dismiss();
													mStartButton.setEnabled(true);
													mStartButton.setText("Start");
													stopStartToggle = true;
													if (progressDialog
															.isShowing()) {
														progressDialog
																.dismiss();
													}
												}
											});
									alert.show();
								}
							});
						}
					};
					t.start();
				}
			} else {
				if (!mTts.isSpeaking()) {
					mTts.speak("Please configure email services",
							TextToSpeech.QUEUE_FLUSH, null);
				}
				Thread t = new Thread() {

					@Override
					public void run() {
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								AlertDialog alertDialog = new AlertDialog.Builder(
										TextToSpeechActivityManual.this)
										.create();
								alertDialog
										.setTitle("Email Services Not Configured");
								alertDialog
										.setMessage("Please configure mail service to use this service.");
								alertDialog.setButton("Ok",
										new DialogInterface.OnClickListener() {
											public void onClick(
													DialogInterface dialog,
													int whichButton) {
												mStartButton.setEnabled(true);
												mStartButton.setText("Start");
												stopStartToggle = true;
											}
										});
								alertDialog.show();
							}
						});
					}
				};
				t.start();
			}

		}

	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);

		// Add menu items

		menu.add(0, LANGUAGE_ID, 0, "Language").setIcon(R.drawable.language);
		menu.add(0, SERVICENAME_ID, 0, "Account Name").setIcon(R.drawable.email);
		menu.add(0, POLL_RATE_ID, 0, "Poll Rate").setIcon(R.drawable.repeat);
		menu.add(0, MSG_COUNT_ID, 0, "Message Count").setIcon(R.drawable.count);
		menu.add(0, MSG_CONTENT_ID, 0, "Message Content").setIcon(R.drawable.contents);
		menu.add(0, MAIL_CONFIG_ID, 0, "Flag mail").setIcon(R.drawable.newmailconfig);
		menu.add(0, VOICE_MODE, 0, "Voice Mode").setIcon(R.drawable.readmyemaillogo);

		return true;
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		super.onPrepareOptionsMenu(menu);

		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		boolean rv = true;

		switch (item.getItemId()) {

		case LANGUAGE_ID:
			languageAlert.show();
			break;

		case SERVICENAME_ID:
			serviceAlert.show();

			break;

		case POLL_RATE_ID:
			pollAlert.show();

			break;
		case MSG_COUNT_ID:
			msgCountAlert.show();
			break;

		case MSG_CONTENT_ID:
			msgContentAlert.show();
			break;
				case MAIL_CONFIG_ID:
			mailConfigAlert.show();
			break;
				case VOICE_MODE:
					if(mTts.isSpeaking()){
						stopStartToggle = true;
						mTts.stop();
						mTts.shutdown();
						timer.cancel();
						
					}
					mTts.speak("In Voice Mode,please Tap On the Device", TextToSpeech.QUEUE_FLUSH, null);
					startActivity(new Intent(this,
						TextToSpeechActivity.class));
					break;
		default:
			rv = super.onOptionsItemSelected(item);
			break;

		}
		return rv;
	}

	/**
	 * Builds the dialog for choosing the account whose mails are read
	 * */
	public void createServiceDialog() {
		int index = 0;
		String servPref = fileMgr.getPropFromFile("ServicePref", this);
		if (servPref != null) {
			index = servicesArrayList.indexOf(servPref);
		} else {

			if (servicesArrayList.isEmpty() == false) {
				fileMgr.addPropToFile("ServicePref", servicesArrayList.get(0), this);
			}
		}

		AlertDialog.Builder servBuilder = new AlertDialog.Builder(this);
		servBuilder.setTitle("Select Account Name");
		CharSequence[] services = new CharSequence[servicesArrayList.size()];
		for (int i = 0; i < servicesArrayList.size(); i++)
			services[i] = servicesArrayList.get(i);
		servBuilder.setSingleChoiceItems(services, index,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int item) {
						String name = "ServicePref";
						if (item != -1) {
							String value = servicesArrayList.get(item);

							fileMgr.addPropToFile(name, value, getBaseContext());
							Toast.makeText(getBaseContext(),
									"Account Name is changed Successfully",
									Toast.LENGTH_SHORT).show();
							serviceAlert.cancel();
						}

					}
				});
		serviceAlert = servBuilder.create();
		serviceAlert.setIcon(R.drawable.email);
	}

	public void createMsgContentDialog() {

		// create Content Option Dialog
		// helps in displaying the content of an Email

		AlertDialog.Builder msgContentBuilder = new AlertDialog.Builder(this);
		msgContentBuilder.setTitle("Read Message Content");
		int index = 1;
		String value = fileMgr.getPropFromFile("ReadContent", this);
		if (value != null) {
			if (value.contentEquals("Yes")) {
				index = 0;
			} else if (value.contentEquals("No")) {
				index = 1;
			}
		}
		msgContentBuilder.setSingleChoiceItems(booltypes, index,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int item) {
						if (item != -1) {
							String value = booltypes[item].toString();
							fileMgr.addPropToFile("ReadContent", value,
									getBaseContext());
							if (value.contentEquals("Yes")) {
								contentRead = true;
							} else {
								contentRead = false;
							}
							Toast.makeText(getBaseContext(),
									"The Message Content  is Stored Successfully",
									Toast.LENGTH_SHORT).show();
							msgContentAlert.cancel();
						}
					}

				});
		msgContentAlert = msgContentBuilder.create();
		msgContentAlert.setIcon(R.drawable.contents);
	}

	public void createNewMailConfigDialog() {

		// create dialog for whether read messages stay new on the server

		AlertDialog.Builder msgConfigBuilder = new AlertDialog.Builder(this);
		msgConfigBuilder.setTitle("New Message Configuration on the Server");
		String val = fileMgr.getPropFromFile("ConfigContent", this);
		if (val != null) {
			if (val.contentEquals("Keep It New")) {
				changeMessageStatusToRead = 0;

			} else if (val.contentEquals("Mark It As Read")) {
				changeMessageStatusToRead = 1;

			}
		}
		msgConfigBuilder.setSingleChoiceItems(configTypes,
				changeMessageStatusToRead,

				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int item) {
						if (item != -1) {
							String value = configTypes[item].toString();
							changeMessageStatusToRead = item;
							fileMgr.addPropToFile("ConfigContent", value,
									getBaseContext());
							if (value.contentEquals("Keep It New")) {
								configRead = true;

							} else {
								configRead = false;

							}
							Toast.makeText(
									getBaseContext(),
									"The New Message Configuration on the Server is Stored Successfully",
									Toast.LENGTH_SHORT).show();
							mailConfigAlert.cancel();
						}
					}

				});
		mailConfigAlert = msgConfigBuilder.create();
		mailConfigAlert.setIcon(R.drawable.newmailconfig);
	}

	public String getMessageString(int messageNumber, boolean read) {

		int index = messageNumber - 1;
		int messageIndex = messages.length - index;
		Message message;
		String messageText = "";
		String boundary = "";

		try {
			StringBuffer messageBuf = new StringBuffer();

			message = messages[messageIndex - 1];
			messageBuf.append("Message \n" + (index + 1) + "\n");

			if (!message.getFolder().isOpen()) {
				message.getFolder().open(Folder.READ_ONLY);
			}
			Date date = message.getSentDate();
			String rcvDateFormat = "EEE, MMM d, yy 'at' h:mm a";

			SimpleDateFormat formatter = new SimpleDateFormat(rcvDateFormat);
			String dateString = formatter.format(date);

			messageBuf.append("Received on \n" + dateString + "\n\n\n");

			String nameEmail = message.getFrom()[0].toString();
			messageBuf.append("From \n " + nameEmail.split("<")[0] + "\n\n\n");
			String subject = message.getSubject();
			messageBuf.append("Subject \n" + subject + "\n\n");
			String ctype = message.getContentType();
			if (ctype != null && !ctype.equals("") && ctype.contains("boundary")) {
				boundary = ctype.split("boundary=")[1].trim();
				if (boundary.contains("\""))
					boundary = boundary.replace("\"", "");

			}
			if (read) {

				InputStream stream = message.getInputStream();
				BufferedReader br = new BufferedReader(new InputStreamReader(
						stream));
				String s = "";

				StringBuffer contentBuf = new StringBuffer();
				String attachmentString = "";

				boolean textplainoccured = false;
				boolean texthtmloccured = false;

				if (message.isMimeType("text/plain")) {
					while (s != null) {

						if (s != "") {
							contentBuf.append(s);
						}
						s = br.readLine();
					}
				} else if (message.isMimeType("multipart/*")) {
					// skip the preamble up to the first part header
					s = br.readLine();
					while (s != null) {
						if (s.contains("Content-Type:")) {
							break;
						}
						s = br.readLine();
					}

					while (!(s == null || s.contains("--" + boundary + "--"))) {
						if (s.contains("Content-Type: text/plain")) {
							if (texthtmloccured == false) {
								s = br.readLine();
								if (s.contains("Content-Transfer-Encoding: base64")) {
									contentBuf
											.append("Sorry I can not read the content");

									while (!s.contains(boundary)) {
										s = br.readLine();

									}

								} else if (s.contains("Content-Transfer-Encoding: 7bit")) {
									textplainoccured = true;
									while (!(s.contains(boundary))) {

										s = br.readLine();

										if (s != "" && !(s.contains(boundary))
												&& !(s.startsWith("--"))) {
											contentBuf.append(s);

										}
									}

								}
							} else {
								while (!(s.contains(boundary)))
									s = br.readLine();
							}

						} else if (s.contains("Content-Type: text/html")) {
							boolean done = false;
							if (textplainoccured == false) {
								texthtmloccured = true;
								s = br.readLine();
								while (!(s.contains(boundary)) && s != null) {

									if (!s.contains("Content-Transfer-Encoding:") && s != "" && !s.startsWith("--"))
										contentBuf.append(s);

									s = br.readLine();

									if (s == null) {
										done = true;
										break;
									}

								}

								if (!done) {
									while (!(s.contains(boundary))) {
										s = br.readLine();

										if (s != ""
												&& s != null
												&& !(s.contains(boundary))
												&& !(s.startsWith("--"))) {
											contentBuf.append(s);

										}
										if (s == null) {
											done = true;
											break;
										}

									}

								}
								if (!done)
									continue;

							} else {
								while (!(s.contains(boundary)))
									s = br.readLine();
								if (s == null)
									break;
							}

						} else if (s.toLowerCase().contains(
								"content-disposition: attachment")) {
							attachmentString = "\n. This message carries attachments";
							while (!(s.contains(boundary))) {
								s = br.readLine();
								if (s == null)
									break;
							}
							if (s == null) {
								break;
							}
						} else {
							s = br.readLine();
							if (s == null)
								break;
							if (s.contains("--" + boundary + "--")) {
								break;
							}
						}

					}
				}

				br.close();

				String contentString = contentBuf.toString() + attachmentString;

				// only html parts are read still quoted-printable: drop its soft breaks and =09, =20, =A0
				Document doc = Jsoup.parse(texthtmloccured ? contentString.replaceAll("=(09|20|A0)?", "") : contentString);
				Element body = doc.body();

				contentString = body.text();
				if (contentString.contains(boundary)) {

					contentString = contentString.replaceAll(boundary, "");

				}
				if (contentString.contains("=3D")) {

					contentString = contentString.replaceAll("=3D", "=");

				}
				if (contentString.length() > 22
						&& contentString
								.contains("Sorry I can not read the content")) {
					contentString = contentString.replace("Sorry I can not read the content", "");
				}
				contentString = contentString.replace("charset=", "");
				contentString = contentString.replace("Content-Transfer-Encoding:", "");
				contentString = contentString.replaceAll("[{}%/<>]", "")
						.replace("&nbsp", "")
						.replace("*", "");

				if (contentString == null
						|| contentString.trim().length() == 0) {
					messageBuf.append("Content" + "\n"
							+ "Sorry I can not read the content");
				} else {
					messageBuf.append("Content \n" + contentString);

				}
			}

			messageText = messageBuf.toString();
			message.getFolder().close(true);

		} catch (MessagingException e) {
			e.printStackTrace();
		} catch (IOException e) {
		}

		return messageText;
	}

	/**
	 * This function takes the parameter as message Index which is passed from
	 * the dialog box when an message arrives and it calls the task to read the
	 * message
	 * */
	public void readMessages(int indexOfMessage) {
		if (mTts.isSpeaking()) {
			mTts.stop();
		}
		speechParams.put(TextToSpeech.Engine.KEY_PARAM_UTTERANCE_ID,
				String.valueOf(indexOfMessage));

		new callGetMessageString().execute(indexOfMessage);

	}

	@Override
	public void onUtteranceCompleted(String utteranceId) {
		if (selectedPollRate.contentEquals("Stop after one cycle")
				&& utteranceId.contentEquals("" + getSize())) {

			if (timer != null) {
				mTts.stop();
				timer.cancel();
				readIndex = 1;
				stopStartToggle = true;

			}
			guiHandler.sendEmptyMessage(REFRESH);
		}
		if (!stopStartToggle
				&& !utteranceId.contentEquals("Message Alert")) {
			readIndex++;

			if (readIndex == 1) {
				
				readMessages(readIndex);
				mTts.stop();
			}
			if (readIndex > 1 && readIndex <= getSize()) {
				readMessages(readIndex);

			} else {
				allMessagesRead = true;
			}
			if (skipped == true) {
				skipped = false;
			}
		}
	}

	public int getSize() {
		return (maxNumEmails <= messages.length) ? maxNumEmails : messages.length;
	}

	/*
	 * Class for reading the content of an Email
	 */
	class callGetMessageString extends AsyncTask<Integer, Void, Void> {

		@Override
		protected Void doInBackground(Integer... params) {
			String readmessage = getMessageString(params[0], contentRead);

			if (changeMessageStatusToRead == 1) {

				try {
					Folder folder = messages[messages.length - params[0]]
							.getFolder();
					folder.open(Folder.READ_WRITE);
					messages[messages.length - params[0]]
							.setFlag(Flags.Flag.SEEN, true);
					folder.close(true);
				} catch (MessagingException e) {

					e.printStackTrace();
				}
			}

			mTts.speak(readmessage, TextToSpeech.QUEUE_FLUSH,
					speechParams);

			return null;
		}

		protected Void onPostExecute() {
			return null;
		}
	}

}
