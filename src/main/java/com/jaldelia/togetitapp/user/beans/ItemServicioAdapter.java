/*
 * Wraps a JSONArray of service types for a Spinner. The closed view and the dropdown rows both go
 * through row, and they differ only in the platform layout they inflate.
 */
package com.jaldelia.togetitapp.user.beans;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import org.json.JSONArray;

/**
 * Spinner rows for the service types: each item is the type's JSON object and its row shows the
 * type's "nombre".
 */
public class ItemServicioAdapter extends BaseAdapter {
	Context context;
	JSONArray servicios;

	public ItemServicioAdapter(Context context, JSONArray servicios) {
		this.context = context;
		this.servicios = servicios;
	}

	@Override
	public int getCount() {
		return servicios.length();
	}

	@Override
	public Object getItem(int position) {
		return servicios.optJSONObject(position);
	}

	@Override
	public long getItemId(int position) {
		// The row id is the object's "id" field, or 0 when that field is absent.
		return servicios.optJSONObject(position).optLong("id");
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		return row(position, convertView, parent, android.R.layout.simple_spinner_item);
	}

	@Override
	public View getDropDownView(int position, View convertView, ViewGroup parent) {
		return row(position, convertView, parent, android.R.layout.simple_spinner_dropdown_item);
	}

	private View row(int position, View convertView, ViewGroup parent, int layout) {
		// Both platform layouts are a single TextView, so a recycled convertView is cast and
		// reused, and a new one is inflated only when there is none.
		TextView textView = (TextView) convertView;
		if (textView == null) {
			textView = (TextView) LayoutInflater.from(context).inflate(layout, parent, false);
		}
		// optString yields an empty row text when "nombre" is missing.
		textView.setText(servicios.optJSONObject(position).optString("nombre"));
		return textView;
	}
}
