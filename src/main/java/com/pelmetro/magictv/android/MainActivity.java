/*
 * Lists streaming boxes found by network probing together with boxes saved from earlier logins,
 * and opens a video screen for the one the user taps. A probe sends replies through onResponse;
 * tapping a row connects through MagicTV, and the login reply comes back through onResponse, which
 * starts the chosen player activity with a quality setting. Probe and login replies arrive through
 * onResponse and are handled on the UI thread through _handler, while connecting and probing run
 * on background threads. Saved boxes are stored as tab-separated strings, in a string set in
 * preferences from API 11 and in a serialized file called "saved" below that. Per-box quality,
 * global Wi-Fi and mobile quality, and the player choice are all kept in this activity's
 * preferences.
 */
package com.pelmetro.magictv.android;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.vending.licensing.LicenseChecker;
import com.google.android.vending.licensing.LicenseCheckerCallback;

import io.vov.vitamio.LibsChecker;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.StreamCorruptedException;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.BasicResponseHandler;
import org.apache.http.impl.client.DefaultHttpClient;

/**
 * Acts as the device list's click listener, as the license-check callback and as the receiver of
 * MagicTV replies.
 */
public class MainActivity extends Activity implements AdapterView.OnItemClickListener, LicenseCheckerCallback, MagicTV.MagicTVResponseHandler {
	private static final String LOGTAG = "SKMTV-MA";

	/**
	 * Row layout: a header at index 0, then probed boxes, then a second header, then saved boxes.
	 * Headers are the only rows whose name is null.
	 */
	ArrayList<MagicTVDevice> _devices;
	boolean _running = false;
	MagicTV _magicTV;
	ProgressDialog _pd = null;
	int m_erroCode;
	/**
	 * Set by the connect thread in onItemClick and read by the login reply in onResponse, so only
	 * the most recently tapped box gets the video screen.
	 */
	MagicTVDevice _clickdevice;
	/**
	 * The host typed for the last probe, or empty for a broadcast. When not empty, it replaces the
	 * address reported in each probe reply.
	 */
	String _ipname;
	/**
	 * Created on the UI thread, so anything posted through it, including every reply in
	 * onResponse, runs on that thread.
	 */
	Handler _handler = new Handler();
	LicenseChecker _lc;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The rest of setup runs only once the video library checks out. Otherwise an error dialog
		// is shown and closing it finishes the activity, so onCreate_defer never runs and _devices
		// stays null.
		if(LibsChecker.checkVitamioLibs(this)) onCreate_defer();
		else {
			AlertDialog d = new AlertDialog.Builder(this)
				.setTitle(R.string.error)
				.setMessage(R.string.ma_v_nc)
				.setIcon(android.R.drawable.ic_dialog_alert)
				.setPositiveButton(android.R.string.ok, null)
				.create();
			d.setOnDismissListener(new DialogInterface.OnDismissListener() {
				@Override
				public void onDismiss(DialogInterface dialog) {
					MainActivity.this.finish();
				}
			});
			d.show();
		}
	}

	@Override
	public void finish() {
		// Releases the MagicTV connection before the activity closes.
		if(_magicTV != null) _magicTV.cleanUp();
		super.finish();
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, final int position, long id) {
		// Header rows are labels, not boxes.
		if(_devices.get(position).name == null) return;
		// Connects off the UI thread. The login result arrives in onResponse, which reads
		// _clickdevice to find this device.
		new Thread() {
			public void run() {
				// On a connect failure, onResponse gets a null value map, which the login branch
				// shows as an error dialog.
				MagicTVDevice dev = _devices.get(position);
				try {
					_clickdevice = dev;
					_magicTV.connect(dev.ip, dev.port);
				} catch (IOException e) {
					e.printStackTrace();
					onResponse(MagicTV.OPCODE_REGISTER, null);
				}
			}
		}.start();
		//Auto detect external IP
		new Thread() {
			public void run() {
				// Runs only when no manual host is saved. It looks up the external address so that
				// a later broadcast probe can also reach this box from outside the local network.
				SharedPreferences sp = getPreferences(0);
				if(sp.getString("ip", "").length() == 0) {
					MagicTVDevice dev = _devices.get(position);
					// Skips the lookup when the tapped box is already the one reached at the
					// stored external address.
					if(!dev.ip.equals(sp.getString("autowanip", ""))) {
						@SuppressWarnings("deprecation")
						DefaultHttpClient hc = new DefaultHttpClient();
						HttpGet hg = new HttpGet("http://checkip.dyndns.com:8245/");
						try {
							@SuppressWarnings("deprecation")
							String s = hc.<String>execute(hg, new BasicResponseHandler());
							if(s.indexOf("IP Address:") > -1) {
								// Takes the text from two characters past the first colon up to
								// the next '<'. For a body containing "IP Address: X</body>" where
								// that is the first colon, the result is X.
								int ips = s.indexOf(":") + 2;
								int ipe = s.indexOf('<', ips);
								String ip = s.substring(ips, ipe);
								Log.i(LOGTAG, "Detected external IP: " + ip);
								sp.edit().putString("autowanip", ip).commit();
							}
						} catch (ClientProtocolException e) {
							e.printStackTrace();
						} catch (IOException e) {
							e.printStackTrace();
						}
					}
				}
			}
		}.start();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Request 1 is the video screen started after a login. On return, the session is reset so
		// that a new tap can connect again.
		if(requestCode == 1) {
			Log.i(LOGTAG, "calls reset");
			_running = false;
			if(_magicTV != null) _magicTV.reset();
		} else if(requestCode == 2) {
			// Request 2 closes this screen as well.
			finish();
		}
	}

	/**
	 * Builds a dialog with two quality bars, one for Wi-Fi and wired networks (q_w) and one for
	 * mobile networks (q_m), plus a check box that ties the mobile bar to the Wi-Fi bar.
	 */
	private void changeQuality() {
		ScrollView sv = new ScrollView(this);
		final LinearLayout ll = new LinearLayout(this);
		ll.setOrientation(LinearLayout.VERTICAL);
		ll.setPadding(5, 5, 5, 0);
		TextView tv3 = new TextView(this);
		tv3.setText(R.string.ma_cq_desc);
		ll.addView(tv3);
		final SeekBar sb1 = new SeekBar(this);
		final SeekBar sb2 = new SeekBar(this);
		final TextView tv1 = new TextView(this);
		final TextView tv2 = new TextView(this);
		final CheckBox cb = new CheckBox(this);
		sb1.setMax(MagicTV.QUALITY_MAX);
		sb2.setMax(MagicTV.QUALITY_MAX);
		final SharedPreferences sp = getPreferences(0);
		int q_w = sp.getInt("q_w", -1);
		// With no stored Wi-Fi quality, it falls back to the "quality" key in the "SKMTV"
		// preferences and then to QUALITY_NORMAL. The mobile value then defaults to whatever the
		// Wi-Fi value turned out to be.
		if(q_w == -1) q_w = getSharedPreferences("SKMTV", 0).getInt("quality", MagicTV.QUALITY_NORMAL);
		int q_m = sp.getInt("q_m", q_w);
		SeekBar.OnSeekBarChangeListener progressListener = new SeekBar.OnSeekBarChangeListener() {
			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
			}
			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
			}
			@SuppressWarnings("deprecation")
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				Log.i(LOGTAG, "progress=" + progress);
				TextView view = (seekBar == sb1)? tv1 : tv2;
				view.setText(getQualityString(MainActivity.this, progress));
				// Only moves of the Wi-Fi bar are copied, and only while the box is checked, so
				// the mobile bar follows it but not the other way round.
				if(cb.isChecked() && view == tv1) sb2.setProgress(progress);
			}
		};
		sb1.setOnSeekBarChangeListener(progressListener);
		sb2.setOnSeekBarChangeListener(progressListener);
		// At this point the check box is still unchecked, so setting the Wi-Fi bar does not
		// overwrite the mobile bar's stored starting value.
		sb1.setProgress(q_w);
		sb2.setProgress(q_m);
		TextView tv31 = new TextView(this);
		tv31.setText(R.string.ma_cq_w);
		tv31.setPadding(0, 10, 0, 0);
		ll.addView(tv31);
		ll.addView(sb1);
		ll.addView(tv1);
		cb.setText(R.string.ma_cq_same);
		// Tying the bars is on by default. The change listener is attached after this call, so
		// restoring the state does not copy one bar onto the other.
		cb.setChecked(sp.getBoolean("q_mlock", true));
		sb2.setEnabled(!cb.isChecked());
		cb.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				sb2.setEnabled(!isChecked);
				if(isChecked) sb2.setProgress(sb1.getProgress());
			}
		});
		TextView tv32 = new TextView(this);
		tv32.setText(R.string.ma_cq_m);
		tv32.setPadding(0, 10, 0, 0);
		ll.addView(tv32);
		ll.addView(cb);
		ll.addView(sb2);
		ll.addView(tv2);
		sv.addView(ll);
		// The dialog cannot be dismissed by touching outside it. Only OK stores the values; Cancel
		// drops them.
		new AlertDialog.Builder(this)
		.setTitle(R.string.ma_vq_title)
		.setCancelable(false)
		.setView(sv)
		.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						SharedPreferences.Editor e = sp.edit();
						e.putInt("q_w", sb1.getProgress());
						e.putInt("q_m", sb2.getProgress());
						e.putBoolean("q_mlock", cb.isChecked());
						e.commit();
					}
				})
		.setNegativeButton(android.R.string.cancel, null)
		.show();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Item ids match the cases in onMenuItemSelected: 0 quality, 5 logging, 1 about, 2 older
		// devices, 6 player.
		menu.add(0, 0, 0, R.string.ma_m_q);
		menu.add(0, 5, 0, "Enable Logging");
		menu.add(0, 1, 0, R.string.ma_m_a);
		menu.add(0, 2, 0, R.string.ma_m_d);
		menu.add(0, 6, 0, R.string.ma_m_p);
		return true;
	}

	@Override
	public boolean onMenuItemSelected(int featureId, MenuItem item) {
		Log.i(LOGTAG, "onMenuItemSelected:" + item);
		switch(item.getItemId()) {
			case 0: //Change Quality
				changeQuality();
			break;
			case 1: //About
			try {
				PackageInfo pi = getPackageManager().getPackageInfo(getPackageName(), 0);
				new AlertDialog.Builder(this)
					.setTitle(R.string.ma_m_a)
					.setMessage("MagicTV Streaming Player for Android " + pi.versionName
							+ "\n\nCopyright(C) 2015 Example Studio. All rights reserved.\n"
							+ "Written by Jordan Sample.\n\n"
							+ "This software is not an official application from Pixel Magic, and has no affiliation with Pixel Magic.")
					.setIcon(android.R.drawable.ic_dialog_info)
					.setPositiveButton(android.R.string.ok, null)
					.show();
			} catch (PackageManager.NameNotFoundException e) {
			}
			break;
			case 2: //Older Devices
				new AlertDialog.Builder(this)
					.setTitle(R.string.ma_m_d)
					.setMessage(R.string.ma_odc_msg)
					.setIcon(android.R.drawable.ic_dialog_info)
					.setPositiveButton(android.R.string.ok, null)
					.show();
			break;
			case 5: //Enable Logging
				// Deletes earlier log files with the "skmtv" prefix in the external storage root
				// before logging starts again.
				File f = Environment.getExternalStorageDirectory();
				File[] files = f.listFiles(new FilenameFilter() {
					@Override
					public boolean accept(File dir, String filename) {
						return filename.startsWith("skmtv");
					}
				});
				if(files != null) for(File f2 : files) f2.delete();
				Log.enableLogging("skmtv");
				Log.enableExceptionHandler(this);
				new AlertDialog.Builder(this)
					.setTitle("External Logging enabled")
					.setMessage("External logging mode enabled. Any messages and crash reports will be written on your SD Card with skmtv prefix. Please submit all files to developer after crash.")
					.setIcon(android.R.drawable.ic_dialog_alert)
					.setPositiveButton(android.R.string.ok, null)
					.show();
			break;
			case 6: //Prefered Player
			int player = getPreferences(0).getInt("player", -1);
			// With no choice stored, the default is index 2 on API 16 and above and index 0 below
			// that. The indexes match the activity array in onResponse.
			if(player == -1) player = (Build.VERSION.SDK_INT >= 16)? 2 : 0;
			new AlertDialog.Builder(this)
				.setSingleChoiceItems(new String[]{
							getString(R.string.ma_p_v),
							getString(R.string.ma_p_x),
							"ExoPlayer (Android 4.1+)"
						}, player, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Choosing index 1 only shows a notice. It is not stored and the dialog
						// stays open.
						if(which == 1) Toast.makeText(MainActivity.this, R.string.ma_p_na, Toast.LENGTH_LONG).show();
						else {
							MainActivity.this.getPreferences(0).edit().putInt("player", which).commit();
							dialog.dismiss();
						}
					}
				})
				.show();
		// Any other id is passed on to the context-menu handler.
		default:
			onContextItemSelected(item);
		}
		// Returns false whichever item was chosen.
		return false;
	}

	@SuppressLint("NewApi")
	private void initList() {
		// Rebuilds the list from storage alone: the two headers, then every saved box. Probed
		// boxes come back later through onResponse.
		ListView lv = (ListView)findViewById(android.R.id.list);
		//Reset devices
		_devices.clear();
		// Two blank devices act as the headers. Probe results are inserted at index 1, between
		// them, which keeps saved boxes after the second one.
		_devices.add(new MagicTVDevice(null));
		_devices.add(new MagicTVDevice(null));
		//Read from Pref or File
		SharedPreferences sp = getPreferences(0);
		Set<String> strs = null;
		// API 11 and above read a string set from preferences. Older versions read a serialized
		// set from the private "saved" file. A missing file or a read error leaves strs null, so
		// only the headers remain.
		if(Build.VERSION.SDK_INT >= 11) strs = sp.getStringSet("saved", null);
		else {
			try {
				ObjectInputStream ois = new ObjectInputStream(openFileInput("saved"));
				strs = (Set<String>)ois.readObject();
				ois.close();
			} catch (StreamCorruptedException e) {
				e.printStackTrace();
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			} catch (ClassNotFoundException e) {
				e.printStackTrace();
			}
		}
		if(strs != null) for(String str : strs) _devices.add(MagicTVDevice.fromSaveString(str));
		((MagicTVDeviceListAdapter)lv.getAdapter()).notifyDataSetChanged();
		lv.invalidateViews();
	}

	private void onCreate_defer() { //To prevent further lib initialization before checked
		setContentView(R.layout.main);
		ListView lv = (ListView)findViewById(android.R.id.list);
		try {
			// The adapter holds this same list, so later changes to _devices only need
			// notifyDataSetChanged. If MagicTV cannot open its socket, _magicTV stays null.
			_devices = new ArrayList<MagicTVDevice>();
			lv.setAdapter(new MagicTVDeviceListAdapter(this, _devices));
			lv.setOnItemClickListener(this);
			_magicTV = new MagicTV(this);
		} catch (SocketException e) {
			e.printStackTrace();
		}
		SharedPreferences sp = getPreferences(0);
		// Fills the host and port fields with the values from the last successful probe.
		String ip = sp.getString("ip", "");
		int port = sp.getInt("port", 0);
		if(ip.length() > 0) ((EditText)findViewById(android.R.id.text1)).setText(ip);
		if(port > 0) ((EditText)findViewById(android.R.id.text2)).setText(Integer.toString(port));
		findViewById(android.R.id.button1).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				initList(); //Clean up
				new Thread() {
					public void run() {
						SharedPreferences sp = getPreferences(0);
						SharedPreferences.Editor ed = sp.edit();
						// The fields are read on this background thread each time the button is
						// pressed, so edits made after startup apply to the next probe.
						_ipname = ((EditText)findViewById(android.R.id.text1)).getText().toString();
						String sport = ((EditText)findViewById(android.R.id.text2)).getText().toString();
						int port = MagicTV.DEFAULT_PORT;
						// An empty port field means DEFAULT_PORT.
						if(sport.length() > 0) port = Integer.parseInt(sport);
						try {
							// An empty host sends a broadcast probe. The host and port are saved
							// only when probeDevices returns without an UnknownHostException.
							_magicTV.probeDevices((_ipname.length() > 0)? _ipname : MagicTV.HOST_BROADCAST, port);
							ed.putString("ip", _ipname);
							ed.putInt("port", port);
							ed.commit();
							// After a broadcast, if an external address was detected before, it is
							// probed one second later on a fixed port, so replies from outside the
							// local network can also be listed.
							if(_ipname.length() == 0) { //Broadcast
								final String ip = sp.getString("autowanip", "");
								if(ip.length() > 0) _handler.postDelayed(new Runnable() {
									@Override
									public void run() {
										try {
											_magicTV.probeDevices(ip, 23662);
										} catch (UnknownHostException e) {
											e.printStackTrace();
										}
									}
								}, 1000);
							}
						} catch (UnknownHostException e) {
							_ipname = "";
							// This thread has no looper yet. Preparing one lets the dialog be
							// created here, and loop() blocks the thread until the dialog is
							// dismissed.
							Looper.prepare();
							new AlertDialog.Builder(MainActivity.this)
								.setTitle(R.string.error)
								.setMessage(R.string.ma_e_uhe)
								.setIcon(android.R.drawable.ic_dialog_alert)
								.setPositiveButton(android.R.string.ok, null)
								.setOnDismissListener(new DialogInterface.OnDismissListener() {
									@Override
									public void onDismiss(DialogInterface dialog) {
										// Ends loop() below, and with it this thread.
										Looper.myLooper().quit();
									}
								})
								.show();
							Looper.loop();
						}
					}
				}.start();
			}
		});
		//First probe
		findViewById(android.R.id.button1).performClick();
		//Context menu for list entries
		lv.setOnCreateContextMenuListener(this);
	}

	@Override
	public void allow(int result) {
	}

	@Override
	public void applicationError(int errorCode) {
	}

	@Override
	public void dontAllow(int result) {
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if(_lc != null) _lc.onDestroy();
		// Also when the system destroys the screen without finish(), e.g. on rotation.
		if(_magicTV != null) _magicTV.cleanUp();
	}

	/**
	 * Collects the save string of every device after the second header, that is, the saved section
	 * of the list.
	 */
	private HashSet<String> getSavedDevices() {
		HashSet<String> hs = new HashSet<String>();
		// Counts header rows: 0 before the first header, 1 among probed boxes, and 2 among saved
		// boxes.
		int phase = 0;
		for(MagicTVDevice dev : _devices) {
			if(dev.name == null) {
				phase++;
				continue;
			}
			if(phase == 2) hs.add(dev.toSaveString());
		}
		return hs;
	}

	@Override
	public void onResponse(final short opcode, final Map<String, String> values) {
		Log.i(LOGTAG, "onResponse: opcode=" + Integer.toHexString(opcode));
		// Replies may come from other threads, such as the failure path in onItemClick, so the
		// work is posted to the UI thread.
		_handler.post(new Runnable() {
			@SuppressLint("NewApi")
			@Override
			public void run() {
				switch(opcode) {
					case MagicTV.OPCODE_REGISTER: //Login result
					if(values != null) {
						int player = getPreferences(0).getInt("player", -1);
						// Same default as the player menu: index 2 on API 16 and above, otherwise
						// 0.
						if(player == -1) player = (Build.VERSION.SDK_INT >= 16)? 2 : 0;
						Intent intent = new Intent(MainActivity.this, new Class<?>[]{ //Must match the string array earlier
								VitamioVideoViewActivity.class,
								ExternalVideoViewActivity.class,
								ExoVideoViewActivity.class
							}[player]);
						MagicTVDevice dev = _clickdevice;
						_magicTV.writeToIntent(intent);
						// A box quality of -1 means use the global setting. Any other value is
						// used as it is.
						int quality = dev.quality;
						SharedPreferences sp = getPreferences(0);
						if(quality == -1) {
							ConnectivityManager cm = (ConnectivityManager)getSystemService(CONNECTIVITY_SERVICE);
							NetworkInfo ni = cm.getActiveNetworkInfo();
							// Wi-Fi, WiMAX, Ethernet, and having no active network all pick the
							// Wi-Fi quality. Other types pick the mobile quality. If that key is
							// missing, the "SKMTV" preference and then QUALITY_NORMAL are used.
							int type = (ni == null)? ConnectivityManager.TYPE_ETHERNET : ni.getType();
							quality = sp.getInt((type == ConnectivityManager.TYPE_WIFI || type == ConnectivityManager.TYPE_WIMAX || type == ConnectivityManager.TYPE_ETHERNET)? "q_w" : "q_m", -1);
							if(quality == -1) quality = getSharedPreferences("SKMTV", 0).getInt("quality", MagicTV.QUALITY_NORMAL);
						}
						intent.putExtra("quality", quality);
						Intent orgintent = getIntent();
						// A channel given in the launching intent is passed to the player once.
						// Removing both extras keeps later logins and probes from using them
						// again.
						if(orgintent.hasExtra("channel")) {
							intent.putExtra("channel", orgintent.getStringExtra("channel"));
							orgintent.removeExtra("device");
							orgintent.removeExtra("channel");
						}
						//Update saved devices
						dev.saved = true;
						// Once marked saved, equality compares the whole save string. remove takes
						// out the first matching entry, which for a probed box is the tapped row
						// itself. The contains check then skips the write if an identical saved
						// entry is still listed.
						_devices.remove(dev); //Clean up existing devices first
						if(!_devices.contains(dev) && !dev.ip.equals(sp.getString("autowanip", ""))) { //Skip saving if it is the external IP
							// The saved set is rebuilt from the list and this box is added, so a
							// changed name or quality is written again as a new string.
							HashSet<String> hs = getSavedDevices();
							hs.add(dev.toSaveString());
							if(Build.VERSION.SDK_INT >= 11) sp.edit().putStringSet("saved", hs).commit();
							else {
								try {
									ObjectOutputStream oos = new ObjectOutputStream(openFileOutput("saved", 0));
									oos.writeObject(hs);
									oos.close();
								} catch (FileNotFoundException e) {
									e.printStackTrace();
								} catch (IOException e) {
									e.printStackTrace();
								}
							}
							Log.i(LOGTAG, "Save devices: count=" + hs.size());
						}
						//Launch video activity
						startActivityForResult(intent, 1);
					} else {
						new AlertDialog.Builder(MainActivity.this)
							.setTitle("Error")
							.setMessage("Unable to send login request to server.")
							.setIcon(android.R.drawable.ic_dialog_alert)
							.setPositiveButton(android.R.string.ok, null)
							.show();
					}
					break;
					case MagicTV.OPCODE_PROBE: //Device detected
						Log.i(LOGTAG, "Device: " + values.get("ip") + ":" + values.get("port") + "/" + values.get("name"));
						SharedPreferences sp = getPreferences(0);
						// A reply from the stored external address is accepted only while no box
						// has been listed yet. Index 1 still being a header, with a null ip, means
						// the probed section is empty.
						if(!values.get("ip").equals(sp.getString("autowanip", "")) || _devices.get(1).ip == null) {
							if(_ipname.length() > 0) values.put("ip", _ipname);
							final MagicTVDevice dev = new MagicTVDevice(values);
							// Unsaved devices are equal when their ip and port match, so repeated
							// probe replies do not add duplicate rows.
							if(!_devices.contains(dev)) {
								_devices.add(1, dev);
								final ListView lv = (ListView) findViewById(android.R.id.list);
								((MagicTVDeviceListAdapter)lv.getAdapter()).notifyDataSetChanged();
								// Runs after the list has refreshed. If the launching intent names
								// this box in its "device" extra, the row is clicked automatically
								// to connect.
								lv.post(new Runnable() {
									@Override
									public void run() {
										lv.invalidateViews();
										//Launch external intent
										Intent intent = getIntent();
										if(intent.hasExtra("device") && intent.getStringExtra("device").equals(dev.name)) lv.performItemClick(null, _devices.indexOf(dev), 0);
									}
								});
							}
						} else Log.i(LOGTAG, "Local device already detected, skipping external result");
					break;
				}
			}
		});
	}

	@Override
	protected void onResume() {
		// Probes again every time the screen comes back. _devices is null only when the library
		// check failed and setup never ran.
		super.onResume();
		//Reprobe
		if(_devices != null) findViewById(android.R.id.button1).performClick();
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		AdapterView.AdapterContextMenuInfo acmi = (AdapterView.AdapterContextMenuInfo) menuInfo;
		menu.add(0, 3, 0, R.string.ma_cm_e);
		// Edit is always offered. Delete is offered only for saved rows.
		if(_devices.get(acmi.position).saved) menu.add(0, 4, 0, R.string.ma_cm_d);
		super.onCreateContextMenu(menu, v, menuInfo);
	}

	@SuppressLint("NewApi")
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		AdapterView.AdapterContextMenuInfo acmi = (AdapterView.AdapterContextMenuInfo)item.getMenuInfo();
		Log.i(LOGTAG, "onContextItemSelected:" + acmi);
		switch(item.getItemId()) {
		case 3: //Edit Device
			editDevice(acmi.position);
		break;
		case 4: //Delete Device
			//Delete device from record
			_devices.remove(acmi.position);
			// The saved set is rebuilt from what is left in the list and then written back to the
			// same storage that initList reads.
			HashSet<String> hs = getSavedDevices();
			if(Build.VERSION.SDK_INT >= 11) {
				SharedPreferences sp = getPreferences(0);
				sp.edit().putStringSet("saved", hs).commit();
			} else {
				try {
					ObjectOutputStream oos = new ObjectOutputStream(openFileOutput("saved", 0));
					oos.writeObject(hs);
					oos.close();
				} catch (FileNotFoundException e) {
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			//Trigger update
			((MagicTVDeviceListAdapter)((ListView)findViewById(android.R.id.list)).getAdapter()).notifyDataSetChanged();
			((ListView)findViewById(android.R.id.list)).invalidateViews();
		break;
		}
		return super.onContextItemSelected(item);
	}

	/**
	 * Shows the label for a header row and an address and quality summary for a box. The title
	 * comes from each device's toString, which is its name.
	 */
	private class MagicTVDeviceListAdapter extends ArrayAdapter<MagicTVDevice> {
		public MagicTVDeviceListAdapter(Context context, List<MagicTVDevice> objects) {
			super(context, R.layout.mainlist, android.R.id.text1, objects);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			MagicTVDevice dev = getItem(position);
			View view = super.getView(position, convertView, parent);
			// Header rows show a label instead of the summary and are disabled, so they cannot be
			// picked.
			if(position == 0 || dev.name == null) {
				view.findViewById(R.id.summary).setVisibility(View.GONE);
				view.findViewById(android.R.id.edit).setVisibility(View.VISIBLE);
				((TextView)view.findViewById(android.R.id.edit)).setText(
						(position == 0)? R.string.ma_ui_list_pr : R.string.ma_ui_list_sc
					);
				view.setEnabled(false);
			} else {
				view.findViewById(R.id.summary).setVisibility(View.VISIBLE);
				view.findViewById(android.R.id.edit).setVisibility(View.GONE);
				((TextView)view.findViewById(android.R.id.text2)).setText(
						dev.model + " " + dev.version + "@" + dev.ip + ":" + dev.port + " Q=" + getQualityString(MainActivity.this, dev.quality)
					);
				view.setEnabled(true);
			}
			return view;
		}
	}

	/**
	 * A box from a probe reply or from a saved string. A null map gives a blank header with null
	 * name and ip, port 0 and quality 0.
	 */
	private static class MagicTVDevice {
		public String ip;
		public int port;
		public String name;
		public String model;
		public String version;
		public int quality;
		public boolean saved;
		public MagicTVDevice(Map<String, String> values) {
			if(values != null) { //Blank devices for "Probing"/"Searching"
				ip = values.get("ip");
				port = Integer.parseInt(values.get("port"));
				name = values.get("name");
				model = values.get("model");
				version = values.get("version");
				// -1 means the box follows the global quality setting.
				quality = -1;
			}
		}
		@Override
		public boolean equals(Object o) {
			// A saved device never equals an unsaved one. Two saved devices must match in all six
			// fields, while two unsaved devices only need the same ip and port.
			boolean same = false;
			MagicTVDevice dev = (MagicTVDevice)o;
			if(dev.saved == saved) {
				if(dev.saved) same = toSaveString().equals(dev.toSaveString());
				else if(ip.equals(dev.ip) && port == dev.port) same = true;
			}
			return same;
		}
		@Override
		public String toString() {
			return name;
		}
		/**
		 * Six tab-separated fields: ip, port, name, model, version and quality. fromSaveString
		 * reads them back in the same order.
		 */
		public String toSaveString() {
			StringBuilder sb = new StringBuilder();
			sb.append(ip).append('\t').append(port).append('\t').append(name).append('\t')
				.append(model).append('\t').append(version).append('\t').append(quality);
			return sb.toString();
		}
		/**
		 * Every device built here is marked saved, so it compares by its full save string.
		 */
		public static MagicTVDevice fromSaveString(String str) {
			String[] parts = str.split("\t");
			MagicTVDevice ret = new MagicTVDevice(null);
			ret.ip = parts[0];
			ret.port = Integer.parseInt(parts[1]);
			ret.name = parts[2];
			ret.model = parts[3];
			ret.version = parts[4];
			ret.quality = Integer.parseInt(parts[5]);
			ret.saved = true;
			return ret;
		}
	}

	/**
	 * Converts a bar value to a bitrate label. -1 gives the global label and 0 gives the
	 * lowest-rate label. Then 1 to 50 give 300 + 12.5 per step, so 20 gives 550kbps; 51 to 75 give
	 * 900 + 25 per step above 51, so 75 gives 1500kbps; 100 gives 5000kbps; and others give 1500 +
	 * 150 per step above 76, so 99 gives 4950kbps.
	 */
	public static String getQualityString(final Context ct, int progress) {
		return (progress == -1)? ct.getString(R.string.ma_gqs_global) :
				((progress == 0)? ct.getString(R.string.ma_64k) :
					((progress < 51)? (int)(300 + progress * 12.5) + "kbps" :
						((progress < 76)? ((((progress - 51) * 25) + 900) + "kbps") :
							((progress == 100)? "5000kbps" :
								(((progress - 76) * 150) + 1500) + "kbps"
					))));
	}

	/**
	 * Edits one box's quality and, for saved boxes only, its name. Saved boxes are written back at
	 * once, while a probed box keeps the change in memory until a login saves it.
	 */
	private void editDevice(final int pos) {
		final MagicTVDevice dev = _devices.get(pos);
		//Create layout
		ScrollView sv = new ScrollView(this);
		LinearLayout ll = new LinearLayout(this);
		ll.setOrientation(LinearLayout.VERTICAL);
		ll.setPadding(5, 5, 5, 0);
		LinearLayout ll2 = new LinearLayout(this);
		ll2.setOrientation(LinearLayout.HORIZONTAL);
		TextView tv2 = new TextView(this);
		tv2.setText("Name:");
		ll2.addView(tv2);
		final EditText et = new EditText(this);
		et.setText(dev.name);
		// Only saved boxes can be renamed. A probed box's name comes from the probe reply.
		if(!dev.saved) et.setEnabled(false);
		ll2.addView(et, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
		ll.addView(ll2);
		final SeekBar sb = new SeekBar(this);
		final TextView tv = new TextView(this);
		sb.setMax(MagicTV.QUALITY_MAX);
		//Set event handler and set thumb
		int q = dev.quality;
		if(q == -1 || q > MagicTV.QUALITY_MAX) q = MagicTV.QUALITY_NORMAL;
		sb.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
			}
			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
			}
			@SuppressWarnings("deprecation")
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				Log.i(LOGTAG, "progress=" + progress);
				tv.setText(getQualityString(MainActivity.this, progress));
			}
		});
		sb.setProgress(q);
		//Place other items
		final CheckBox ctv = new CheckBox(this);
		ctv.setText(R.string.ma_ed_global);
		ctv.setChecked(dev.quality == -1);
		ctv.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				sb.setEnabled(!ctv.isChecked());
			}
		});
		sb.setEnabled(!ctv.isChecked());
		ll.addView(ctv);
		ll.addView(sb);
		ll.addView(tv);
		sv.addView(ll);
		//Pop up dialog
		new AlertDialog.Builder(this)
			.setTitle(R.string.ma_vq_title)
			.setView(sv)
			.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
				@SuppressLint("NewApi")
				@Override
				public void onClick(DialogInterface dialog, int which) {
					// A checked box stores -1, which means use the global setting.
					dev.quality = ctv.isChecked()? -1 : sb.getProgress();
					if(dev.saved) {
						dev.name = et.getText().toString();
						//Save changes
						HashSet<String> hs = getSavedDevices();
						if(Build.VERSION.SDK_INT >= 11) {
							SharedPreferences sp = getPreferences(0);
							sp.edit().putStringSet("saved", hs).commit();
						} else {
							try {
								ObjectOutputStream oos = new ObjectOutputStream(openFileOutput("saved", 0));
								oos.writeObject(hs);
								oos.close();
							} catch (FileNotFoundException e) {
								e.printStackTrace();
							} catch (IOException e) {
								e.printStackTrace();
							}
						}
					}
					//Trigger update
					((ListView)findViewById(android.R.id.list)).invalidateViews();
				}
			})
			.setNegativeButton(android.R.string.cancel, null)
			.show();
	}
}
