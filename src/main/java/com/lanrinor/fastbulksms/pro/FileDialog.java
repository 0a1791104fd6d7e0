/*
 * Lets the user walk the file system and return one path to the activity that started it. getDir
 * lists a folder into two parallel lists, the adapter rows and path, which share one index.
 * onListItemClick uses that index to map a tapped row back to its full path, then either opens
 * that folder or marks the file as selected. The Select button returns the marked file. The New
 * bar swaps in a name field, and its Create button returns that name inside currentPath.
 * finishWith writes RESULT_PATH into the starting intent and finishes with RESULT_OK.
 */
package com.lanrinor.fastbulksms.pro;

import android.app.ListActivity;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

/**
 * Browses folders from START_PATH, showing subfolders and the files that FORMAT_FILTER lets through,
 * and returns the chosen file, or a new name in the current folder, as RESULT_PATH.
 */
public class FileDialog extends ListActivity {

	private static final String ITEM_KEY = "key";
	private static final String ITEM_IMAGE = "image";

	/**
	 * Full paths in the same order as the adapter rows, so a list position indexes both; it stays
	 * null until the first listing succeeds.
	 */
	private List<String> path;
	private String currentPath;
	/**
	 * Extensions without the dot; null lets every file through.
	 */
	private String[] formatFilter;
	/**
	 * Null until a file row is tapped, and reset on each folder change, so Select cannot return a
	 * file from another folder.
	 */
	private File selectedFile;
	private TextView myPath;
	private EditText mFileName;
	private Button selectButton;
	private View layoutSelect;
	private View layoutCreate;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.file_dialog_main);
		myPath = findViewById(R.id.path);
		mFileName = findViewById(R.id.fdEditTextFile);
		layoutSelect = findViewById(R.id.fdLinearLayoutSelect);
		layoutCreate = findViewById(R.id.fdLinearLayoutCreate);
		formatFilter = getIntent().getStringArrayExtra("FORMAT_FILTER");

		selectButton = findViewById(R.id.fdButtonSelect);
		selectButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if(selectedFile != null) finishWith(selectedFile);
			}
		});

		Button newButton = findViewById(R.id.fdButtonNew);
		// With no SELECTION_MODE extra, the mode defaults to MODE_CREATE and New is enabled.
		newButton.setEnabled(getIntent().getIntExtra("SELECTION_MODE", SelectionMode.MODE_CREATE) == SelectionMode.MODE_CREATE);
		newButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				layoutSelect.setVisibility(View.GONE);
				layoutCreate.setVisibility(View.VISIBLE);
				mFileName.setText("");
			}
		});

		findViewById(R.id.fdButtonCancel).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				layoutCreate.setVisibility(View.GONE);
				layoutSelect.setVisibility(View.VISIBLE);
			}
		});

		findViewById(R.id.fdButtonCreate).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// An empty name returns nothing.
				if(mFileName.getText().length() > 0) finishWith(new File(currentPath, mFileName.getText().toString()));
			}
		});

		String startPath = getIntent().getStringExtra("START_PATH");
		// Without START_PATH the listing starts at the root, which has no "../" row.
		getDir(startPath != null ? startPath : "/");
	}

	private void getDir(String dirPath) {
		File[] files = new File(dirPath).listFiles();
		// Unreadable: keep the list, or at the start show the way up.
		if(files == null) {
			Toast.makeText(this, R.string.cant_read_folder, Toast.LENGTH_SHORT).show();
			// A non-null path means an earlier listing is on screen, so returning leaves the
			// folder, rows and selection unchanged.
			if(path != null) return;
			// On the first call an empty listing still shows "../" whenever the folder has a
			// parent.
			files = new File[0];
		}
		currentPath = dirPath;
		selectedFile = null;
		selectButton.setEnabled(false);
		myPath.setText(getText(R.string.location) + ": " + currentPath);

		// Rebuilt before any addItem call, because addItem appends to both lists together.
		path = new ArrayList<String>();
		ArrayList<HashMap<String, Object>> items = new ArrayList<HashMap<String, Object>>();
		String parent = new File(dirPath).getParent();
		if(parent != null) addItem(items, "../", parent, R.drawable.folder);
		// File sorts by its path string, so names come out in plain string order within each
		// group.
		Arrays.sort(files);
		for(File file : files) {
			// Folders come first, then the files that pass the filter; folders are never filtered.
			// For sub, b.txt and a.csv with filter "txt", the rows are "../", "sub/", "b.txt".
			if(file.isDirectory()) addItem(items, file.getName() + "/", file.getPath(), R.drawable.folder);
		}
		for(File file : files) {
			if(!file.isDirectory() && accepts(file.getName())) addItem(items, file.getName(), file.getPath(), R.drawable.file);
		}
		setListAdapter(new SimpleAdapter(this, items, R.layout.file_dialog_row,
				new String[] { ITEM_KEY, ITEM_IMAGE }, new int[] { R.id.fdrowtext, R.id.fdrowimage }));
	}

	private void addItem(ArrayList<HashMap<String, Object>> items, String name, String filePath, int image) {
		HashMap<String, Object> item = new HashMap<String, Object>();
		item.put(ITEM_KEY, name);
		item.put(ITEM_IMAGE, image);
		items.add(item);
		path.add(filePath);
	}

	private boolean accepts(String fileName) {
		if(formatFilter == null) return true;
		for(String format : formatFilter) {
			// The match ignores case and needs the dot: with "txt", "LIST.TXT" passes, but a file
			// named just "txt" does not.
			if(fileName.toLowerCase().endsWith("." + format.toLowerCase())) return true;
		}
		return false;
	}

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		File file = new File(path.get(position));
		if(file.isDirectory()) {
			getDir(file.getPath());
		} else {
			// Tapping a file only enables Select; the dialog stays open until Select is pressed.
			selectedFile = file;
			selectButton.setEnabled(true);
		}
	}

	private void finishWith(File file) {
		// The result reuses the starting intent, so the caller gets its own extras back along with
		// RESULT_PATH.
		getIntent().putExtra("RESULT_PATH", file.getPath());
		setResult(RESULT_OK, getIntent());
		finish();
	}
}
