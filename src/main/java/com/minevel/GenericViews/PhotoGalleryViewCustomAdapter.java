package com.minevel.GenericViews;

import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.RelativeLayout;

import com.minevel.Dolphin.R;
import com.minevel.Views.PhotoGalleryView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * The cells of one gallery page's grid. Each cell is a PhotoGalleryCustomAdapter single cell (ids
 * mainRelativeLayout, cellImage, image; a tap runs the item's action) inside a layout with id
 * cellLayout whose listItem tag is the item, as the page's idle loader looks them up.
 */
public class PhotoGalleryViewCustomAdapter extends BaseAdapter {

	private PhotoGalleryViewController photoGallery;
	private List<HashMap<String, Object>> items;
	private HashMap<String, Object> configs;
	private PhotoGalleryView gridView;
	private PhotoGalleryCustomAdapter cells;

	public PhotoGalleryViewCustomAdapter(PhotoGalleryViewController photoGallery, List<HashMap<String, Object>> items, HashMap<String, Object> configs, PhotoGalleryView gridView) {
		this.photoGallery = photoGallery;
		this.items = items;
		this.configs = configs;
		this.gridView = gridView;
		cells = new PhotoGalleryCustomAdapter(photoGallery, new ArrayList<HashMap<String, Object>>(items), configs);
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
		RelativeLayout cellLayout = (RelativeLayout) convertView;
		if (cellLayout == null) {
			cellLayout = new RelativeLayout(photoGallery.parentActivity);
			cellLayout.setId(R.id.cellLayout);
			cellLayout.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, AbsListView.LayoutParams.WRAP_CONTENT));
			cellLayout.addView(cells.getView(position, null, cellLayout));
		} else {
			cells.getView(position, cellLayout.getChildAt(0), cellLayout);
		}
		cellLayout.setTag(R.id.listItem, items.get(position));
		return cellLayout;
	}
}
