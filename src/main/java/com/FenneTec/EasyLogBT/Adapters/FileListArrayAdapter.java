/*
 * Fills a list of files where each row shows the entry from names with the entry from dates at the
 * same position.
 */
package com.FenneTec.EasyLogBT.Adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.FenneTec.EasyLogBT.R;

public class FileListArrayAdapter extends ArrayAdapter<String> {
	private final Context context;
	private final String[] names;
	private final String[] dates;

	/**
	 * names drives the row count through ArrayAdapter; dates is read by position and must be at
	 * least as long.
	 */
	public FileListArrayAdapter(Context context, String[] names, String[] dates) {
		super(context, R.layout.listview_file_name, names);
		this.context = context;
		this.names = names;
		this.dates = dates;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// Every call inflates a fresh row and ignores convertView.
		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View rowView = inflater.inflate(R.layout.listview_file_name, parent, false);
		
		TextView name_textview = (TextView) rowView.findViewById(R.id.loggerNameTV);
		name_textview.setText(names[position]);	
		
		TextView date_textview = (TextView) rowView.findViewById(R.id.date_time_samples_text);
		date_textview.setText(dates[position]);		
		return rowView;
	}

}
