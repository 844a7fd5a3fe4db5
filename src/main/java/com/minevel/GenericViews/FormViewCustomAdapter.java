package com.minevel.GenericViews;

import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import java.util.ArrayList;
import java.util.HashMap;

public class FormViewCustomAdapter extends BaseAdapter {

	private FormViewController formViewController;
	private ArrayList<HashMap<String, Object>> elementsSections;
	private HashMap<String, Object> configs;

	public FormViewCustomAdapter(FormViewController formViewController, ArrayList<HashMap<String, Object>> elementsSections, HashMap<String, Object> configs) {
		this.formViewController = formViewController;
		updateAdapter(elementsSections, configs);
	}

	public void updateAdapter(ArrayList<HashMap<String, Object>> elementsSections, HashMap<String, Object> configs) {
		this.elementsSections = elementsSections;
		this.configs = configs;
	}

	public int getCount() {
		return 0;
	}

	public Object getItem(int position) {
		return elementsSections.get(position);
	}

	public long getItemId(int position) {
		return position;
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		return null;
	}
}
