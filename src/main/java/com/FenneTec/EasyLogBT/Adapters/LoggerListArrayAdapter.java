/*
 * Keeps the list of loggers found by a scan and renders each one as a row with name, serial
 * number, a new-device marker and a signal-strength icon. A scan is bracketed by
 * started_searching, which marks every entry as not updated, and finished_searching, which zeroes
 * the strength of each entry that no add_another call refreshed in between. sort_entries orders
 * entries by name and pushes zero-strength ones to the end. getView dims rows whose strength is
 * below 20 and brightens them again once a signal returns.
 */
package com.FenneTec.EasyLogBT.Adapters;

import android.content.Context;
import android.os.Build;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.FenneTec.EasyLogBT.Helpers.Logger;
import com.FenneTec.EasyLogBT.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class LoggerListArrayAdapter extends ArrayAdapter<Logger> {
	/**
	 * These four values are child indexes of the strength ViewFlipper in the row layout, running
	 * from no signal at 0 to best at 3.
	 */
	static int noConnection = 0;
	static int badConnection = 1;
	static int okConnection = 2;
	static int bestConnection = 3;
	private static final boolean UPDATED = true;
	private static final boolean NOT_UPDATED = false;
	public List<Logger> loggerlist = new ArrayList<Logger>();
	private final Context context;
	/**
	 * True from Honeycomb on, where View.setAlpha exists; older releases use the zero-duration
	 * alpha animations built below, which hold their level because fillAfter is set.
	 */
	boolean newAndroid = true;
	Animation lowAlpha, highAlpha;
	
	public LoggerListArrayAdapter(Context context, ArrayList<Logger> loggerlist) {
		super(context, R.layout.listview_logger_select, loggerlist);
		this.context = context;
		this.loggerlist = loggerlist;
		newAndroid = Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB;
		lowAlpha = new AlphaAnimation(.3f, .3f);
		lowAlpha.setDuration(0);
		lowAlpha.setFillAfter(true);
		highAlpha = new AlphaAnimation(1f, 1f);
		highAlpha.setDuration(0);
		highAlpha.setFillAfter(true);
	}

	/**
	 * An entry whose address contains new_address is replaced in place and keeps its position;
	 * with several matches the last one wins. Either way the entry is marked UPDATED, so
	 * finished_searching keeps its strength.
	 */
	public void add_another(String new_name, String serialNumber, String new_address,
			Integer new_strength, Boolean new_device) {
		boolean exists = false;
		int location = 0;
		for (final Logger test : loggerlist) {
			if (test.address != null && test.address.contains(new_address)) {
				System.out.println(test.address + " Already exists. Replacing old entry");
				exists = true;
				location = loggerlist.indexOf(test);
			}
		}
		if (exists) {
			loggerlist.set(location, new Logger(new_name, serialNumber, new_address, new_strength, new_device, UPDATED));
		} else {
			loggerlist.add(new Logger(new_name, serialNumber, new_address, new_strength, new_device, UPDATED));
		}
		notifyDataSetChanged();
	}

	public int getSize() {
		return loggerlist.size();
	}

	public void sort_entries() {
		Collections.sort(loggerlist, new Comparator<Logger>() {
			// Entries with a null name compare equal to everything, so they stay wherever the sort
			// leaves them.
			@Override
			public int compare(Logger logger, Logger logger2) {
				if (logger.name == null || logger2.name == null) {
					return 0;
				} else {
					return logger.name.compareToIgnoreCase(logger2.name);
				}
			}
		});
		// Moves every zero-strength entry to the end while keeping the sorted order within both
		// groups; the loop runs once per entry and only advances when the entry stays. Example:
		// A(0), B(50), C(0) becomes B, A, C.
		int list_location = 0;
		for (int logger_count = 0; logger_count < loggerlist.size(); logger_count++) {
			if (loggerlist.get(list_location).signal_strength == 0) {
				loggerlist.add(loggerlist.remove(list_location));
			} else {
				list_location++;
			}
		}
		notifyDataSetChanged();
	}

	public void finished_searching() {
		// reset our search indicator on all list items after a search and
		// check for non-updates
		for (Logger aLoggerlist : loggerlist) {
			// An entry not refreshed by add_another since started_searching gets strength 0, so it
			// is shown dimmed and isConnectable reports it as not connectable.
			if (aLoggerlist.updated == NOT_UPDATED) {
				aLoggerlist.signal_strength = 0;
			}
		}
		notifyDataSetChanged();
	}

	public void started_searching() {
		// erase information from last search or addition
		for (Logger aLoggerlist : loggerlist) {
			aLoggerlist.updated = NOT_UPDATED;
		}
	}

	public String get_selected_device_address(int item_selected) {
		return loggerlist.get(item_selected).address;
	}

	/**
	 * False once strength is 0, which add_another may pass directly or finished_searching sets for
	 * entries missed by the last scan.
	 */
	public boolean isConnectable(int item_selected) {
		return loggerlist.get(item_selected).signal_strength != 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View rowView = convertView;
		// The slide-in or dimmed start is applied only when a row is first inflated; a recycled
		// row keeps its old alpha, which the code at the end brings in line with the current
		// strength.
		if (rowView == null) {
			LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			rowView = inflater.inflate(R.layout.listview_logger_select, parent, false);
			if (loggerlist.get(position).isANewDevice) {
				Animation slider = AnimationUtils.loadAnimation(context, R.anim.come_from_right);
				rowView.startAnimation(slider);
			} else {
				if (newAndroid) {
					rowView.setAlpha(.3f);
				} else {
					rowView.startAnimation(lowAlpha);
				}
			}

		}
		TextView name_textview = (TextView) rowView.findViewById(R.id.loggerNameTV);
		name_textview.setText(loggerlist.get(position).name);

		TextView serial_number_textview = (TextView) rowView.findViewById(R.id.serial_number_textview);
		serial_number_textview.setText(loggerlist.get(position).serialNumber);

		// only display serial number if we know it
		if (loggerlist.get(position).serialNumber.equals("")) {
			serial_number_textview.setVisibility(View.GONE);
		} else {
			serial_number_textview.setVisibility(View.VISIBLE);
		}

		ImageView new_logger = (ImageView) rowView.findViewById(R.id.new_logger);
		if (loggerlist.get(position).isANewDevice) {
			new_logger.setVisibility(View.VISIBLE);
		} else {
			new_logger.setVisibility(View.GONE);
		}

		ViewFlipper strengthFlipper = (ViewFlipper) rowView.findViewById(R.id.strength);
		int strength = loggerlist.get(position).signal_strength;
		int currentStrength = strengthFlipper.getDisplayedChild();
		int newStrength;
		// Example: a strength of 65 fails the 80 test and passes the 50 test, so the flipper shows
		// child 2, okConnection.
		if (strength >= 80) {
			newStrength = bestConnection;
		} else if (strength >= 50) {
			newStrength = okConnection;
		} else if (strength >= 20) {
			newStrength = badConnection;
		} else {
			newStrength = noConnection;
		}

		// A flipper that already shows the right child is left untouched.
		if (currentStrength != newStrength) {
			strengthFlipper.setDisplayedChild(newStrength);
		}

		if (newAndroid) {
			// A dimmed row that now has a signal returns to full alpha with a fade-in, and a full
			// row that lost its signal drops to 0.3; rows already in the right state are left
			// alone.
			if (rowView.getAlpha() < 1 && newStrength != noConnection) {
				rowView.setAlpha(1f);
				Animation fader = AnimationUtils.loadAnimation(context, R.anim.row_fadein);
				rowView.startAnimation(fader);
			} else if (rowView.getAlpha() == 1 && newStrength == noConnection) {
				rowView.setAlpha(.3f);
			}
		} else {
			// On older releases the row's alpha cannot be read, so one of the fixed-alpha
			// animations is restarted on every bind.
			if (newStrength != noConnection) {
				rowView.startAnimation(highAlpha);
			} else {
				rowView.startAnimation(lowAlpha);
			}
		}

		return rowView;
	}

}
