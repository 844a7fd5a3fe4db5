package com.minevel.GenericViews;

import android.content.Context;
import android.graphics.Color;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.minevel.Dolphin.R;
import com.minevel.Main.GlobalSettings;
import com.minevel.Utilities.ActionManager;
import com.minevel.Utilities.UtilitiesClass;
import com.minevel.ViewsCustomFont.TextViewCustomFont;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Rows of the form screen. A "g" row is a spacer "sh" high; a row with an action "a" shows its label
 * "n" and runs the action when tapped; any other row shows its label and an input holding the value
 * kept under the form's gid and the row's "key", saved as it is typed.
 */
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
		return (elementsSections == null) ? 0 : elementsSections.size();
	}

	public Object getItem(int position) {
		return elementsSections.get(position);
	}

	public long getItemId(int position) {
		return position;
	}

	public View getView(int position, View convertView, final ViewGroup parent) {
		final HashMap<String, Object> element = elementsSections.get(position);
		Context context = parent.getContext();
		// A recycled view is taken only when it is of the same kind (spacer or field row).
		boolean reusable = (convertView != null) && ((convertView.findViewById(R.id.mainRelativeLayout) == null) == GenericViewController.getVarValueString(element, element, "type", "empty").equals("g"));

		if (GenericViewController.getVarValueString(element, element, "type", "empty").equals("g")) {
			View spacer = reusable ? convertView : new View(context);
			// Scaled like the header height "thh": by ratioForImages on phones, as given on tablets.
			int sh = GenericViewController.getVarValueInteger(element, element, "sh", 20);
			spacer.setLayoutParams(new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, GlobalSettings.deviceIsTablet ? sh : (int) (sh * GlobalSettings.ratioForImages)));
			spacer.setTag(R.id.listItem, element);
			return spacer;
		}

		LinearLayout row = reusable ? (LinearLayout) convertView : newRow(context);
		row.setTag(R.id.listItem, element);

		// Grouped look: the corners at the ends of a section are rounded.
		row.findViewById(R.id.mainRelativeLayout).setBackground(ListViewCustomAdapter.groupedCell(GenericViewController.getVarValueString(element, element, "groupedType", "single")));

		((TextViewCustomFont) row.findViewById(R.id.text)).setCustomText(GenericViewController.getVarValueLocalizedString(element, element, "n", ""));
		EditText input = (EditText) row.getTag();
		// Unbound while the stored value is shown, so showing it saves nothing.
		input.setTag(R.id.listItem, null);
		input.setText(UtilitiesClass.getDataFromGID(formViewController.gid, GenericViewController.getVarValueString(element, element, "key", ""), ""));
		input.setTag(R.id.listItem, element);

		boolean hasAction = element.get("a") != null;
		input.setVisibility(hasAction ? View.GONE : View.VISIBLE);
		row.setOnClickListener(!hasAction ? null : new View.OnClickListener() {
			public void onClick(View v) {
				// The action is read from the row's own element: select_ would index the form's
				// elements, which the leading spacer shifts by one. A disabled list runs nothing.
				if (parent.isEnabled()) {
					ActionManager manager = new ActionManager();
					manager.performAction(manager.actionFromDictionary(element), formViewController);
				}
			}
		});
		row.setClickable(hasAction);
		return row;
	}

	/**
	 * A row: mainRelativeLayout (the background shape, mainBackgroundImage for a "ci" image, the
	 * label and the input) inset from the sides; the input is the row's tag.
	 */
	private LinearLayout newRow(Context context) {
		LinearLayout row = new LinearLayout(context);
		int inset = (int) (10 * GlobalSettings.ratioForImages);
		row.setPadding(inset, 0, inset, 0);

		RelativeLayout main = new RelativeLayout(context);
		main.setId(R.id.mainRelativeLayout);
		row.addView(main, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

		ImageView backgroundImage = new ImageView(context);
		backgroundImage.setId(R.id.mainBackgroundImage);
		backgroundImage.setVisibility(View.GONE);
		main.addView(backgroundImage, new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

		TextViewCustomFont label = new TextViewCustomFont(context);
		label.setId(R.id.text);
		label.setTextColor(Color.BLACK);
		label.setPadding(inset, 0, inset, 0);
		RelativeLayout.LayoutParams labelParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		labelParams.addRule(RelativeLayout.CENTER_VERTICAL);
		main.addView(label, labelParams);

		final EditText input = new EditText(context);
		input.setSingleLine(true);
		input.setTextColor(Color.BLACK);
		input.addTextChangedListener(new TextWatcher() {
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}

			@SuppressWarnings("unchecked")
			public void afterTextChanged(Editable s) {
				HashMap<String, Object> element = (HashMap<String, Object>) input.getTag(R.id.listItem);
				if (element != null)
					UtilitiesClass.putDataToGID(formViewController.gid, GenericViewController.getVarValueString(element, element, "key", ""), s.toString());
			}
		});
		RelativeLayout.LayoutParams inputParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		inputParams.addRule(RelativeLayout.RIGHT_OF, R.id.text);
		main.addView(input, inputParams);
		row.setTag(input);
		return row;
	}
}
