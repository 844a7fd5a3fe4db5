package com.minevel.GenericViews;

import android.util.SparseIntArray;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.minevel.ViewsCustomFont.TextViewCustomFont;

import java.util.ArrayList;
import java.util.HashMap;

public class ListViewCustomAdapter extends BaseAdapter {

	private ListViewController listViewController;
	private ArrayList<HashMap<String, Object>> elementsSections;
	private SparseIntArray sectionPositions;
	private HashMap<String, Object> configs;
	private boolean imageAsync;

	public ListViewCustomAdapter(ListViewController listViewController, ArrayList<HashMap<String, Object>> elementsSections, SparseIntArray sectionPositions, HashMap<String, Object> configs, boolean imageAsync) {
		this.listViewController = listViewController;
		this.imageAsync = imageAsync;
		updateAdapter(elementsSections, sectionPositions, configs);
	}

	public void updateAdapter(ArrayList<HashMap<String, Object>> elementsSections, SparseIntArray sectionPositions, HashMap<String, Object> configs) {
		this.elementsSections = elementsSections;
		this.sectionPositions = sectionPositions;
		this.configs = configs;
	}

	public int getCount() {
		return (elementsSections == null) ? 0 : elementsSections.size();
	}

	public Object getItem(int position) {
		return elementsSections.get(position);
	}

	public long getItemId(int position) {
		return position;
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		TextViewCustomFont text = new TextViewCustomFont(parent.getContext());
		text.setCustomText(GenericViewController.getVarValueString(elementsSections.get(position), null, "n", ""));
		return text;
	}

	public static class ViewHolder {
		public ImageView imgViewLogo;
		public ImageView imgViewDetailLogo;
		public ImageView imgViewAccessory;
		public RelativeLayout mainLayout;
		public ImageView mainBackgroundImage;
	}
}
