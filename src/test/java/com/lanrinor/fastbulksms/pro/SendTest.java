/*
 * Runs whole send sessions on MainActivity. start loads a number list, types the text and presses
 * Send, and SmsRadio records every send and queues its part reports. Idling the main looper
 * delivers those reports one by one, which drives MainActivity on to the next number. sent() shows
 * the last multipart send, so a test can see which number has gone out at any point, including
 * from inside a receiver.
 */
package com.lanrinor.fastbulksms.pro;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.telephony.SmsManager;
import android.view.View;
import android.widget.EditText;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowSmsManager.TextMultipartParams;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class SendTest {

	/** Long enough for two parts. */
	private static final String TEXT = "0123456789".repeat(20);

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	private MainActivity activity;

	@Before
	public void setUp() throws Exception {
		// Clears the record, so sent() stays null until this test sends something.
		shadowOf(SmsManager.getDefault()).clearLastSentMultipartTextMessageParams();
		activity = MainActivityTest.launch();
	}

	private void start(String text, String numbers) throws Exception {
		File list = folder.newFile();
		Files.write(list.toPath(), numbers.getBytes());
		MainActivityTest.load(activity, list);
		((EditText) activity.findViewById(R.id.editText1)).setText(text);
		activity.findViewById(R.id.btnDoSms).performClick();
	}

	private static TextMultipartParams sent() {
		return shadowOf(SmsManager.getDefault()).getLastSentMultipartTextMessageParams();
	}

	private String text(int id) {
		return MainActivityTest.text(activity, id);
	}

	@Test
	public void sendsEachNumberOnlyAfterAllPartsOfThePreviousAreReported() throws Exception {
		// Sees each report after MainActivity's receiver.
		List<String> afterEachReport = new ArrayList<String>();
		activity.registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				// Records the last number sent and the Send label at each part report.
				afterEachReport.add(sent().getDestinationAddress() + " " + text(R.id.btnDoSms));
			}
		}, new IntentFilter("com.lanrinor.fastbulksms.pro.sms_send"));
		start(TEXT, "111\n222\n333\n");
		// The 200-character text splits into two parts.
		assertEquals(2, sent().getParts().size());
		shadowOf(Looper.getMainLooper()).idle();
		// Each number gets two reports. The next number goes out during the previous number's
		// second report, so that report already sees it: 111's second report shows "222 (2)", and
		// 222's second report shows "333 (3)".
		assertEquals(Arrays.asList("111 Send SMS (1)", "222 Send SMS (2)", "222 Send SMS (2)", "333 Send SMS (3)", "333 Send SMS (3)", "333 Send SMS (3)"), afterEachReport);
		assertEquals(View.INVISIBLE, activity.findViewById(R.id.btnPause).getVisibility());
		assertTrue(activity.findViewById(R.id.btnDoSms).isEnabled());
	}

	@Test
	public void refusesAnEmptyTextOrAnEmptyList() throws Exception {
		start("", "111\n");
		assertEquals("Select SMS Text", ShadowToast.getTextOfLatestToast());
		// Without idling, the new file is empty, so Send is refused with the list prompt.
		start(TEXT, "");
		assertEquals("Select .txt File (one mobile # per line)", ShadowToast.getTextOfLatestToast());
		// Neither refused start reached SmsManager.
		assertNull(sent());
	}

	@Test
	public void skipsABlankLineAndGoesOn() throws Exception {
		start(TEXT, "\n222\n\n");
		// The first line is blank, so the first send goes to 222.
		assertEquals("222", sent().getDestinationAddress());
		shadowOf(Looper.getMainLooper()).idle();
		// After 222's reports are delivered, the run stops on this error toast and Send is enabled
		// again.
		assertEquals("Error (3): Invalid destinationAddress", ShadowToast.getTextOfLatestToast());
		assertTrue(activity.findViewById(R.id.btnDoSms).isEnabled());
	}

	@Test
	public void pauseWaitsForTheReportsAndResumeSendsTheNextNumber() throws Exception {
		start(TEXT, "111\n222\n");
		activity.findViewById(R.id.btnPause).performClick();
		// The label reads "Pausing" while 111's part reports are still queued.
		assertEquals("Pausing", text(R.id.btnPause));
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("Resume", text(R.id.btnPause));
		// While paused, no new number goes out even after the reports arrive.
		assertEquals("111", sent().getDestinationAddress());
		activity.findViewById(R.id.btnPause).performClick();
		// Resume sends the next number at once, with no looper idle.
		assertEquals("222", sent().getDestinationAddress());
	}
}
