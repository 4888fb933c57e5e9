/*
 * Robolectric tests for the main activity, plus static helpers that the other test classes import.
 * start and init build an activity and finish the shadow TextToSpeech's initialisation by calling
 * its init listener with SUCCESS. waitFor, idle and press pump the main looper so that work posted
 * from the app's background threads and from dialog button handlers actually runs. closedAccount
 * and dialogTitled set up and detect a failed IMAP connection. The tests cover the default
 * accounts, the menu dialogs, voice mode, the maker link, and call and Bluetooth handling.
 */
package com.dalvano.android.readmyemail_commercial;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothClass;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Looper;
import android.os.SystemClock;
import android.speech.tts.TextToSpeech;
import android.telephony.TelephonyManager;
import android.view.MotionEvent;
import android.widget.Button;
import android.widget.LinearLayout;

import com.google.android.gms.ads.AdView;

import java.io.IOException;
import java.net.ServerSocket;
import java.util.Arrays;
import java.util.Collections;
import java.util.Locale;
import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {

	/** Starts the launcher activity as the launcher does and plays the engine's part of TTS init. */
	static ActivityController<TextToSpeechActivityManual> start() {
		return init(Robolectric.buildActivity(TextToSpeechActivityManual.class,
				new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)));
	}

	static <T extends Activity> ActivityController<T> init(ActivityController<T> controller) {
		// an engine with a US English voice: the shadow calls a locale with another variant LANG_COUNTRY_AVAILABLE
		ShadowTextToSpeech.addLanguageAvailability(new Locale("en", "US", "voice"));
		// setup runs create, start, postCreate, resume and visible, and the activity's
		// TextToSpeech must exist by then, since the next line takes the newest instance.
		controller.setup();
		// Only the newest instance is initialised, so init must run right after setup, before
		// anything else creates a TextToSpeech.
		shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).getOnInitListener()
				.onInit(TextToSpeech.SUCCESS);
		return controller;
	}

	/**
	 * This is always the newest engine, so once a second activity is built it stands for that one
	 * and no longer for the first.
	 */
	static ShadowTextToSpeech tts() {
		return shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance());
	}

	/** Runs the main looper until done holds, for 20 s at most, while the app's threads work. */
	static void waitFor(BooleanSupplier done) throws InterruptedException {
		// The deadline is wall-clock time, 20000 ms from the call; each round idles the looper and
		// then sleeps 20 ms, giving background threads time to post their results.
		long end = System.currentTimeMillis() + 20000;
		// The condition is checked before the deadline, so one that already holds returns at once
		// without idling.
		while (!done.getAsBoolean()) {
			assertTrue("timed out", System.currentTimeMillis() < end);
			idle();
			Thread.sleep(20);
		}
	}

	/** Presses a button of the latest dialog; the dialog hands the press on through the main looper. */
	static void press(int button) {
		ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
		idle();
	}

	static void idle() {
		// Runs every task queued on the main looper at this moment, including handlers that other
		// threads posted before the call.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Makes "closed" the selected account, on a loopback port where nothing listens. */
	static void closedAccount(Context app) throws IOException {
		FileManager files = new FileManager();
		files.addPropToFile("closed_username", "me@localhost", app);
		files.addPropToFile("closed_password", "secret", app);
		files.addPropToFile("closed_imapadd", "localhost", app);
		files.addPropToFile("ServicePref", "closed", app);
		// Port 0 makes the system pick a free port; the socket closes at the end of the try, so
		// nothing listens there and the app's IMAPS connect is refused, which leads into its error
		// path.
		try (ServerSocket socket = new ServerSocket(0)) {
			// The tests rely on the app's mail session reading this system property when it
			// connects.
			System.setProperty("mail.imaps.port", String.valueOf(socket.getLocalPort()));
		}
	}

	static boolean dialogTitled(String title) {
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		// Checks for null and for isShowing, so a dismissed dialog with the same title from an
		// earlier step does not count.
		return dialog != null && dialog.isShowing() && title.equals(shadowOf(dialog).getTitle().toString());
	}

	@Test
	public void startShowsButtonsAdAndWritesDefaultAccounts() {
		ActivityController<TextToSpeechActivityManual> controller = start();
		TextToSpeechActivityManual activity = controller.get();
		FileManager files = new FileManager();
		assertEquals("imap.gmail.com", files.getPropFromFile("gmail_imapadd", activity));
		assertEquals("imap.mail.yahoo.com", files.getPropFromFile("yahoo_imapadd", activity));
		// A fresh start is expected to write exactly the two default accounts, gmail and yahoo.
		assertEquals(2, files.loadServices(activity).size());
		int[] ids = { R.id.startBtn, R.id.addBtn, R.id.skipBtn, R.id.previousBtn, R.id.configureBtn };
		String[] words = { "Start", "Add", "Skip", "Previous", "Configure" };
		for (int i = 0; i < ids.length; i++) {
			assertEquals(words[i], ((Button) activity.findViewById(ids[i])).getText().toString());
		}
		LinearLayout ads = activity.findViewById(R.id.adsLayout);
		assertTrue(ads.getChildAt(0) instanceof AdView);
		// Walks the whole lifecycle to check that pause, resume, stop and destroy finish without
		// throwing.
		controller.pause().resume().pause().stop().destroy();
	}

	@Test
	public void voiceModeOpensAndATapStartsTheMailCheck() throws Exception {
		TextToSpeechActivityManual main = start().get();
		closedAccount(main);
		// Menu item 7 starts TextToSpeechActivity and speaks the voice-mode prompt through the
		// main screen's engine, which is still the newest here.
		shadowOf(main).clickMenuItem(7);
		Intent voice = shadowOf(main).getNextStartedActivity();
		assertEquals(TextToSpeechActivity.class.getName(), voice.getComponent().getClassName());
		assertEquals("In Voice Mode,please Tap On the Device", tts().getLastSpokenText());

		// The voice screen gets its own engine, which init completes; from here on tts() refers to
		// that engine.
		TextToSpeechActivity screen = init(Robolectric.buildActivity(TextToSpeechActivity.class, voice)).get();
		long now = SystemClock.uptimeMillis();
		// A full down-then-up pair is sent because only the lift clicks the start button.
		screen.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 5, 700, 0));
		screen.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 5, 700, 0));
		// The button turns to Stop and a progress dialog shows while the check runs; closedAccount
		// makes the check end in the communication error dialog.
		assertEquals("Stop", ((Button) screen.findViewById(R.id.startBtn)).getText().toString());
		ProgressDialog loading = (ProgressDialog) ShadowDialog.getLatestDialog();
		assertTrue(loading.isShowing());
		waitFor(() -> dialogTitled("Issue with Communication"));
	}

	@Test
	public void makerLinkOpensTheSiteInABrowser() {
		TextToSpeechActivityManual activity = start().get();
		activity.findViewById(R.id.makerLink).performClick();
		Intent browse = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, browse.getAction());
		assertEquals("http://www.appmaker.example", browse.getDataString());
	}

	@Test
	public void languageMenuSavesAndSetsTheChosenLocale() {
		// Added before start, so the engine lists French (France) among its voices.
		ShadowTextToSpeech.addLanguageAvailability(new Locale("fr", "FR", "voice"));
		TextToSpeechActivityManual activity = start().get();
		shadowOf(activity).clickMenuItem(1);
		ShadowAlertDialog languages = shadowOf(ShadowAlertDialog.getLatestAlertDialog());
		languages.clickOnItem(Arrays.asList(languages.getItems()).indexOf("French (France)"));
		// The choice is stored as three colon-separated fields, the last one empty here, and is
		// applied to the engine at once.
		assertEquals("fr:FR:", new FileManager().getPropFromFile("localePref", activity));
		assertEquals("fr_FR", tts().getCurrentLanguage().getLanguage() + "_" + tts().getCurrentLanguage().getCountry());

		// a restart whose engine fails offers no voices, and the stored choice must not crash it
		ShadowTextToSpeech.reset();
		// After the reset, tts() returns this new activity's engine, which reports ERROR here
		// instead of SUCCESS.
		Robolectric.buildActivity(TextToSpeechActivityManual.class).setup();
		tts().getOnInitListener().onInit(TextToSpeech.ERROR);
		assertEquals("fr:FR:", new FileManager().getPropFromFile("localePref", activity));
	}

	@Test
	public void accountNameMenuSavesTheChosenAccount() {
		TextToSpeechActivityManual activity = start().get();
		FileManager files = new FileManager();
		// Picks whichever of the two defaults is not selected yet, so the save is a real change.
		String other = "gmail".equals(files.getPropFromFile("ServicePref", activity)) ? "yahoo" : "gmail";
		shadowOf(activity).clickMenuItem(2);
		ShadowAlertDialog accounts = shadowOf(ShadowAlertDialog.getLatestAlertDialog());
		accounts.clickOnItem(Arrays.asList(accounts.getItems()).indexOf(other));
		assertEquals(other, files.getPropFromFile("ServicePref", activity));
		assertEquals("Account Name is changed Successfully", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void ringingCallStopsSpeechAndAPairedHeadsetGetsTheSound() throws Exception {
		TextToSpeechActivityManual activity = start().get();
		closedAccount(activity);
		// idle runs anything the state change queued before speech is checked for a stop.
		shadowOf(activity.getSystemService(TelephonyManager.class)).setCallState(TelephonyManager.CALL_STATE_RINGING);
		idle();
		assertTrue(tts().isStopped());

		BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
		BluetoothDevice headset = adapter.getRemoteDevice("00:11:22:33:44:55");
		// Reflection calls BluetoothClass's int constructor to give the headset the headphones
		// device class.
		shadowOf(headset).setBluetoothClass(ReflectionHelpers.callConstructor(BluetoothClass.class,
				ClassParameter.from(int.class, BluetoothClass.Device.AUDIO_VIDEO_HEADPHONES)));
		shadowOf(adapter).setEnabled(true);
		shadowOf(adapter).setBondedDevices(Collections.singleton(headset));
		AudioManager audio = activity.getSystemService(AudioManager.class);
		Button start = activity.findViewById(R.id.startBtn);
		start.performClick();
		// With the adapter enabled and a bonded headphone device, the test expects a stream key in
		// speechParams and the speakerphone off.
		assertTrue(activity.speechParams.containsKey(TextToSpeech.Engine.KEY_PARAM_STREAM));
		assertFalse(audio.isSpeakerphoneOn());
		waitFor(() -> dialogTitled("Issue with Communication"));
		// The error dialog is closed so the second Start begins from a clean screen.
		press(AlertDialog.BUTTON_POSITIVE);

		// With the adapter off, the same account is expected to send its sound to the speakerphone
		// instead.
		shadowOf(adapter).setEnabled(false);
		start.performClick();
		assertTrue(audio.isSpeakerphoneOn());
		waitFor(() -> dialogTitled("Issue with Communication"));
	}
}
