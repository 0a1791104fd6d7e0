/*
 * Drives FileDialog through Robolectric, both standalone and as the list picker that
 * MainActivity's file button starts. pick opens the dialog from the exact intent the main screen
 * asked for, taps rows by their shown names, and then presses Select or Back. It then feeds the
 * dialog's result code and intent back into the main screen as that request's result. The tests
 * check the browsing order, the filter and the name creation, and how the main screen reacts to a
 * chosen list or to a cancelled pick.
 */
package com.lanrinor.fastbulksms.pro;

import static com.lanrinor.fastbulksms.pro.MainActivityTest.text;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;
import android.widget.ListAdapter;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class FileDialogTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	/**
	 * setup() runs the create, start and resume steps, so getDir has already filled the list.
	 */
	private static FileDialog open(Intent intent) {
		return Robolectric.buildActivity(FileDialog.class, intent).setup().get();
	}

	private static List<Object> names(FileDialog dialog) {
		ListAdapter adapter = dialog.getListAdapter();
		List<Object> names = new ArrayList<Object>();
		// Reads the "key" entry of each row map, which is the label FileDialog stores under
		// ITEM_KEY.
		for(int i = 0; i < adapter.getCount(); i++) names.add(((Map<?, ?>) adapter.getItem(i)).get("key"));
		return names;
	}

	private static void tap(FileDialog dialog, String name) {
		// Checks the name first, so a missing row fails with that name instead of a bad index.
		assertTrue(name, names(dialog).contains(name));
		shadowOf(dialog.getListView()).performItemClick(names(dialog).indexOf(name));
	}

	/** Picks the named entries, or leaves the picker. */
	private MainActivity pick(MainActivity activity, String... names) throws Exception {
		activity.findViewById(R.id.btnSelectCSV).performClick();
		Intent request = shadowOf(activity).getNextStartedActivityForResult().intent;
		FileDialog dialog = open(request);
		for(String name : names) tap(dialog, name);
		// Select only works after a file row has been tapped. With no names, Back leaves without
		// calling setResult.
		if(names.length > 0) dialog.findViewById(R.id.fdButtonSelect).performClick();
		else dialog.onBackPressed();
		// Delivers the dialog's outcome as the result of the original request, which MainActivity
		// handles like a real return.
		shadowOf(activity).receiveResult(request, shadowOf(dialog).getResultCode(), shadowOf(dialog).getResultIntent());
		return activity;
	}

	@Test
	public void fileButtonLoadsTheChosenList() throws Exception {
		Files.write(folder.newFile("numbers.txt").toPath(), "111\n222\n333\n".getBytes());
		// Taps "../" once and then descends from the root one component at a time. This reaches
		// the temporary folder only if the picker opens one level below "/".
		List<String> names = new ArrayList<String>(Arrays.asList("../"));
		// Dropping the leading "/" keeps split from yielding an empty first name; for example,
		// "/tmp/junit1" gives "tmp/" and "junit1/".
		for(String name : folder.getRoot().getPath().substring(1).split("/")) names.add(name + "/");
		names.add("numbers.txt");
		MainActivity activity = pick(MainActivityTest.launch(), names.toArray(new String[0]));
		assertEquals("Select .txt File (one mobile # per line) => (3)", text(activity, R.id.btnSelectCSV));
		assertTrue(activity.findViewById(R.id.btnDoSms).isEnabled());
	}

	@Test
	public void leavingThePickerResetsTheMainScreen() throws Exception {
		MainActivity activity = MainActivityTest.launch();
		// Loads a list first, so that the cancelled pick below has a loaded state to clear.
		MainActivityTest.load(activity, folder.newFile());
		pick(activity);
		assertFalse(activity.findViewById(R.id.btnDoSms).isEnabled());
		assertEquals("Select .txt File (one mobile # per line)", text(activity, R.id.btnSelectCSV));
	}

	@Test
	public void browsesFoldersAndCreatesNames() throws Exception {
		folder.newFolder("sub");
		folder.newFile("b.txt");
		folder.newFile("a.csv");
		FileDialog dialog = open(new Intent().putExtra("START_PATH", folder.getRoot().getPath()).putExtra("FORMAT_FILTER", new String[] { "txt" }));
		// a.csv is filtered out, and the folder is listed before the file.
		assertEquals(Arrays.asList("../", "sub/", "b.txt"), names(dialog));
		tap(dialog, "sub/");
		tap(dialog, "../");
		assertEquals("Location: " + folder.getRoot(), text(dialog, R.id.path));
		dialog.findViewById(R.id.fdButtonNew).performClick();
		// With an empty name field, Create neither returns nor finishes.
		dialog.findViewById(R.id.fdButtonCreate).performClick();
		assertFalse(dialog.isFinishing());
		((EditText) dialog.findViewById(R.id.fdEditTextFile)).setText("new.txt");
		dialog.findViewById(R.id.fdButtonCreate).performClick();
		assertEquals(Activity.RESULT_OK, shadowOf(dialog).getResultCode());
		assertEquals(new File(folder.getRoot(), "new.txt").getPath(), shadowOf(dialog).getResultIntent().getStringExtra("RESULT_PATH"));
	}
}
