/*
 * Lets the user browse external storage for a video or audio file, convert it through the native
 * backend into an MP3 beside the source, and open the result in the system's audio viewer. Picking
 * a file in the dialog built by loadFileList and onCreateDialog calls setFilesOnWindow, which
 * derives the output path and enables Convert. Convert starts a worker thread running task, which
 * calls convert and then sets flag and failed. Meanwhile runnable, posted on the main-thread
 * handler, polls and shows the percent that updateprogress writes, until flag is set. Abort, back,
 * onStop when finishing and onDestroy all cancel the work, and the screen also carries ads and
 * analytics hits.
 */
package com.elreto.mp3audioconverter;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.PowerManager;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import java.io.File;
import java.io.FilenameFilter;
import java.util.ArrayList;

import tmn.mp3converter.ConverterBackendNative;

public class MainActivity extends Activity implements ConverterBackendNative.progresshandler {

	private static final String TAG = "F_PATH";
	private Context context;
	private String chosenFile;
	private String videoFile;
	private String audioFile;

	/**
	 * Shared by the worker, which runs convert, and by the main thread, which sets the abort flag.
	 * It also reports progress back to this activity through updateprogress.
	 */
	private ConverterBackendNative convar = new ConverterBackendNative();
	/**
	 * Passed unchanged as the third argument of every convert call.
	 */
	private static final int bitRate = 128;
	private static final int DIALOG_LOAD_FILE = 1000;

	private Button brows;
	private Button play;
	private Button con;
	private Button abort;
	private static ProgressBar pb;
	private Handler handler = new Handler();
	private Thread th;
	private Runnable task;
	/**
	 * Written by the worker once convert returns or throws, and read by runnable on the main
	 * thread to end polling.
	 */
	private boolean flag = false;
	private boolean failed = false;
	/**
	 * Progress in percent, from 0 to 100. updateprogress writes it and runnable reads it.
	 */
	private float percent = 0;
	private Runnable runnable;
	private TextView pbTv;
	ListAdapter adapter;
	TextView logo;
	LinearLayout bar;
	InterstitialAd mInterstitialAd;
	/**
	 * A failed load is ignored. The listener below calls this again after every close, so the next
	 * Convert or back press can find a loaded ad.
	 */
	private void requestNewInterstitial() {
		try{
			AdRequest adRequest = new AdRequest.Builder().build();

			mInterstitialAd.loadAd(adRequest);
		} catch(Exception e) {}
	}
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);
		// One screen-view hit is sent each time the activity is created.
		Tracker t = ((GlobaleState) MainActivity.this.getApplication()).getTracker(GlobaleState.TrackerName.APP_TRACKER);
		t.setScreenName("Song List Home");
		t.enableAdvertisingIdCollection(true);
		t.send(new HitBuilders.AppViewBuilder().build());


		mInterstitialAd = new InterstitialAd(this);
		mInterstitialAd.setAdUnitId("ca-app-pub-0000000000000000/0000000000");
		requestNewInterstitial();
		mInterstitialAd.setAdListener(new AdListener() {
			@Override
			public void onAdClosed() {
				requestNewInterstitial();

			}
		});

		AdView mAdView = findViewById(R.id.adView);
		AdRequest adRequest = new AdRequest.Builder()
				.build();
		mAdView.loadAd(adRequest);


		//progress bar
		bar = findViewById(R.id.bar);
		brows = findViewById(R.id.selectbtn);

		play = findViewById(R.id.play);
		play.setEnabled(false);
		con = findViewById(R.id.convbtn);
		con.setEnabled(false);
		abort = findViewById(R.id.abort);
		abort.setEnabled(false);
		pb = findViewById(R.id.progconv);
		pb.setMax(100);
		pbTv = findViewById(R.id.pbTv);
		logo = findViewById(R.id.logo);
		play.setEnabled(false);
		context=getApplicationContext();
		brows.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showFileChooser();
				Tracker t = ((GlobaleState) MainActivity.this.getApplication()).getTracker(GlobaleState.TrackerName.APP_TRACKER);
				t.send(new HitBuilders.EventBuilder()
						.setCategory("ButtonSelectFile")
						.setAction("Click")
								// Use event labels to understand special user activity.
						.setLabel("Selection de fichier")
						.build());

			}

		});
		con.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				Tracker t = ((GlobaleState) MainActivity.this.getApplication()).getTracker(GlobaleState.TrackerName.APP_TRACKER);
				t.send(new HitBuilders.EventBuilder()
						.setCategory("ButtonSelectFile")
						.setAction("Click")
								// Use event labels to understand special user activity.
						.setLabel("Convert button")
						.build());
				// Convert and Select stay disabled until the poll sees flag, so a second
				// conversion cannot start and the chosen files cannot change mid-run.
				con.setEnabled(false);
				brows.setEnabled(false);
				abort.setEnabled(true);
				pbTv.setText("Progress: Started");
				handler.postDelayed(runnable, 500);  // Verifier status conversion
				// A Thread can only be started once, so every conversion runs on a fresh thread,
				// with flag cleared so that the monitor waits for this conversion.
				flag = false;
				th = new Thread(task);
				th.start();
				logo.setVisibility(View.INVISIBLE);
				abort.setTextAppearance(getApplicationContext(), R.style.Base_TextAppearance_AppCompat_Medium);
				abort.setTextColor(Color.parseColor("#FFFAFA"));
				con.setTextAppearance(getApplicationContext(), R.style.Base_TextAppearance_AppCompat_Small);
				con.setTextColor(Color.parseColor("#000000"));
				bar.setVisibility(View.VISIBLE);

				if (mInterstitialAd.isLoaded()) {
					mInterstitialAd.show();
				}

			}

		});
		abort.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				try{
					// Asks the native code to stop first. Only then is the thread stopped and the
					// poll removed, so no late status update overwrites "aborted".
					convar.setAbort(1);
				} catch (Exception e) {	}

				try{
					if (th.isAlive()) {
						th.stop();
					}
				} catch (Exception e) {}
				try{handler.removeCallbacks(runnable);} catch (Exception e) {}

				percent = 0;
				brows.setEnabled(true);
				play.setEnabled(true);
				con.setEnabled(false);
				abort.setEnabled(false);
				pb.setProgress(0);
				pbTv.setText("Progress: aborted");

				// The activity is restarted instead of reset in place, since the stopped thread may
				// still run until the native code next calls back into Java.
				Intent intent =new Intent(MainActivity.this, MainActivity.class);
				startActivity(intent);
				finish();
			}
		});
		/*
		 * Set on click listener to player listen converted audio
		 * */
		play.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent();
				intent.setAction(android.content.Intent.ACTION_VIEW);
				// audioFile is set by setFilesOnWindow. Play is only enabled once a file has been
				// chosen, so the path is set by the time this runs.
				File file=new File(audioFile);
				intent.setDataAndType(Uri.fromFile(file),"audio/*");
				startActivity(intent);


			}


		});


		// -------------set conversion backend class----------------//
		convar.setProgressHandler(MainActivity.this);

		//----------------- Monitering converison status ---------------//

		try
		{
		// Assigned in onCreate, before any click can post it, because the listeners above only run
		// after creation.
		runnable = new Runnable(){
			public void run(){
				// flag is set by the worker after convert returns, whether it succeeded or not;
				// failed tells the two apart, and play is only enabled for a finished mp3.
				if (flag) {

					play.setEnabled(!failed);
					brows.setEnabled(true);
					abort.setEnabled(false);
					pbTv.setText(failed ? "Progress: Failed" : "Progress: Completed");

					// The worker sets flag before releasing its wake lock, so it may still be
					// alive here. The flag branch never reposts, so polling ends either way.
					if (th.isAlive()) {
						try{
							th.stop();
						}catch(Exception e) {}
						try{
							handler.removeCallbacks(runnable);
						} catch (Exception e) {}

					}
				}

				else {
					// The float is shown as is, so a reported fraction of 0.425 reads "Progress:
					// 42.5%".
					pbTv.setText("Progress: " + percent + "%");
					handler.postDelayed(this, 800); // Verifie chaque 800 ms
				}
			}};
		} catch     (Exception e) {}

		//-------create conversion task throw backend class--------------//
		th = new Thread(task = new Runnable() {

			// Stored in task so that Convert can wrap it in a fresh thread. The thread built here
			// is never started, so th.isAlive() is false before the first conversion.
			@Override
			@SuppressLint("Wakelock")
			public void run() {
			PowerManager.WakeLock localWakeLock = null;
			// The bright-screen wake lock is taken only below API 13, keeping the device awake
			// during a conversion there. Later versions run without a lock.
			if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.HONEYCOMB_MR2) {
					PowerManager localPowerManager = (PowerManager) getSystemService(POWER_SERVICE);
					localWakeLock = localPowerManager.newWakeLock(PowerManager.SCREEN_BRIGHT_WAKE_LOCK,
							"Default");
					localWakeLock.acquire();

				}
				try {
					convar.setAbort(0);                    // 0-> not abort    1->abort
					failed = convar.convert(videoFile, audioFile, bitRate) != 0; // Convertir
					convar.setAbort(1);
				} catch (Exception e) { failed = true; }
				flag = true;
				// Released under the same version test, so it releases only a lock that was
				// acquired.
				if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.HONEYCOMB_MR2) {
					localWakeLock.release();
				}

			}
		});

		// The dialog cannot be cancelled. Yes opens the data roaming settings, and No ends the
		// whole process.
		if (!isInternetAvilable()) {
			DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					switch (which) {
						case DialogInterface.BUTTON_POSITIVE:
							Intent intent = new Intent("android.settings.DATA_ROAMING_SETTINGS");
							startActivity(intent);
							break;

						case DialogInterface.BUTTON_NEGATIVE:
							System.exit(0);
							break;
						default:
							break;
					}
				}
			};
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setCancelable(false);
			builder.setMessage("Your data connection is disabled. Are you want to enable data connection ?")
					.setPositiveButton("Yes", dialogClickListener)
					.setNegativeButton("No", dialogClickListener).show();
		}

	}
	// ========= FileChooser ==================//
	private void showFileChooser() {

		// The list is loaded 100 ms later on the main thread. Each open rereads the current folder
		// before the dialog is requested.
		Handler handler = new Handler();
		try {
			handler.postDelayed(new Runnable() {
				public void run() {
					loadFileList();
					showDialog(DIALOG_LOAD_FILE);
					con.setTextAppearance(getApplicationContext(), R.style.Base_TextAppearance_AppCompat_Medium);
					con.setTextColor(Color.parseColor("#FFFAFA"));
					brows.setTextAppearance(getApplicationContext(), R.style.Base_TextAppearance_AppCompat_Small);
					brows.setTextColor(Color.parseColor("#000000"));

				}
			}, 100);
		}

		catch (Exception e) {}
	}

	// ========= Récupérer le fichier sélectionné ==================//
	private void setFilesOnWindow(String selectedFile) {
		// Play is enabled only when an MP3 already sits at the derived path. Convert is enabled
		// for any non-null selection, and null resets the progress display.
		videoFile = selectedFile;
		if (videoFile != null) {
			audioFile = getAudioFile(videoFile);
			File f = new File(audioFile);
			if (f.isFile()) {
				play.setEnabled(true);
			}
			con.setEnabled(true);
		} else {
			play.setEnabled(false);
			con.setEnabled(false);
			pbTv.setText("Progress: Not Started");
			pb.setProgress(0);
		}

	}

	// ========= getAudio file path==================//
	public static String getAudioFile(String videoFile) {
		// Only the text after the last dot is replaced, so "/sd/a.b/clip.mp4" becomes
		// "/sd/a.b/clip.mp3". A name with no dot keeps all of it, so "/sd/a.b/mp4" becomes
		// "/sd/a.b/mp4.mp3".
		int indx = videoFile.lastIndexOf(".");
		// A missing dot gives -1, and a dot only in a folder name lies before the last slash. Both
		// cases keep the whole path. A leading dot in the name is kept as the cut point, so
		// "/sd/.mp4" becomes "/sd/.mp3".
		if (indx <= videoFile.lastIndexOf("/")) {
			indx = videoFile.length();
		}
		String s = videoFile.substring(0, indx);
		return s + ".mp3";
	}
	// =========exit on Backpress ==================//
	@Override
	public void onBackPressed() {
		// Stops polling and the worker. Because finish makes isFinishing true, the following
		// onStop also sets the native abort flag.
		if (mInterstitialAd.isLoaded()) {
			mInterstitialAd.show();
		}
		try{handler.removeCallbacks(runnable);} catch (Exception e) {}

		try{
			if (th.isAlive()) {
				th.stop();
			}
		} catch (Exception e) {}

		this.finish();
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}

	@Override
	public void onDestroy() {
		// The same teardown as Abort, without resetting the widgets or restarting the activity.
		super.onDestroy();

		try{
			convar.setAbort(1);
		} catch (Exception e) {	}
		try{handler.removeCallbacks(runnable);} catch (Exception e) {}

		try{
			if (th.isAlive()) {
				th.stop();

			}
		} catch (Exception e) {}
	}

	@Override
	public void onStart() {
		super.onStart();
	}

	@Override
	public void onStop() {
		super.onStop();
		// Only leaving the screen for good aborts a running conversion here. One that is just
		// covered, as by the interstitial that Convert shows, goes on, and onDestroy stops it.
		if (!isFinishing()) {
			return;
		}
		try{
			convar.setAbort(1);
		} catch(Exception e){}
		try{handler.removeCallbacks(runnable);} catch (Exception e) {}
		try{
			if (th.isAlive()) {
				th.stop();
			}
		} catch (Exception e) {}

	}

	@Override
	public void updateprogress(float progress) {
		// progress is a fraction. 0.425 gives percent 42.5, and the bar shows 42 after the int
		// cast.
		percent = progress * 100;
		pb.setProgress((int) percent);
	}

	// ================ DISPLAY All VIDEO, AUDIO and DIoRECTORY STORED IN SDCARD ==================//
	// private variables

	private Item[] fileList;
	/**
	 * Starts at the external storage root and is replaced as the user enters folders or goes up.
	 */
	private File path = new File(Environment.getExternalStorageDirectory() + "");
	/**
	 * A stack of the folder names entered, popped by "Up" to find the parent path.
	 */
	private ArrayList<String> folderHistory = new ArrayList<String>();
	/**
	 * When false, loadFileList puts an "Up" entry first.
	 */
	private Boolean firstLvl = true;

	/**
	 * Pairs a listed name with its icon resource. toString supplies the text that the ArrayAdapter
	 * shows.
	 */
	private class Item {
		public Item(String file, Integer icon) {
			this.file = file;
			this.icon = icon;
		}

		public String file;
		public int icon;

		@Override
		public String toString() {
			return file;
		}
	}

	// Get List of files stored in sdcard
	private void loadFileList() {
		// Creates the folder if missing. A SecurityException is ignored, and the exists check
		// below decides what is listed.
		try {
			path.mkdirs();
		} catch (SecurityException e) {
		}
		if (path.exists()) {
			FilenameFilter filter = new FilenameFilter() {
				@Override
				public boolean accept(File dir, String filename) {

					File sel = new File(dir, filename);
					// With no dot, dotIndex is -1 and ext is the whole name, so a file named just
					// "mp4" is accepted.
					int dotIndex = filename.lastIndexOf(".");
					String ext = filename.substring(dotIndex + 1, filename.length());
					boolean video = false;
					if (ext.equalsIgnoreCase("mp4") || ext.equalsIgnoreCase("m4a") || ext.equalsIgnoreCase("m4v")
							|| ext.equalsIgnoreCase("m4b") || ext.equalsIgnoreCase("mov") || ext.equalsIgnoreCase("ogg")
							|| ext.equalsIgnoreCase("oga") || ext.equalsIgnoreCase("ogv") || ext.equalsIgnoreCase("wmv")
							|| ext.equalsIgnoreCase("wma") || ext.equalsIgnoreCase("3gp")
							|| ext.equalsIgnoreCase("3gp2") || ext.equalsIgnoreCase("3g2")
							|| ext.equalsIgnoreCase("3gpp") || ext.equalsIgnoreCase("flv")
							|| ext.equalsIgnoreCase("webm") || ext.equalsIgnoreCase("MPEG-4")
							|| ext.equalsIgnoreCase("mkv") || ext.equalsIgnoreCase("avi"))

						video = true;

					// Folders pass whatever their name, while hidden files and folders never do.
					return ((sel.isFile() && video) || (sel.isDirectory())) && !sel.isHidden();

				}

			};
			// If the listing fails, this returns null, and the folder is shown as empty.
			String[] fList = path.list(filter);
			if (fList == null) {
				fList = new String[0];
			}



			// Every entry starts with the video icon, and folders are switched to the folder icon
			// below.
			this.fileList = new Item[fList.length];
			for (int i = 0; i < fList.length; i++) {
				fileList[i] = new Item(fList[i], R.drawable.file_video);

				// Convert into file path
				File sel = new File(path, fList[i]);


				if (sel.isDirectory()) {
					fileList[i].icon = R.drawable.folder_images;
					Log.d("DIRECTORY", fileList[i].file);
				} else {
					Log.d("FILE", fileList[i].file);
				}

			}
			// "Up" goes at index 0 and shifts every entry by one. The adapter is built from this
			// final array, so list positions match fileList indexes.
			if (!firstLvl) {
				Item temp[] = new Item[fileList.length + 1];
				for (int i = 0; i < fileList.length; i++) {
					temp[i + 1] = fileList[i];
				}
				temp[0] = new Item("Up", R.drawable.up);
				fileList = temp;


			}
		} else {
			Log.e(TAG, "path does not exist");
		}
		// If the path is missing, fileList keeps its last value, and a null array becomes an empty
		// list.
		adapter = new ArrayAdapter<Item>(context, android.R.layout.select_dialog_item, android.R.id.text1,
				fileList != null ? fileList : new Item[0]) {
			@SuppressLint("NewApi")
			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				// creates view
				View view = super.getView(position, convertView, parent);
				TextView textView = view.findViewById(android.R.id.text1);
				// put the image on the text view

				int drawableResId = fileList[position].icon;
				textView.setCompoundDrawablesWithIntrinsicBounds(drawableResId, 0, 0, 0);

				// add margin between image and text (support various screen
				// densities)
				int padding = (int) (2 * getResources().getDisplayMetrics().density + 0.2f);
				textView.setCompoundDrawablePadding(padding);

				textView.setTextColor(Color.rgb(171, 108, 151));

				return view;
			}
		};
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		// With nothing loaded, an empty dialog is returned without showing it.
		if (fileList == null) {
			Log.e(TAG, "No files loaded");
			dialog = builder.create();
			return dialog;
		}
		switch (id) {
			case DIALOG_LOAD_FILE:
				builder.setTitle("Choose your file");
				builder.setAdapter(adapter, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						// which is a list position, and it indexes fileList directly because the
						// adapter holds the same array.
						chosenFile = fileList[which].file;
						File sel = new File(path + "/" + chosenFile);

						// removeDialog drops the cached dialog, so the following showDialog calls
						// onCreateDialog again with the new folder's adapter.
						if (sel.isDirectory()) {
							firstLvl = false;

							// Add chosen folder to list
							folderHistory.add(chosenFile);
							fileList = null;
							path = new File(sel + "");
							loadFileList();
							removeDialog(DIALOG_LOAD_FILE);
							showDialog(DIALOG_LOAD_FILE);
							Log.d(TAG, path.getAbsolutePath());
						} else if (chosenFile.equalsIgnoreCase("up") && !sel.exists()) {
							// present directory removed from list

							String s = folderHistory.remove(folderHistory.size() - 1);

							// Cuts the path at the popped name: "/storage/emulated/0/Music/Rock"
							// with "Rock" gives "/storage/emulated/0/Music/", and File drops the
							// trailing slash.
							path = new File(path.toString().substring(0, path.toString().lastIndexOf(s)));

							fileList = null;

							// if there are no more folders in the list which
							// means that we are at the top of the top of the
							// list
							if (folderHistory.isEmpty()) {
								firstLvl = true;
							}
							loadFileList();

							removeDialog(DIALOG_LOAD_FILE);
							showDialog(DIALOG_LOAD_FILE);
						} else {
							// Reached for a real file, including one actually named "up", since
							// the exists check sends that case here.
							setFilesOnWindow(sel.getAbsolutePath());
						}
					}
				});
				break;
		}
		// show() both displays the dialog and returns it for the framework to manage.
		dialog = builder.show();
		return dialog;
	}
	//===========check internet aviliability ===========//
	private boolean isInternetAvilable() {
		boolean status = false;
		ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(
				Context.CONNECTIVITY_SERVICE);
		// devices without a mobile or wifi radio return no info for that type
		NetworkInfo mobileInfo = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
		NetworkInfo wifiInfo = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
		if ((mobileInfo != null && mobileInfo.getState() == NetworkInfo.State.CONNECTED)
				|| (wifiInfo != null && wifiInfo.getState() == NetworkInfo.State.CONNECTED)) {
			status = true;
		} else {
			status = false;
		}
		return status;
	}

}
