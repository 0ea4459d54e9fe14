/*
 * Shows a list of app settings, one row per entry, pairing each label in settings with the text at
 * the same index in current_value.
 */
package com.FenneTec.EasyLogBT.Adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.FenneTec.EasyLogBT.R;

public class AppSettingsAdapter extends ArrayAdapter<String> {
	private final Context context;
    private final String[] settings;
    private final String[] current_value;

	/**
	 * settings is also handed to ArrayAdapter, so its length sets the row count; current_value
	 * needs at least that many entries or getView fails with an index error.
	 */
	public AppSettingsAdapter(Context context, String[] settings, String[] current_value) {
		super(context, R.layout.listview_app_settings, settings);			
		this.context = context;
		this.settings = settings;
		this.current_value = current_value;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// A new row is inflated on every call and convertView is not reused, so no row carries
		// anything over from an earlier position.
		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View rowView = inflater.inflate(R.layout.listview_app_settings, parent, false);
		
		TextView setting_textview = (TextView) rowView.findViewById(R.id.setting_textview);
		setting_textview.setText(settings[position]);	
		
		TextView value_textview = (TextView) rowView.findViewById(R.id.value_textview);
		value_textview.setText(current_value[position]);	
		
		return rowView;
	}

}
