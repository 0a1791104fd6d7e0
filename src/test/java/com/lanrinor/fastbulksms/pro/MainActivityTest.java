/*
 * Holds launcher tests for MainActivity plus static helpers that FileDialogTest and SendTest
 * share. launch installs SmsRadio before the activity is built, so MainActivity finds an SMS
 * service from its first step on. load stands in for the picker by answering MainActivity's file
 * request straight away with RESULT_OK and a given path. text reads any TextView's current label.
 */
package com.lanrinor.fastbulksms.pro;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenu;

import telephony.SmsRadio;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

	/** Starts the launcher activity, with the SMS stand-in. */
	static MainActivity launch() throws Exception {
		SmsRadio.install();
		// Resolves the activity through the manifest's launch intent, so the tests start whichever
		// class the launcher starts. asSubclass throws if that class is not a MainActivity.
		Intent intent = RuntimeEnvironment.getApplication().getPackageManager().getLaunchIntentForPackage("com.lanrinor.fastbulksms.pro");
		return Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName()).asSubclass(MainActivity.class), intent).setup().get();
	}

	/** Returns a list as the picker does. */
	static void load(MainActivity activity, File list) {
		activity.findViewById(R.id.btnSelectCSV).performClick();
		// Takes the request MainActivity just started, since receiveResult must answer that same
		// intent.
		Intent request = shadowOf(activity).getNextStartedActivityForResult().intent;
		shadowOf(activity).receiveResult(request, Activity.RESULT_OK, new Intent().putExtra("RESULT_PATH", list.getPath()));
	}

	static String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	@Test
	public void startsFromLauncher() throws Exception {
		MainActivity activity = launch();
		assertEquals("Select .txt File (one mobile # per line)", text(activity, R.id.btnSelectCSV));
		assertFalse(activity.findViewById(R.id.btnDoSms).isEnabled());
		assertEquals(View.INVISIBLE, activity.findViewById(R.id.btnPause).getVisibility());
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, activity.getRequestedOrientation());
		// Checks only the keep-screen-on bit, not the whole flags value.
		assertTrue((activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
		RoboMenu menu = new RoboMenu(activity);
		activity.onCreateOptionsMenu(menu);
		assertEquals("Settings", menu.findItem(R.id.action_settings).getTitle());
	}

	@Test
	@Config(qualifiers = "large")
	public void largeScreenIsLandscape() throws Exception {
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, launch().getRequestedOrientation());
	}

	@Test
	public void backReleasesReceiverAndFinishes() throws Exception {
		MainActivity activity = launch();
		// Counts receivers before going back, so the test needs exactly one fewer afterwards,
		// without depending on how many other receivers are registered.
		int receivers = shadowOf(RuntimeEnvironment.getApplication()).getRegisteredReceivers().size();
		activity.onBackPressed();
		assertEquals(receivers - 1, shadowOf(RuntimeEnvironment.getApplication()).getRegisteredReceivers().size());
		assertTrue(activity.isFinishing());
	}
}
