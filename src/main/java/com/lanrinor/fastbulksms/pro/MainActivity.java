/*
 * Sends one typed text to each phone number listed in a chosen text file, one number at a time.
 * Picking a file opens a file-chooser activity, and onActivityResult loads its lines into
 * mMobileNumbers. The send button then calls sendSMS for the first number. After that, the
 * broadcast receiver drives the run: once every part of the current message is confirmed, it moves
 * index on and sends to the next number. The receiver and the pause button share currentState, so
 * a pause takes effect only after the current message's parts are all confirmed.
 */
package com.lanrinor.fastbulksms.pro;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Environment;
import android.telephony.gsm.SmsManager;
import android.view.Menu;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;

public class MainActivity extends Activity {

	private static final String SMS_SENT_INTENT_FILTER = "com.lanrinor.fastbulksms.pro.sms_send";
	BroadcastReceiver smsListener;
	SmsManager smsManager;
	Button btnSMS;
	Button btnCSV;
	Button btnPauseResume;
	EditText editText1;
	private ArrayList<String> mMobileNumbers;
	/**
	 * One-based position of the number being sent; sendSMS reads entry index-1 of mMobileNumbers.
	 */
	private int index = 1;
	/**
	 * Sent broadcasts received so far for the current message, compared with the part count in
	 * msgStringArray.
	 */
	private int sentPageCount = 0;
	private static final int REQUEST_LOAD = 1001;
	private static final int REQUEST_SAVE = 1002;
	State currentState;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if(isTablet(getApplicationContext())) {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
		} else {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		}
		this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON); 
		this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
		this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);
		setContentView(R.layout.activity_main);

		// Every broadcast with this action counts as one part, whatever its result code. For
		// example, if the text splits into 3 parts, the third broadcast resets the count to 0 and
		// moves index from 1 to 2. The next send happens only while RUNNING, and a PAUSING state
		// settles into PAUSED here.
		smsListener = new BroadcastReceiver(){
			@Override
			public void onReceive(Context context, Intent intent) {
				if(SMS_SENT_INTENT_FILTER.equals(intent.getAction())) {
					sentPageCount++;
					if(msgStringArray != null && msgStringArray.size() == sentPageCount) {
						sentPageCount = 0; //we have received all pages
						index++;
						if(currentState == State.PAUSING) {
							currentState = State.PAUSED;
							btnPauseResume.setText("Resume");
						}
							if(currentState == State.RUNNING) { 
								// Once index passes the list size the run is over: the pause
								// button hides and the send button is enabled again.
								if(index <= mMobileNumbers.size()) sendSMS(index); 
								else { btnPauseResume.setVisibility(View.INVISIBLE); btnSMS.setEnabled(true); }
							}
					}
				} // sms_sent
			}
		};
		IntentFilter filterSent = new IntentFilter(SMS_SENT_INTENT_FILTER);
		registerReceiver(smsListener, filterSent);

		// controls
		editText1 = this.findViewById(R.id.editText1);
		btnCSV = this.findViewById(R.id.btnSelectCSV);
		btnCSV.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(getBaseContext(), FileDialog.class);
			    intent.putExtra("START_PATH", "/sdcard");
			    String[] formatFilter = {"txt"};
			    intent.putExtra("FORMAT_FILTER", formatFilter);
			    startActivityForResult(intent, REQUEST_LOAD);
			}
		});

		btnSMS = this.findViewById(R.id.btnDoSms);
		// Stays disabled until onActivityResult has loaded a file.
		btnSMS.setEnabled(false);
		btnSMS.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if(mMobileNumbers == null || mMobileNumbers.size() <= 0) {
					Toast.makeText(MainActivity.this, "Select .txt File (one mobile # per line)", Toast.LENGTH_LONG).show();
				} else if (editText1.getText() == null || editText1.getText().toString() == null || editText1.getText().toString().equals("") || editText1.getText().toString().length() < 0) {
					Toast.makeText(MainActivity.this, "Select SMS Text", Toast.LENGTH_LONG).show();
				} else {
					btnSMS.setEnabled(false);
					currentState = State.RUNNING;
					btnPauseResume.setVisibility(View.VISIBLE);
					// Each run restarts from the first number, even if an earlier run stopped part
					// way.
					index = 1;
				sendSMS(index);
				}

			}
		});

		btnPauseResume = this.findViewById(R.id.btnPause);
		btnPauseResume.setVisibility(View.INVISIBLE);
		btnPauseResume.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// A running job becomes PAUSING, not PAUSED, because parts already handed to
				// SmsManager will still report back, and the receiver completes the pause.
				// Resuming from PAUSED sends to the current index here, since no broadcast is
				// pending to do it.
				if(currentState == State.RUNNING) {
					currentState = State.PAUSING;
					btnPauseResume.setText("Pausing");
				} else if(currentState == State.PAUSED) {
					currentState = State.RUNNING;
					btnPauseResume.setText("Pause");
					if(index <= mMobileNumbers.size()) sendSMS(index); 
					else { btnPauseResume.setVisibility(View.INVISIBLE); btnSMS.setEnabled(true); }
				}
			}
		});
	}

	public static boolean isTablet(Context context) {
		// True for the large and extra-large screen size classes, which onCreate locks to
		// landscape.
		return (context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) >= Configuration.SCREENLAYOUT_SIZE_LARGE;
	}

	@Override
	public void onBackPressed() 
	{
		super.onBackPressed(); 
		// Nulling the field after unregistering keeps onDestroy from unregistering the same
		// receiver again, which Android rejects with an IllegalArgumentException.
		if(smsListener != null) {
			unregisterReceiver(smsListener);
			smsListener = null;
		}
		System.gc();
		finish();
	}

	@Override
	protected void onDestroy() {
		if(smsListener != null) unregisterReceiver(smsListener);
		super.onDestroy();
	}

	/**
	 * Parts of the current message, written by sendSMS and read by the receiver to know how many
	 * confirmations to wait for.
	 */
	ArrayList<String> msgStringArray;
	public void sendSMS(int index) {
		try {
			if(smsManager == null) smsManager = SmsManager.getDefault();
			// The text is split again for every number, so the part count follows the field's
			// current content.
			msgStringArray = smsManager.divideMessage(editText1.getText().toString());
			ArrayList<PendingIntent> sentIntents =  new ArrayList<PendingIntent>();
			
			for(int i=0;i<msgStringArray.size();i++) {
				// One pending intent per part, each carrying the sent action, so the receiver gets
				// one confirmation per part.
				sentIntents.add(PendingIntent.getBroadcast(this, 0, new Intent(SMS_SENT_INTENT_FILTER), PendingIntent.FLAG_UPDATE_CURRENT));
			}
			smsManager.sendMultipartTextMessage(mMobileNumbers.get(index-1), null, msgStringArray, sentIntents, null);
			btnSMS.setText("Send SMS (" + index + ")");
		} catch(Exception e) {
			// A number that can't be sent (a blank line) gets no sent broadcast: report, skip it.
			Toast.makeText(this, getString(R.string.err) + " (" + index + "): " + e.getMessage(), Toast.LENGTH_LONG).show();
			// Moves past the failed number and calls sendSMS again directly, recursing until a
			// send succeeds or the list runs out.
			this.index = index + 1;
			if(this.index <= mMobileNumbers.size()) sendSMS(this.index);
			else { btnPauseResume.setVisibility(View.INVISIBLE); btnSMS.setEnabled(true); }
		}
	}

	@Override
	public synchronized void onActivityResult(final int requestCode,
			int resultCode, final Intent data) {

		if (resultCode == Activity.RESULT_OK) {

			if (requestCode == REQUEST_SAVE) {
				System.out.println("Saving...");
			} else if (requestCode == REQUEST_LOAD) {
				System.out.println("Loading...");
			}
			String filePath = data.getStringExtra("RESULT_PATH");
			FileInputStream is;
			try {
				is = new FileInputStream(filePath);
				try {
					BufferedReader br = new BufferedReader(new InputStreamReader(is));
					String line;
					// Each line, blank ones included, becomes one entry, and the new list replaces
					// any earlier one.
					mMobileNumbers = new ArrayList<String>();
					while ((line = br.readLine()) != null) {      
						mMobileNumbers.add(line);
					}
					btnCSV.setText("Select .txt File (one mobile # per line) => (" + mMobileNumbers.size() + ")");
					btnSMS.setText("Send SMS");
					btnSMS.setEnabled(true);
				} finally {
					try {
						is.close();
					} catch (IOException e) {
					}
				}
			} catch (IOException e) {
				Toast.makeText(this, getString(R.string.err) + ": " + e.getMessage(), Toast.LENGTH_LONG).show();
			}
		}
		else if (resultCode == Activity.RESULT_CANCELED) {
			// A cancelled pick disables sending and resets the label, even if an earlier list is
			// still held.
			btnPauseResume.setVisibility(View.INVISIBLE);
			btnSMS.setEnabled(false);
			btnCSV.setText("Select .txt File (one mobile # per line)");
		}
	}

	private static final int DIALOG_LOAD_FILE = 1000;
	private static final String FTYPE = ".txt";     
	private String[] mFileList;
	private File mPath = new File(Environment.getExternalStorageDirectory() + "//");
	private String mChosenFile;
	private void loadFileList() {
		try {
			// A failure to create the directory is ignored; the exists check below decides what is
			// listed.
			mPath.mkdirs();
		}
		catch(SecurityException e) {
		}
		if(mPath.exists()) {
			FilenameFilter filter = new FilenameFilter() {
				@Override
				public boolean accept(File dir, String filename) {
					File sel = new File(dir, filename);
					// Accepts any name containing ".txt" anywhere in it, plus every directory.
					return filename.contains(FTYPE) || sel.isDirectory();
				}
			};
			mFileList = mPath.list(filter);
		}
		else {
			mFileList= new String[0];
		}
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		switch(id) {
		case DIALOG_LOAD_FILE:
			builder.setTitle("Choose your file");
			// Without a file list the dialog is created but not shown.
			if(mFileList == null) {
				dialog = builder.create();
				return dialog;
			}
			builder.setItems(mFileList, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					mChosenFile = mFileList[which];
				}
			});
			break;
		}
		// show() builds and displays the dialog; an id other than DIALOG_LOAD_FILE yields an
		// untitled, empty one.
		dialog = builder.show();
		return dialog;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.main, menu);
		return true;
	}

}
