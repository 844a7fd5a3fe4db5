package com.minevel.GenericViews;

import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.minevel.Views.PhotoGalleryView;

import java.util.HashMap;
import java.util.List;

public class PhotoGalleryViewCustomAdapter extends BaseAdapter {

	private PhotoGalleryViewController photoGallery;
	private List<HashMap<String, Object>> items;
	private HashMap<String, Object> configs;
	private PhotoGalleryView gridView;

	public PhotoGalleryViewCustomAdapter(PhotoGalleryViewController photoGallery, List<HashMap<String, Object>> items, HashMap<String, Object> configs, PhotoGalleryView gridView) {
		this.photoGallery = photoGallery;
		this.items = items;
		this.configs = configs;
		this.gridView = gridView;
	}

	public int getCount() {
		return items.size();
	}

	public Object getItem(int position) {
		return items.get(position);
	}

	public long getItemId(int position) {
		return position;
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		return null;
	}
}
