/*
 * Lists logger settings as rows of icon, label and value, kept in two parallel lists in which
 * Value holds the value for the label at the same index in Setting. The setting list is also given
 * to ArrayAdapter, which keeps that list as its data, so add_setting grows the row count directly.
 * set_setting and get_value_of_setting look up a label by its text and work on the matching value.
 */
package com.FenneTec.EasyLogBT.Adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.FenneTec.EasyLogBT.R;

import java.util.ArrayList;

public class LoggerSettingsAdapter extends ArrayAdapter<String>  {
	private ArrayList<String> Setting = new ArrayList<String>();
	private ArrayList<String> Value = new ArrayList<String>();
	private final Context context;
	/**
	 * These view fields are reassigned on every getView call and hold only the last row bound.
	 */
	private ImageView SettingIV;
	private TextView SettingTV;
	private TextView ValueTV;
	private LayoutInflater inflater;
	private View rowView;
	
	public LoggerSettingsAdapter(Context context, ArrayList<String> setting, ArrayList<String> value) {
		super(context, R.layout.listview_logger_setup, setting);
		this.context = context;					
		Setting = setting;
		Value = value;
	}
	
	/**
	 * Both lists must grow together so that indexes keep pairing labels with values.
	 */
	public void add_setting(String new_setting, String new_value) {
		Setting.add(new_setting);
		Value.add(new_value);
		notifyDataSetChanged();
	}
	
	/**
	 * The label must already be present; otherwise indexOf yields -1 and Value.set throws. With
	 * duplicate labels only the first one is updated.
	 */
	public void set_setting(String setting_to_update, String value_to_update) {
		int location = Setting.indexOf(setting_to_update);
		Value.set(location, value_to_update);
		notifyDataSetChanged();
	}
	
	public String get_value_of_setting(String setting) {
		// Same lookup as set_setting: the first match wins, and an unknown label makes Value.get
		// throw.
		int location = Setting.indexOf(setting);
		return Value.get(location);
	}
	
	public String get_setting_at_location(int location) {
		return Setting.get(location);
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		rowView = convertView;
		// Rows are inflated only when there is no recycled view; every field below is rebound, so
		// a reused row shows the data for its new position.
		if (rowView == null) {
				inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				rowView = inflater.inflate(R.layout.listview_logger_setup, parent, false);
		} 
		
		String setting_text = Setting.get(position);
				
		SettingIV = (ImageView) rowView.findViewById(R.id.SettingIV);
		// The icon is chosen by exact label text, and any other label gets the launcher icon; both
		// alarm labels share one icon.
		if (setting_text.equals("Logger Name")) {
			SettingIV.setImageResource(R.drawable.name_logger);
		} else if (setting_text.equals("Sample Rate")) {
			SettingIV.setImageResource(R.drawable.ic_access_time_white_36dp);
		} else if (setting_text.equals("Temperature Scale")) {
			SettingIV.setImageResource(R.drawable.ic_straighten_white_36dp);
		} else if (setting_text.equals("Temperature Alarms")) {
			SettingIV.setImageResource(R.drawable.ic_alarm_add_white_36dp);
		} else if (setting_text.equals("Humidity Alarms")) {
			SettingIV.setImageResource(R.drawable.ic_alarm_add_white_36dp);
		} else if (setting_text.equals("Bluetooth Settings")) {
			SettingIV.setImageResource(R.drawable.ic_settings_bluetooth_white_36dp);
		} else if (setting_text.equals("LCD Settings")) {
			SettingIV.setImageResource(R.drawable.ic_settings_display_white_36dp);
		}  else if (setting_text.equals("Start Time")) {
			SettingIV.setImageResource(R.drawable.ic_alarm_white_36dp);
		}  else {
			SettingIV.setImageResource(R.drawable.ic_launcher);
		}
		
		SettingTV = (TextView) rowView.findViewById(R.id.SettingTV);
		SettingTV.setText(Setting.get(position));	
		
		ValueTV = (TextView) rowView.findViewById(R.id.ValueTV);		
		ValueTV.setText(Value.get(position));	
			

		return rowView;
	}

}
