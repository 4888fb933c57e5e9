/*
 * Tests mail reading end to end. GreenMail runs an IMAPS server on a free loopback port; setUp
 * points JavaMail at it through mail.imaps.port, creates the mailbox user, starts the main
 * activity with speech initialised and stores a loop account whose certificate box is ticked. Each
 * test delivers mails, presses Start, confirms the announcement dialog, then pumps the main looper
 * and AsyncTask's serial executor until the engine's spoken list stops growing. Checks go by the
 * spoken texts that begin with Message, the button label, toasts and the SEEN flag on the server.
 */
package com.dalvano.android.readmyemail_commercial;

import static com.dalvano.android.readmyemail_commercial.MainScreenTest.dialogTitled;
import static com.dalvano.android.readmyemail_commercial.MainScreenTest.idle;
import static com.dalvano.android.readmyemail_commercial.MainScreenTest.press;
import static com.dalvano.android.readmyemail_commercial.MainScreenTest.tts;
import static com.dalvano.android.readmyemail_commercial.MainScreenTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.widget.Button;
import android.widget.EditText;

import com.icegreen.greenmail.junit.GreenMailRule;
import com.icegreen.greenmail.store.StoredMessage;
import com.icegreen.greenmail.user.GreenMailUser;
import com.icegreen.greenmail.util.ServerSetupTest;

import java.io.OutputStream;
import java.util.Date;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import javax.activation.DataHandler;
import javax.mail.Flags;
import javax.mail.Message;
import javax.mail.Session;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;
import javax.mail.util.ByteArrayDataSource;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** Reading mail from the app's start, against GreenMail's IMAPS server on loopback. */
@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class ReadMailTest {
	/**
	 * The rule starts a fresh server before each test and stops it afterwards, so mailboxes never
	 * carry over; dynamicPort picks a free port.
	 */
	@Rule
	public final GreenMailRule mail = new GreenMailRule(ServerSetupTest.IMAPS.dynamicPort());

	private GreenMailUser user;
	private TextToSpeechActivityManual app;
	private Button start;
	/**
	 * Counts deliveries within a test, and each one is dated one minute after the one before.
	 */
	private int sent;

	@Before
	public void setUp() {
		// Set before the app starts and connects, since the test relies on the app's mail session
		// reading this property.
		System.setProperty("mail.imaps.port", String.valueOf(mail.getImaps().getPort()));
		user = mail.setUser("reader@localhost", "secret");
		app = MainScreenTest.start().get();
		start = app.findViewById(R.id.startBtn);
		account("secret");
	}

	/**
	 * Writes the account under the name loop and selects it; calling it again overwrites the
	 * password, which is how the wrong-password case is set up.
	 */
	private void account(String password) {
		FileManager files = new FileManager();
		files.addPropToFile("loop_username", "reader@localhost", app);
		files.addPropToFile("loop_password", password, app);
		files.addPropToFile("loop_imapadd", "localhost", app);
		files.addPropToFile("loop_certValidate", "Yes", app);
		files.addPropToFile("ServicePref", "loop", app);
	}

	private void deliver(String subject, Object content) throws Exception {
		MimeMessage message = new MimeMessage(Session.getInstance(new Properties()));
		message.setFrom("Alice <alice@localhost>");
		message.setRecipients(Message.RecipientType.TO, "reader@localhost");
		message.setSubject(subject);
		message.setSentDate(new Date(1700000000000L + 60000L * sent++));
		if (content instanceof MimeMultipart) {
			message.setContent((MimeMultipart) content);
		} else {
			message.setText((String) content);
		}
		// saveChanges fills in headers such as Message-ID and the content type before GreenMail
		// stores the mail.
		message.saveChanges();
		user.deliver(message);
	}

	private static MimeBodyPart part(String text, String type) throws Exception {
		MimeBodyPart part = new MimeBodyPart();
		part.setContent(text, type);
		return part;
	}

	private List<String> messagesSpoken() {
		// Only whole mails begin with Message; announcements and prompts are left out.
		return tts().getSpokenTextList().stream().filter(s -> s.startsWith("Message"))
				.collect(Collectors.toList());
	}

	/** Waits until the reading task queued so far has spoken. */
	private static void drain() throws InterruptedException {
		CountDownLatch done = new CountDownLatch(1);
		// SERIAL_EXECUTOR runs tasks one at a time in order, so this countdown runs only after
		// every task queued before it has finished.
		AsyncTask.SERIAL_EXECUTOR.execute(done::countDown);
		assertTrue(done.await(20, TimeUnit.SECONDS));
	}

	/** Lets the engine finish each utterance until no further mail is read. */
	private void readAll() throws InterruptedException {
		int count;
		// Each round idles the looper so the next reading task can be queued, then drains it; the
		// loop stops on the first round that speaks no new message.
		do {
			count = messagesSpoken().size();
			idle();
			drain();
		} while (messagesSpoken().size() > count);
		// A last idle delivers what the final round posted to the main looper.
		idle();
	}

	private void startAndConfirm(int button) throws InterruptedException {
		start.performClick();
		waitFor(() -> dialogTitled("Read mail confirmation"));
		press(button);
	}

	private boolean seenOnServer(int index) throws Exception {
		List<StoredMessage> stored = mail.getManagers().getImapHostManager().getInbox(user).getMessages();
		// The index follows the server's storage order, so 0 is the first mail delivered.
		return stored.get(index).isSet(Flags.Flag.SEEN);
	}

	@Test
	public void startAnnouncesNewMailsAndOkReadsThemNewestFirst() throws Exception {
		deliver("Older news", "first");
		deliver("Newer news", "second");
		start.performClick();
		waitFor(() -> dialogTitled("Read mail confirmation"));
		// Reading is newest first, so Message 1 is the second delivery; no Content is expected
		// because bodies are not read unless that is chosen.
		assertEquals("You got 2 new mails in loop. To listen to the new emails click Ok.", tts().getLastSpokenText());
		press(AlertDialog.BUTTON_POSITIVE);
		readAll();
		List<String> read = messagesSpoken();
		assertEquals(2, read.size());
		assertTrue(read.get(0).startsWith("Message \n1\nReceived on"));
		assertTrue(read.get(0).contains("From \n Alice"));
		assertTrue(read.get(0).contains("Subject \nNewer news"));
		assertTrue(read.get(1).startsWith("Message \n2\n"));
		assertTrue(read.get(1).contains("Subject \nOlder news"));
		assertFalse(read.get(0).contains("Content"));
		// Keep It New is the default
		assertFalse(seenOnServer(0) || seenOnServer(1));
	}

	@Test
	public void errorsAreSpokenAndShown() throws Exception {
		// With the mailbox empty, the first Start is expected to speak the no-messages line, and
		// the second press stops the check and turns the label back to Start.
		start.performClick();
		waitFor(() -> "There are no new messages to read".equals(tts().getLastSpokenText()));
		start.performClick();
		assertEquals("Start", start.getText().toString());

		// with the box not ticked the certificate is checked, and GreenMail's is self-signed
		new FileManager().addPropToFile("loop_certValidate", "No", app);
		start.performClick();
		waitFor(() -> dialogTitled("Issue with Communication"));
		press(AlertDialog.BUTTON_POSITIVE);

		// A wrong password is expected to end in the same communication error dialog.
		account("wrong");
		start.performClick();
		waitFor(() -> dialogTitled("Issue with Communication"));
		press(AlertDialog.BUTTON_POSITIVE);

		// Overwriting the property file with ServicePref alone wipes every account, so the app
		// should report that no email services are configured.
		try (OutputStream noAccounts = app.openFileOutput(FileManager.propFile, Context.MODE_PRIVATE)) {
			noAccounts.write("ServicePref=loop\n".getBytes());
		}
		start.performClick();
		waitFor(() -> dialogTitled("Email Services Not Configured"));
		assertEquals("Please configure email services", tts().getLastSpokenText());
	}

	@Test
	public void skipGoesOnAndPreviousGoesBack() throws Exception {
		deliver("Older news", "first");
		deliver("Newer news", "second");
		startAndConfirm(AlertDialog.BUTTON_POSITIVE);
		// drain lets the first message be read; Skip must stop the engine at once, and the next
		// drain reads the second message.
		drain();
		app.findViewById(R.id.skipBtn).performClick();
		assertTrue(tts().isStopped());
		idle();
		drain();
		assertEquals(2, messagesSpoken().size());
		// Previous, pressed after both mails are read, is expected to start again at message 1 and
		// go on to message 2.
		app.findViewById(R.id.previousBtn).performClick();
		readAll();
		List<String> read = messagesSpoken();
		assertTrue(read.get(2).startsWith("Message \n1\n"));
		assertTrue(read.get(2).contains("Newer news"));
		assertTrue(read.get(3).startsWith("Message \n2\n"));
	}

	@Test
	public void cancelAndStopEndTheReading() throws Exception {
		deliver("Older news", "first");
		deliver("Newer news", "second");
		// Cancel in the confirmation dialog turns the button back to Start and reads nothing.
		startAndConfirm(AlertDialog.BUTTON_NEGATIVE);
		assertEquals("Start", start.getText().toString());
		readAll();
		assertEquals(0, messagesSpoken().size());

		startAndConfirm(AlertDialog.BUTTON_POSITIVE);
		// Stop pressed after the first reading task has run leaves exactly one message spoken.
		drain();
		start.performClick();
		assertEquals("Start", start.getText().toString());
		readAll();
		assertEquals(1, messagesSpoken().size());
	}

	@Test
	public void stopAfterOneCycleEndsAfterTheLastMail() throws Exception {
		// Menu item 3 is the poll-rate list; its item 2 is expected to end the reading after one
		// pass, so the button returns to Start without Stop being pressed.
		shadowOf(app).clickMenuItem(3);
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2);
		assertEquals("The Selected PollRate is changed Successfully", ShadowToast.getTextOfLatestToast());
		deliver("Older news", "first");
		deliver("Newer news", "second");
		startAndConfirm(AlertDialog.BUTTON_POSITIVE);
		readAll();
		assertEquals(2, messagesSpoken().size());
		assertEquals("Start", start.getText().toString());
	}

	@Test
	public void otherMessageCountReadsOnlyThatMany() throws Exception {
		// Menu item 4 is the message-count list; its item 3 opens an input dialog, set here to 1,
		// so only the newest mail is read.
		shadowOf(app).clickMenuItem(4);
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(3);
		assertEquals("The Message Count is Stored Successfully", ShadowToast.getTextOfLatestToast());
		((EditText) ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.msgCountET)).setText("1");
		press(AlertDialog.BUTTON_POSITIVE);
		deliver("Older news", "first");
		deliver("Newer news", "second");
		startAndConfirm(AlertDialog.BUTTON_POSITIVE);
		readAll();
		List<String> read = messagesSpoken();
		assertEquals(1, read.size());
		assertTrue(read.get(0).contains("Newer news"));
	}

	@Test
	public void messageContentYesReadsBodiesAndMentionsAttachments() throws Exception {
		// Menu item 5, item 0, stores ReadContent as Yes, so bodies are spoken after the headers.
		shadowOf(app).clickMenuItem(5);
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		assertEquals("Yes", new FileManager().getPropFromFile("ReadContent", app));
		assertEquals("The Message Content  is Stored Successfully", ShadowToast.getTextOfLatestToast());
		// Digits, dates and symbols in a plain body must be spoken unchanged.
		deliver("Plain", "Lunch on 2020-09-20 at 12:09 in A09, price=20");
		// An alternative multipart with text and HTML parts is expected to be read from its plain
		// part.
		deliver("Both", new MimeMultipart("alternative", part("See the plan", "text/plain"),
				part("<p>See the <b>plan</b></p>", "text/html")));
		MimeBodyPart attachment = new MimeBodyPart();
		attachment.setDataHandler(new DataHandler(new ByteArrayDataSource(new byte[] { 1, 2 }, "application/octet-stream")));
		attachment.setFileName("notes.bin");
		// A multipart of the default mixed subtype with a binary part is expected to add a spoken
		// note about attachments.
		deliver("Attached", new MimeMultipart(part("Files inside", "text/plain"), attachment));
		startAndConfirm(AlertDialog.BUTTON_POSITIVE);
		readAll();
		List<String> read = messagesSpoken();
		// Newest first again, so the attachment mail is read first and the plain one last.
		assertEquals(3, read.size());
		assertTrue(read.get(0).contains("Content \nFiles inside"));
		assertTrue(read.get(0).contains("This message carries attachments"));
		assertTrue(read.get(1).contains("Content \nSee the plan"));
		assertTrue(read.get(2).contains("Content \nLunch on 2020-09-20 at 12:09 in A09, price=20"));
	}

	@Test
	public void markItAsReadFlagsTheReadMailsOnTheServer() throws Exception {
		// Menu item 6, item 1, stores ConfigContent as Mark It As Read, so every mail that is read
		// is flagged SEEN on the server.
		shadowOf(app).clickMenuItem(6);
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		assertEquals("Mark It As Read", new FileManager().getPropFromFile("ConfigContent", app));
		deliver("Older news", "first");
		deliver("Newer news", "second");
		startAndConfirm(AlertDialog.BUTTON_POSITIVE);
		readAll();
		assertEquals(2, messagesSpoken().size());
		assertTrue(seenOnServer(0) && seenOnServer(1));
	}
}
