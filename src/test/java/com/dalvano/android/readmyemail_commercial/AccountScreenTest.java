/*
 * Drives the account editor through the main activity with Robolectric. A helper clicks a
 * main-screen button, takes the intent that click started and builds the editor from it, so the
 * editor sees exactly what the main screen sent. Fields are filled by id, Save, Remove and Back
 * are clicked, and results are read back from the latest dialog and toast and through FileManager
 * properties keyed as account name plus a suffix. Tests that need a selected account write its
 * properties and ServicePref before opening Configure.
 */
package com.dalvano.android.readmyemail_commercial;

import static com.dalvano.android.readmyemail_commercial.MainScreenTest.press;
import static com.dalvano.android.readmyemail_commercial.MainScreenTest.start;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.google.android.gms.ads.AdView;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** The account screen, opened from the main screen's Add and Configure buttons. */
@RunWith(RobolectricTestRunner.class)
public class AccountScreenTest {
	private final FileManager files = new FileManager();

	/**
	 * getNextStartedActivity takes the intent off the shadow's queue, so each call reads the
	 * editor started by this click; setup then runs the editor through create, start and resume.
	 */
	private static UserSettingsApp open(TextToSpeechActivityManual main, int button) {
		main.findViewById(button).performClick();
		Intent intent = shadowOf(main).getNextStartedActivity();
		return Robolectric.buildActivity(UserSettingsApp.class, intent).setup().get();
	}

	private static void fill(UserSettingsApp screen, String name, String email, String password, String imap) {
		((EditText) screen.findViewById(R.id.txtServiceName)).setText(name);
		((EditText) screen.findViewById(R.id.txtEmailId)).setText(email);
		((EditText) screen.findViewById(R.id.txtPassword)).setText(password);
		((EditText) screen.findViewById(R.id.txtImapAddress)).setText(imap);
	}

	private static String text(UserSettingsApp screen, int id) {
		return ((EditText) screen.findViewById(id)).getText().toString();
	}

	@Test
	public void addStoresANewAccountThatTheMainScreenLists() {
		ActivityController<TextToSpeechActivityManual> main = start();
		UserSettingsApp screen = open(main.get(), R.id.addBtn);
		// Add is expected to open an empty form with Remove hidden, and the ad banner to be the
		// last child of the settings layout.
		assertEquals("", text(screen, R.id.txtServiceName));
		assertEquals(View.INVISIBLE, screen.findViewById(R.id.btnRemove).getVisibility());
		LinearLayout settings = screen.findViewById(R.id.settingsLayout);
		assertTrue(settings.getChildAt(settings.getChildCount() - 1) instanceof AdView);

		// An empty IMAP address must block the save: a dialog asks for the settings, nothing is
		// stored under the name, and the screen stays open.
		fill(screen, "work", "me@example.test", "secret", "");
		screen.findViewById(R.id.btnSave).performClick();
		assertEquals("Please Configure Your Mail Settings",
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		assertNull(files.getPropFromFile("work_username", screen));
		assertFalse(screen.isFinishing());

		// With all four fields filled and the certificate box ticked, the save stores each field
		// under work_ plus its suffix, stores Yes for the box, shows a toast and finishes.
		fill(screen, "work", "me@example.test", "secret", "imap.example.test");
		((CheckBox) screen.findViewById(R.id.certificateCheck)).setChecked(true);
		screen.findViewById(R.id.btnSave).performClick();
		assertEquals("me@example.test", files.getPropFromFile("work_username", screen));
		assertEquals("secret", files.getPropFromFile("work_password", screen));
		assertEquals("imap.example.test", files.getPropFromFile("work_imapadd", screen));
		assertEquals("Yes", files.getPropFromFile("work_certValidate", screen));
		assertEquals("Your information is successfully Stored into the System.", ShadowToast.getTextOfLatestToast());
		assertTrue(screen.isFinishing());

		// Pausing and resuming lets the main screen pick up the new account; menu item 2 opens its
		// account list dialog, which must now include work.
		main.pause().resume();
		shadowOf(main.get()).clickMenuItem(2);
		assertTrue(Arrays.asList(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getItems()).contains("work"));
	}

	@Test
	public void configureEditsTheSelectedAccount() {
		// Built without start's launcher intent and TTS init, this main screen is expected to
		// refuse Configure with a toast and start no activity.
		ActivityController<TextToSpeechActivityManual> unready = Robolectric.buildActivity(TextToSpeechActivityManual.class).setup();
		unready.get().findViewById(R.id.configureBtn).performClick();
		assertEquals("Please select the service", ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(unready.get()).getNextStartedActivity());

		TextToSpeechActivityManual main = start().get();
		// Only the username is written here; the IMAP field is expected to show the default host
		// that start writes for gmail.
		files.addPropToFile("gmail_username", "me@example.test", main);
		files.addPropToFile("ServicePref", "gmail", main);
		UserSettingsApp screen = open(main, R.id.configureBtn);
		assertEquals("gmail", text(screen, R.id.txtServiceName));
		assertEquals("me@example.test", text(screen, R.id.txtEmailId));
		assertEquals("imap.gmail.com", text(screen, R.id.txtImapAddress));
		assertEquals(View.VISIBLE, screen.findViewById(R.id.btnRemove).getVisibility());

		// Saving with the certificate box left unticked is expected to store No.
		fill(screen, "gmail", "me@example.test", "changed", "imap.gmail.com");
		screen.findViewById(R.id.btnSave).performClick();
		assertEquals("changed", files.getPropFromFile("gmail_password", main));
		assertEquals("No", files.getPropFromFile("gmail_certValidate", main));
	}

	@Test
	public void removeDeletesTheAccountAndSelectsTheFirstLeft() {
		TextToSpeechActivityManual main = start().get();
		files.addPropToFile("work_username", "me@example.test", main);
		files.addPropToFile("work_password", "secret", main);
		files.addPropToFile("work_imapadd", "imap.example.test", main);
		files.addPropToFile("ServicePref", "work", main);
		UserSettingsApp screen = open(main, R.id.configureBtn);
		// Remove is expected to delete the account's keys and point ServicePref at the first
		// remaining service, while the screen stays open until the dialog's neutral button is
		// pressed.
		screen.findViewById(R.id.btnRemove).performClick();
		assertEquals("work account deleted", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		assertNull(files.getPropFromFile("work_username", main));
		assertEquals(files.loadServices(main).get(0), files.getPropFromFile("ServicePref", main));
		assertFalse(screen.isFinishing());
		// press idles the main looper, so the button's handler has run by the next assertion.
		press(AlertDialog.BUTTON_NEUTRAL);
		assertTrue(screen.isFinishing());
	}

	@Test
	public void backClosesWithoutStoring() {
		TextToSpeechActivityManual main = start().get();
		UserSettingsApp screen = open(main, R.id.addBtn);
		fill(screen, "work", "me@example.test", "secret", "imap.example.test");
		// Back finishes at once, and none of the filled fields is written.
		screen.findViewById(R.id.btnBack).performClick();
		assertTrue(screen.isFinishing());
		assertNull(files.getPropFromFile("work_username", main));
	}
}
