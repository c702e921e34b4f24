/*
 * Shows the recordings reported by a MagicTV connection as a list, newest first, and hands the
 * chosen one back to the caller. onCreate needs the "mtv_args" intent extra, builds a MagicTV,
 * loads it from the intent and asks for the recording list. Each OPCODE_RECORDING_DETAILS response
 * is parsed into Recording objects on the UI thread, merged by id into the adapter's backing list
 * and re-sorted. Tapping a row returns that recording and finishes, which also cleans up the
 * connection, and the menu entry clears the list and asks for it again.
 */
package com.pelmetro.magictv.android;

import android.app.ListActivity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.net.SocketException;
import java.security.InvalidParameterException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;

public class RecordingListActivity extends ListActivity {
	private static final String LOGTAG = "SKMTV-RLA";

	/**
	 * Turns a length in seconds into "HH:MM" and drops leftover seconds; 5430 gives minute 90,
	 * then hour 1 and minute 30, so "01:30". Hours are not wrapped at 24.
	 */
	public static String getTimeString(int runlength) {
		int hour = 0;
		int minute = runlength / 60;
		if (minute >= 60) {
			hour = minute / 60;
			minute = minute % 60;
		}
		return String.format("%02d:%02d", hour, minute);
	}

	public static class Recording implements Comparable<Recording> {
		public int id;
		public int ts;
		public String programme;
		public String channel;
		public int runlength;
		public short chid;

		/**
		 * Columns are start time in epoch seconds, run length in seconds, programme, packed
		 * channel id and channel name. Any other column count throws InvalidParameterException,
		 * and a non-numeric number column throws NumberFormatException.
		 */
		public Recording(int cid, String data) {
			// Pad empty fields so that split() keeps all five columns
			String[] cparts = data.replace("\t\t", "\t \t").split("\t", -1);
			if (cparts.length != 5)
				throw new InvalidParameterException();
			id = cid;
			ts = Integer.parseInt(cparts[0]);
			runlength = Integer.parseInt(cparts[1]);
			programme = cparts[2];
			chid = Short.parseShort(cparts[3]);
			channel = cparts[4];
		}

		@Override
		public int compareTo(Recording another) {
			// Orders by descending ts, so Collections.sort puts the latest recording first.
			return ts < another.ts ? 1 : ts == another.ts ? 0 : -1;
		}

		@Override
		public boolean equals(Object another) {
			// Equality looks only at id, which lets contains and indexOf in the response handler
			// find an earlier copy of a recording and replace it.
			return id == ((Recording) another).id;
		}

		@Override
		public String toString() {
			return programme;
		}
	}

	public static String getFormatString(Context context, Recording rec) {
		// Widening to long before multiplying by 1000 keeps the epoch-seconds value from
		// overflowing int.
		Date d = new Date((long) rec.ts * 1000);
		// Channel id holds the major number in the upper bits and the minor number in the lower 12 bits
		return context.getString(R.string.rls_format, SimpleDateFormat
				.getDateTimeInstance().format(d), getTimeString(rec.runlength),
				rec.chid >> 12, rec.chid & 0xFFF, rec.channel);
	}

	private ArrayList<Recording> _recordings;
	private MagicTV _magictv;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Without the extra the activity closes at once, leaving _recordings and _magictv null.
		if (!getIntent().hasExtra("mtv_args")) {
			Log.e(LOGTAG, "Unsupported launch method!");
			finish();
			return;
		}

		_recordings = new ArrayList<Recording>();
		// _recordings is the adapter's backing list, so it is only changed on the UI thread.
		setListAdapter(new RecordingListAdapter(this, _recordings));

		try {
			_magictv = new MagicTV(new MagicTV.MagicTVResponseHandler() {

				@Override
				public void onResponse(short opcode,
						final Map<String, String> values) {
					switch (opcode) {
					case MagicTV.OPCODE_RECORDING_DETAILS:
						runOnUiThread(new Runnable() {

							@Override
							public void run() {
								for (Map.Entry<String, String> item : values
										.entrySet()) {
									Log.i(LOGTAG, "ASSERT: Record="
											+ item.getValue());
									// Each map key is a recording id and each value one
									// tab-separated record line.
									Recording rec = new Recording(
											Integer.parseInt(item.getKey()),
											item.getValue());
									if (_recordings.contains(rec))
										_recordings.set(_recordings.indexOf(rec),
												rec);
									else
										_recordings.add(rec);
								}
								// The list is sorted again after merging so that rows stay newest
								// first before the adapter redraws.
								Collections.sort(_recordings);
								((RecordingListAdapter) getListAdapter())
										.notifyDataSetChanged();
								getListView().invalidateViews();
							}

						});
						break;
					default:
						break;
					}
				}
			});

			// If the constructor throws SocketException, _magictv stays null and the list stays
			// empty.
			_magictv.readFromIntent(getIntent());
			_magictv.getRecordingList();
		} catch (SocketException e) {
			Log.e(LOGTAG, "MagicTV init error", e);
		}
	}

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		Intent i = new Intent();
		// Position indexes _recordings directly because that list backs the adapter.
		Recording r = _recordings.get(position);
		i.putExtra("programme", r.programme);
		// Details are the row's text2, as getView formatted it with getFormatString.
		i.putExtra("details",
				((TextView) v.findViewById(android.R.id.text2)).getText());
		i.putExtra("runlength", r.runlength);
		// The result code carries the recording id, so the caller reads the chosen recording from
		// the code.
		setResult(r.id, i);
		finish();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		menu.add(Menu.NONE, 0, Menu.NONE, R.string.cla_m_0).setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {

			@Override
			public boolean onMenuItemClick(MenuItem item) {
				// Old rows are cleared at once; new responses refill the list through the handler.
				_recordings.clear();
				((RecordingListAdapter) getListAdapter()).notifyDataSetChanged();
				getListView().invalidateViews();
				// _magictv is null when its socket could not be opened.
				if (_magictv != null)
					_magictv.getRecordingList();
				return false;
			}
		});
		return true;
	}

	@Override
	public void finish() {
		// Each exit path, including a row tap and a launch without the extra, passes through here.
		if (_magictv != null)
			_magictv.cleanUp();
		super.finish();
	}

	private class RecordingListAdapter extends ArrayAdapter<Recording> {

		public RecordingListAdapter(Context context, List<Recording> items) {
			// text1 shows toString, which is the programme title.
			super(context, R.layout.listitem, android.R.id.text1, items);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			Recording rec = getItem(position);
			View view = super.getView(position, convertView, parent);
			// Each row's edit view is hidden, and text2 gets the formatted date, length and
			// channel line.
			view.findViewById(android.R.id.edit)
					.setVisibility(View.GONE);
			((TextView) view.findViewById(android.R.id.text2))
					.setText(getFormatString(RecordingListActivity.this, rec));
			return view;
		}
	}
}
