/*
 * Builds the rows of a list screen from elementsSections, a flat list in which sectionPositions
 * marks the header positions. Every getView call creates a fresh row. Element rows read each key
 * from the row's map and then from configs, lay out the image, texts and right-hand views, and ask
 * ImageManager for local or cached images. A tap either toggles the position in the controller's
 * selectedCells or passes the element's listPosition to select_. groupedCell supplies the cell
 * shape that grouped lists draw.
 */
package com.minevel.GenericViews;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.InsetDrawable;
import android.text.TextUtils;
import android.util.SparseIntArray;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.minevel.Dolphin.R;
import com.minevel.Utilities.ImageManager;
import com.minevel.Utilities.UtilitiesClass;
import com.minevel.ViewsCustomFont.TextViewCustomFont;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * The rows of a list screen: a section header at each position of sectionPositions, an element
 * row everywhere else. A row shows its local and cached images at once; the remote ones are
 * loaded by ListViewController.loadImagesOnline, which finds them through the row's ViewHolder
 * and skips those marked imageProcessed "1".
 */
public class ListViewCustomAdapter extends BaseAdapter {

	/**
	 * Provides listGrouped, selectable, keepSelected, uniquelySelectable, selectedCells,
	 * imageContentMode and avi to the rows.
	 */
	private ListViewController listViewController;
	private ArrayList<HashMap<String, Object>> elementsSections;
	/**
	 * Its keys are the positions of headers; the values are not read here.
	 */
	private SparseIntArray sectionPositions;
	private HashMap<String, Object> configs;
	/**
	 * Passed to ImageManager with every image request.
	 */
	private boolean imageAsync;

	public ListViewCustomAdapter(ListViewController listViewController, ArrayList<HashMap<String, Object>> elementsSections, SparseIntArray sectionPositions, HashMap<String, Object> configs, boolean imageAsync) {
		this.listViewController = listViewController;
		this.imageAsync = imageAsync;
		updateAdapter(elementsSections, sectionPositions, configs);
	}

	/**
	 * Only the references are swapped; redrawing the list is left to the caller.
	 */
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

	/**
	 * Without sections, sectionPositions is null and every row is an element.
	 */
	private boolean isSection(int position) {
		return (sectionPositions != null) && (sectionPositions.indexOfKey(position) >= 0);
	}

	@Override
	public int getViewTypeCount() {
		// Two view types, 0 for elements and 1 for headers, matching the values that
		// getItemViewType returns.
		return 2;
	}

	@Override
	public int getItemViewType(int position) {
		return isSection(position) ? 1 : 0;
	}

	@Override
	public boolean isEnabled(int position) {
		// Headers cannot be tapped.
		return !isSection(position);
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		HashMap<String, Object> line = elementsSections.get(position);
		// convertView is ignored, so a new row is built on each call.
		View row = isSection(position) ? sectionRow(parent.getContext(), line) : elementRow(parent.getContext(), line, position);
		// Stores the position as an Integer under R.id.listItem; an element row also keeps its
		// ViewHolder as its plain tag.
		row.setTag(R.id.listItem, position);
		return row;
	}

	private View sectionRow(Context context, HashMap<String, Object> section) {
		TextViewCustomFont title = new TextViewCustomFont(context);
		int padding = GenericViewController.getIntegerRatio(10);
		// Grouped lists indent the header by twice the padding: at a ratio of 1.5 the padding is
		// 15, the left padding 30, and the top and bottom 7.
		title.setPadding(listViewController.listGrouped ? padding * 2 : padding, padding / 2, padding, padding / 2);
		// The header's name comes from the section alone; its font, size and colours fall back to
		// configs.
		title.setCustomText(GenericViewController.getVarValueLocalizedString(section, null, "n", ""));
		title.setTypeface(GenericViewController.getVarValueString(section, configs, "shf", "default"));
		// Bold is applied on top of the "shf" typeface.
		title.setTypeface(title.getTypeface(), Typeface.BOLD);
		title.setTextSize(TypedValue.COMPLEX_UNIT_SP, GenericViewController.getVarValueInteger(section, configs, "shs", 15));
		title.setTextColor(UtilitiesClass.getColorFromString(GenericViewController.getVarValueString(section, configs, "shc", "666666")));
		title.setBackgroundColor(UtilitiesClass.getColorFromString(GenericViewController.getVarValueString(section, configs, "shbc", "transparent")));
		return title;
	}

	/**
	 * [image "i"] [name "n" over description "d"] ... [detail "dvi" "dvn"/"dvd"] [badge "bdg"]
	 * [accessory "ai" or arrow]. The texts end "centerLayout" short of the right edge, the room
	 * ListViewController reserved for what follows them.
	 */
	private View elementRow(Context context, final HashMap<String, Object> line, final int position) {
		final ListViewController list = listViewController;
		ViewHolder holder = new ViewHolder();

		RelativeLayout row = new RelativeLayout(context);
		row.setId(R.id.mainRelativeLayout);
		// Row height comes from "ch", default 60, scaled: at a ratio of 2 the row is 120 px high.
		row.setLayoutParams(new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, GenericViewController.getVarValueIntegerRatio(line, configs, "ch", 60)));
		// Each image view starts marked "0", so loadImagesOnline still considers it.
		row.setTag(R.id.imageProcessed, "0");
		holder.mainLayout = row;
		if (list.listGrouped) {
			// The 10 px inset is not scaled; the padding and the InsetDrawable keep both the
			// content and the cell background off the sides. "middle" has square corners.
			int inset = 10;
			row.setPadding(inset, 0, inset, 0);
			row.setBackgroundDrawable(new InsetDrawable(groupedCell(GenericViewController.getVarValueString(line, null, "groupedType", "middle")), inset, 0, inset, 0));
		}

		holder.mainBackgroundImage = new ImageView(context);
		holder.mainBackgroundImage.setId(R.id.mainBackgroundImage);
		holder.mainBackgroundImage.setScaleType(ImageView.ScaleType.FIT_XY);
		// Stays invisible until loadBackground finds a URL for it.
		holder.mainBackgroundImage.setVisibility(View.INVISIBLE);
		holder.mainBackgroundImage.setTag(R.id.imageProcessed, "0");
		row.addView(holder.mainBackgroundImage, new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

		// The image: "i"; in selection mode "si", or "asi" when the cell is selected. Images are
		// chosen and sized as loadImagesOnline chooses and sizes them.
		boolean selected = list.selectedCells.contains(position);
		String prefix = list.selectable ? "si" : "i";
		// "asi" is used only in selection mode, for a selected cell that sets it; otherwise the
		// image is "si" or "i".
		String logo = (list.selectable && selected && value(line, "asi") != null) ? value(line, "asi") : value(line, prefix);
		holder.imgViewLogo = new ImageView(context);
		holder.imgViewLogo.setId(R.id.image);
		holder.imgViewLogo.setTag(R.id.imageProcessed, "0");
		holder.imgViewLogo.setVisibility(logo != null ? View.VISIBLE : View.GONE);
		// Sized by "isw" and "ish", or "sisw" and "sish" in selection mode, each defaulting to 50
		// scaled.
		RelativeLayout.LayoutParams imageParams = new RelativeLayout.LayoutParams(GenericViewController.getVarValueIntegerRatio(line, configs, prefix + "sw", 50), GenericViewController.getVarValueIntegerRatio(line, configs, prefix + "sh", 50));
		imageParams.addRule(RelativeLayout.CENTER_VERTICAL);
		imageParams.leftMargin = GenericViewController.getIntegerRatio(10);
		row.addView(holder.imgViewLogo, imageParams);

		LinearLayout texts = new LinearLayout(context);
		texts.setOrientation(LinearLayout.VERTICAL);
		RelativeLayout.LayoutParams textsParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		textsParams.addRule(RelativeLayout.CENTER_VERTICAL);
		textsParams.addRule(RelativeLayout.RIGHT_OF, R.id.image);
		textsParams.leftMargin = GenericViewController.getIntegerRatio(10);
		// "centerLayout" and "sectionIndexPadding" below are read only from the row and used as
		// raw pixels, without scaling.
		textsParams.rightMargin = GenericViewController.getVarValueInteger(line, null, "centerLayout", 0);
		row.addView(texts, textsParams);
		texts.addView(text(context, line, "n", 16, "000000", 1));
		if (line.get("d") != null)
			texts.addView(text(context, line, "d", 12, "666666", 2));

		// What follows the texts, from the right edge (clear of the section index) leftwards
		LinearLayout right = new LinearLayout(context);
		right.setGravity(Gravity.CENTER_VERTICAL);
		RelativeLayout.LayoutParams rightParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT);
		rightParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		rightParams.rightMargin = GenericViewController.getVarValueInteger(line, null, "sectionIndexPadding", 0);
		row.addView(right, rightParams);

		if (line.get("dvi") != null) {
			holder.imgViewDetailLogo = new ImageView(context);
			holder.imgViewDetailLogo.setTag(R.id.imageProcessed, "0");
			right.addView(holder.imgViewDetailLogo, new LinearLayout.LayoutParams(GenericViewController.getVarValueIntegerRatio(line, configs, "dvisw", 20), GenericViewController.getVarValueIntegerRatio(line, configs, "dvish", 20)));
		}
		if (line.get("dvn") != null || line.get("dvd") != null) {
			TextViewCustomFont detail = new TextViewCustomFont(context);
			// "dvn" wins over "dvd", and the text is shown as given, without localization.
			detail.setCustomText(line.get(line.get("dvn") != null ? "dvn" : "dvd").toString());
			detail.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
			detail.setTextColor(UtilitiesClass.getColorFromString(GenericViewController.getVarValueString(line, configs, "dvc", "808080")));
			detail.setPadding(GenericViewController.getIntegerRatio(5), 0, 0, 0);
			right.addView(detail);
		}
		// A red pill-shaped badge with a corner radius of 8 scaled and a minimum width of 16
		// scaled.
		if (line.get("bdg") != null) {
			TextViewCustomFont badge = new TextViewCustomFont(context);
			badge.setCustomText(line.get("bdg").toString());
			badge.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
			badge.setTextColor(Color.WHITE);
			badge.setGravity(Gravity.CENTER);
			badge.setMinWidth(GenericViewController.getIntegerRatio(16));
			badge.setPadding(GenericViewController.getIntegerRatio(4), 0, GenericViewController.getIntegerRatio(4), 0);
			GradientDrawable shape = new GradientDrawable();
			shape.setColor(Color.RED);
			shape.setCornerRadius(GenericViewController.getIntegerRatio(8));
			badge.setBackgroundDrawable(shape);
			LinearLayout.LayoutParams badgeParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
			badgeParams.leftMargin = GenericViewController.getIntegerRatio(5);
			right.addView(badge, badgeParams);
		}

		// The accessory: an image ("ai"; in selection mode "sai" when the cell is selected, else
		// "asai") or, for a row with an action, the arrow. Rows with neither have no accessory view.
		String accessory = !list.selectable ? value(line, "ai") : ((selected && value(line, "sai") != null) ? value(line, "sai") : value(line, "asai"));
		// The arrow appears only outside selection mode, when there is no accessory image and the
		// row has "a" or "aa".
		boolean arrow = !list.selectable && accessory == null && (line.get("a") != null || line.get("aa") != null);
		if (arrow || accessory != null) {
			// Size keys are "saisw" and "saish" in selection mode, and "aisw" and "aish"
			// otherwise, with a default of 20 scaled.
			String sizePrefix = list.selectable ? "sai" : "ai";
			holder.imgViewAccessory = new ImageView(context);
			holder.imgViewAccessory.setTag(R.id.imageProcessed, "0");
			if (arrow)
				holder.imgViewAccessory.setImageResource(R.drawable.arrow);
			LinearLayout.LayoutParams accessoryParams = new LinearLayout.LayoutParams(GenericViewController.getVarValueIntegerRatio(line, configs, sizePrefix + "sw", 20), GenericViewController.getVarValueIntegerRatio(line, configs, sizePrefix + "sh", 20));
			accessoryParams.leftMargin = GenericViewController.getIntegerRatio(5);
			accessoryParams.rightMargin = GenericViewController.getIntegerRatio(5);
			right.addView(holder.imgViewAccessory, accessoryParams);
		}

		// The logo uses prefix + "cm", default "afl", and prefix + "cr". Its overlay "oi" (or
		// "foi" on a favourites screen) applies only outside selection mode.
		loadLocal(line, logo, holder.imgViewLogo, prefix, "afl", list.selectable ? null : list.stringForKeyWithFavoriteAlternative(line, configs, "oi", null));
		if (line.get("dvi") != null)
			loadLocal(line, line.get("dvi").toString(), holder.imgViewDetailLogo, "i", list.imageContentMode, null);
		if (accessory != null)
			loadLocal(line, accessory, holder.imgViewAccessory, "i", list.imageContentMode, null);
		// The background: "ci", "sci" for a kept or selected cell; odd rows take "aci" when set
		// ("saci" when selected)
		int listPosition = GenericViewController.getVarValueInteger(line, line, "listPosition", -1);
		boolean selectedRow = list.selectedCells.contains(listPosition);
		// Even rows, and every row when "aci" is unset, take "ci" (or "sci"); with "aci" set,
		// listPosition 3 takes "aci".
		if (listPosition % 2 == 0 || value(line, "aci") == null)
			loadBackground(line, holder, ((list.selectable || list.keepSelected) && selectedRow && value(line, "sci") != null) ? "sci" : "ci");
		else
			loadBackground(line, holder, (list.selectable && selectedRow && value(line, "saci") != null) ? "saci" : "aci");

		row.setTag(holder);
		row.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (list.selectable) {
					// selectedCells holds positions in elementsSections
					if (list.selectedCells.contains(position)) {
						// The cast selects remove(Object), which removes the value position rather
						// than the entry at index position.
						list.selectedCells.remove((Integer) position);
					} else {
						// Clearing first keeps at most one cell selected.
						if (list.uniquelySelectable)
							list.selectedCells.clear();
						list.selectedCells.add(position);
					}
					// Rebuilds the rows, so the images and accessories chosen for the selected
					// state appear.
					list.reloadData();
				} else {
					ArrayList<String> args = new ArrayList<String>();
					// select_ receives the element's listPosition, its index in elements, not the
					// adapter position that section headers shift.
					args.add(line.get("listPosition").toString());
					list.select_(args);
				}
			}
		});
		return row;
	}

	private String value(HashMap<String, Object> line, String key) {
		return GenericViewController.getVarValueString(line, configs, key, null);
	}

	/**
	 * Shows the image at url in view, at the view's size, when it is local or cached; drawn by
	 * key + "cm" (content mode) and key + "cr" (corner radius), with the overlay image on top.
	 */
	private void loadLocal(HashMap<String, Object> line, String url, ImageView view, String key, String contentMode, String overlay) {
		// Without a URL, the view is left as elementRow set it up.
		if (url == null)
			return;
		ImageManager.ImageRequest imgreq = new ImageManager.ImageRequest();
		imgreq.aviOfView = listViewController.avi;
		imgreq.url = url;
		imgreq.overlayurl = overlay;
		// Width and height come from the layout params set when the view was built, already
		// scaled: 50 at a ratio of 1.5 is 75 px.
		imgreq.width = view.getLayoutParams().width;
		imgreq.height = view.getLayoutParams().height;
		imgreq.contentMode = GenericViewController.getVarValueString(line, configs, key + "cm", contentMode);
		imgreq.radius = GenericViewController.getVarValueInteger(line, configs, key + "cr", 0);
		// Only local or cached images are used here; remote ones are left to loadImagesOnline.
		imgreq.loadOnlyLocal = true;
		imgreq.imageView = view;
		ImageManager.getInstance().getImage(imgreq, imageAsync);
	}

	/**
	 * The row's background image under key, drawn in nine slices when its key + "lcw" and
	 * key + "tcw" caps are set, else by its key + "cm" content mode.
	 */
	private void loadBackground(HashMap<String, Object> line, ViewHolder holder, String key) {
		String url = value(line, key);
		if (url == null)
			return;
		ImageManager.ImageRequest imgreq = new ImageManager.ImageRequest();
		imgreq.aviOfView = listViewController.avi;
		imgreq.url = url;
		imgreq.loadOnlyLocal = true;
		imgreq.backgroundLayout = holder.mainLayout;
		imgreq.imageView = holder.mainBackgroundImage;
		// The background view is made visible as soon as a URL exists, before the image arrives.
		imgreq.imageView.setVisibility(View.VISIBLE);
		// Both caps must be nonzero for a nine-slice image; with only one set, the content mode is
		// used, default "stf".
		if (GenericViewController.getVarValueInteger(line, configs, key + "lcw", 0) != 0 && GenericViewController.getVarValueInteger(line, configs, key + "tcw", 0) != 0) {
			imgreq.leftCap = GenericViewController.getVarValueInteger(line, configs, key + "lcw", 0);
			imgreq.topCap = GenericViewController.getVarValueInteger(line, configs, key + "tcw", 0);
		} else {
			imgreq.contentMode = GenericViewController.getVarValueString(line, configs, key + "cm", "stf");
		}
		ImageManager.getInstance().getImage(imgreq, imageAsync);
	}

	/**
	 * The text under key, styled by key + "f" (font), "s" (size), "c" (colour), "l" (lines) and
	 * "a" (alignment).
	 */
	private TextViewCustomFont text(Context context, HashMap<String, Object> line, String key, int size, String color, int lines) {
		TextViewCustomFont text = new TextViewCustomFont(context);
		// The text comes from the row alone, localized; the style keys fall back to configs, so
		// key "n" reads "nf", "ns", "nc", "nl" and "na".
		text.setCustomText(GenericViewController.getVarValueLocalizedString(line, null, key, ""));
		text.setTypeface(GenericViewController.getVarValueString(line, configs, key + "f", "default"));
		text.setTextSize(TypedValue.COMPLEX_UNIT_SP, GenericViewController.getVarValueInteger(line, configs, key + "s", size));
		text.setTextColor(UtilitiesClass.getColorFromString(GenericViewController.getVarValueString(line, configs, key + "c", color)));
		// Text longer than the line limit (1 for the name and 2 for the description by default) is
		// cut with an ellipsis at the end.
		text.setMaxLines(GenericViewController.getVarValueInteger(line, configs, key + "l", lines));
		text.setEllipsize(TextUtils.TruncateAt.END);
		text.setGravity(UtilitiesClass.getTextAlignment(GenericViewController.getVarValueString(line, configs, key + "a", "l")));
		return text;
	}

	/**
	 * A grouped row's cell: white, whose top corners are round when it is the "first" of its
	 * section, its bottom corners when "last", all four when "single". The form's rows use it too.
	 */
	static GradientDrawable groupedCell(String groupedType) {
		// The radius is 10 scaled; any type other than "first", "last" or "single", such as
		// "middle", gives square corners.
		float radius = GenericViewController.getIntegerRatio(10);
		float top = (groupedType.equals("first") || groupedType.equals("single")) ? radius : 0;
		float bottom = (groupedType.equals("last") || groupedType.equals("single")) ? radius : 0;
		GradientDrawable cell = new GradientDrawable();
		cell.setColor(Color.WHITE);
		cell.setStroke(1, Color.LTGRAY);
		// The array holds x and y radii for top-left, top-right, bottom-right and bottom-left, so
		// "first" at a ratio of 1 gives {10,10,10,10,0,0,0,0}.
		cell.setCornerRadii(new float[] {top, top, top, top, bottom, bottom, bottom, bottom});
		return cell;
	}

	/**
	 * Stored as the element row's tag; imgViewDetailLogo and imgViewAccessory stay null for rows
	 * without them.
	 */
	public static class ViewHolder {
		public ImageView imgViewLogo;
		public ImageView imgViewDetailLogo;
		public ImageView imgViewAccessory;
		public RelativeLayout mainLayout;
		public ImageView mainBackgroundImage;
	}
}
