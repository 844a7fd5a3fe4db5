/*
 * Builds and fills a configurable list screen on a pull-to-refresh list widget, driven by short
 * string keys in the configs map and in each row map. initializeChild creates the widget and its
 * listeners; configureChild then merges sections and rows into one elementsSections list, sizes
 * each row, and adds an optional letter index and a header. It then creates or refreshes the
 * ListViewCustomAdapter. Remote row images are requested by loadImagesOnline, which walks only the
 * cells currently on screen and runs after layout, when scrolling goes idle, on reload and when
 * selection mode changes. selectedCells holds positions in elementsSections and is read by the
 * image loader and the action methods.
 */
package com.minevel.GenericViews;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.RectShape;
import android.util.DisplayMetrics;
import android.util.SparseIntArray;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TableLayout;

import com.minevel.Dolphin.R;
import com.minevel.Main.GlobalSettings;
import com.minevel.Main.MainActivity;
import com.minevel.Utilities.ActionManager;
import com.minevel.Utilities.DebugClass;
import com.minevel.Utilities.ImageManager;
import com.minevel.Utilities.ImageUtilities;
import com.minevel.Utilities.UtilitiesClass;
import com.minevel.Views.PullToRefreshListView;
import com.minevel.ViewsCustomFont.TextViewCustomFont;
import com.handmark.pulltorefresh.library.PullToRefreshBase;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

/**
 * configs, elements, sections, firstRun, widgetParent, ah, height and the image settings used
 * below are not declared here, so they come from GenericViewController.
 */
public class ListViewController  extends GenericViewController {

	/**
	 * The outer pull-to-refresh wrapper; package-visible and returned from initializeChild as the
	 * view to place on screen.
	 */
	PullToRefreshListView listView = null;
	/**
	 * The inner ListView taken from listView; headers, dividers, selection and scrolling are set
	 * on this one.
	 */
	private ListView refreshableListView = null;
	private ListViewCustomAdapter listViewCustomAdapter = null;
	private RelativeLayout headerContainer = null;
	private LinearLayout sectionindex = null;
	/**
	 * Flattened list that the adapter shows: each section map followed by its rows, or simply the
	 * same list as elements when there are no sections.
	 */
	private ArrayList<HashMap<String, Object>> elementsSections = null;
	/**
	 * Keys and values are both the index of a section map inside elementsSections, so a lookup
	 * only needs to test whether a position is a key.
	 */
	private SparseIntArray sectionPositions = null;
	/**
	 * Maps each index letter ("ssc" text) to the section's index in sections; the touch handler
	 * uses it to find the section to jump to.
	 */
	private HashMap<String, Integer> indexSections = null;
	
	/**
	 * True while the list is in multi-select mode; it switches which image keys loadImagesOnline
	 * reads ("si", "sai", "saci" instead of "i", "ai", "aci").
	 */
	boolean selectable = false;
	boolean uniquelySelectable = false;
	boolean keepSelected = false;
	boolean listGrouped = false;

	/**
	 * Positions in elementsSections of the selected rows, compared by value as Integer objects.
	 */
	ArrayList<Integer> selectedCells;

	public ListViewController(MainActivity activity, Intent intent) {
		super(activity, intent);
	}

	public ListViewController(Context context) {
		super(context);
	}

	/**
	 * Must run before configureChild, since configureChild uses listView and refreshableListView
	 * without null checks.
	 */
	public View initializeChild() {
		selectedCells = new ArrayList<Integer>();
		// "ks" = "yes" makes select_ remember the tapped row in selectedCells.
		this.keepSelected = (getVarValueString(configs, configs,"ks","no").equals("yes"));
		// "ls" = "g" switches to the grouped style, which adds row padding, first/middle/last tags
		// and hides dividers.
		this.listGrouped = (getVarValueString(configs, configs,"ls","p").equals("g"));
		// "dr" = "yes" enables pulling down from the top to refresh, which calls qrefresh with a
		// null argument.
		if (getVarValueString(this.configs, this.configs,"dr","no").equals("yes")) {

			listView = new PullToRefreshListView(parentActivity,PullToRefreshBase.Mode.PULL_FROM_START,PullToRefreshBase.AnimationStyle.FLIP, widgetParent);
			// Set a listener to be invoked when the list should be refreshed.
			listView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
				@Override
				public void onRefresh(PullToRefreshBase<ListView> refreshView) {
					qrefresh(null);
				}
			});
		} else {
			listView = new PullToRefreshListView(parentActivity,PullToRefreshBase.Mode.DISABLED, widgetParent);
		}
		
		refreshableListView = listView.getRefreshableView();

		if (getVarValueString(this.configs, this.configs, "hvs","no").equals("yes"))
		{
			refreshableListView.setVerticalScrollBarEnabled(false);
		}

		// The idle-scroll image load is added only for standalone lists or when ah is false; with
		// ah true the measured height path in configureChild is used instead.
		if (widgetParent==null || ah == false) {
			listView.setOnIdleScrollListener(new PullToRefreshBase.OnIdleScrollListener() {
				@Override
				public void onIdle() {    
					loadImagesOnline();
				}
			});
		}


		// "lsd" defaults to the value of "dvs", so either key alone can disable touch on the list.
		if (getVarValueString(this.configs, this.configs,"lsd",getVarValueString(this.configs, this.configs,"dvs","no")).equals("yes"))
		{
			this.refreshableListView.setEnabled(false);
		}
		
		this.refreshableListView.setFocusable(true);
		this.refreshableListView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
		refreshableListView.setSmoothScrollbarEnabled(true);
		refreshableListView.setScrollingCacheEnabled(false);
		return listView;
	}
	/**
	 * Can run more than once: later calls reuse the adapter and only rebuild data, while divider,
	 * refresh-bar and header setup run only while firstRun is set.
	 */
	public void configureChild() {
		// Null lists are replaced by empty ones so the size checks below never fail.
		if (this.elements==null) this.elements = new ArrayList<HashMap<String, Object>>();
		if (this.sections==null) this.sections = new ArrayList<HashMap<String, Object>>();

		int i;
		
		//get the idSection and assign to the correct sectionPosition
		
		for (i=0;i<elements.size();i++)
		{
			HashMap<String, Object> hline = elements.get(i);

			// Derives "centerLayout", extra horizontal space reserved in the row. Example with
			// ratioForImages 1, "ai" set and "aisw" giving 20: 20 + 10 = 30, a badge adds 16 for
			// 46, and grouped style adds 20 for 66.
			int value = 0;
			
			// An accessory image and the "aa"/"a" keys reserve its width plus 10; a row with
			// neither reserves only 10. The cast truncates the whole sum.
			if (!getVarValueString(hline, this.configs,"ai", "" ).equals("")) // Accesory Image
				value += (int) (getVarValueIntegerRatio(hline, this.configs,"aisw", 20) + 10.0F * GlobalSettings.ratioForImages);
			else if (hline.get("aa") ==null  && hline.get("a") ==null  ) // Accesory Arrow
				value += (int) (10.0F * GlobalSettings.ratioForImages);
			else
				value += (int) (getVarValueIntegerRatio(hline, this.configs,"aisw", 20) + 10.0F * GlobalSettings.ratioForImages);

			if (hline.get("bdg") !=null ) 
				value += (int) (16.0F * GlobalSettings.ratioForImages); // Has Badge

			// Any of the detail keys "dvi", "dvn" or "dvd" adds the extra "dvsp" spacing, 0 if
			// unset.
			if (hline.get("dvi")!=null ||  hline.get("dvn")!=null || hline.get("dvd") !=null)
				value = value + getVarValueInteger(hline, this.configs,"dvsp",0); 

			if (listGrouped) value +=20;
			
			hline.put("centerLayout", value);
			
			// "sid" on a row is the index of its section in sections; counting rows per section
			// here builds the "elementsCount" that the merge below relies on, so rows must already
			// be in section order.
			if (hline.get("sid") != null && sections.size()>0) 
			{
				HashMap<String, Object> section = sections.get(getInteger(hline,"sid"));
				section.put("elementsCount",getVarValueInteger(section, section, "elementsCount", 0)+1);
			}
		}
		
		// A single section with no rows still gets an explicit count of 0.
		if (elements.size()==0 && sections.size()==1)
		{
			HashMap<String, Object> section = sections.get(0);
			section.put("elementsCount",0);
		}
		
		// Merge example: section A with 2 rows and B with 1 gives [A, e0, e1, B, e2], with
		// sectionPositions keys 0 and 3. In grouped style e0 is "first", e1 "last" and e2
		// "single".
		if (this.elements.size()>0 && this.sections.size()>0)
		{
			int currentPositionInElements = 0;
			
			this.elementsSections = new ArrayList<HashMap<String, Object>>();
			this.sectionPositions = new SparseIntArray();
			
			for (i=0; i<this.sections.size();i++)
			{
				HashMap<String, Object> section = this.sections.get(i);
				
				int elementsCount = getVarValueInteger(section, section,"elementsCount",0);
				
				// The key is recorded before the section is added, so it equals the section's own
				// index in elementsSections.
				this.sectionPositions.put(this.elementsSections.size(), this.elementsSections.size());
				this.elementsSections.add(section);
		        
				if (elementsCount==1)
				{
					HashMap<String, Object> element = this.elements.get(currentPositionInElements);
					if (this.listGrouped) element.put("groupedType","single");
					this.elementsSections.add(element);
				} else {
					// A count of 0 adds no rows; a count of 3 or more marks the inner rows
					// "middle".
					for (int j=currentPositionInElements; j<(currentPositionInElements+elementsCount); j++)
					{
						HashMap<String, Object> element = this.elements.get(j);
						if (this.listGrouped) 
						{
							if (j==currentPositionInElements) 
								element.put("groupedType","first");
							else
								if (j==(currentPositionInElements+elementsCount-1)) 
									element.put("groupedType","last");
								else
									element.put("groupedType","middle");
						}
						this.elementsSections.add(element);
					}
				}
				
				// Advances past this section's rows, so the next section starts reading elements
				// where this one stopped.
				currentPositionInElements = currentPositionInElements+elementsCount;
			}
			
		} else {
			// Without sections both fields point at the same list, so later writes to
			// elementsSections also change elements.
			this.elementsSections = this.elements;
		}

		
		// Create Section Index
		if (getVarValueString(this.configs, this.configs, "sid","no").equals("yes"))
		{
			// A previous index panel is removed from the list's parent before a new one is built,
			// so repeated calls keep one panel.
			if (this.listView.getSectionIndex() != null)
			{
				((LinearLayout) ((RelativeLayout) this.listView.getParent()).findViewById(R.id.sectionIndex)).removeAllViews();
				((RelativeLayout) this.listView.getParent()).removeView(((LinearLayout) ((RelativeLayout) this.listView.getParent()).findViewById(R.id.sectionIndex)));
				this.listView.setSectionIndex(null);
			}
			
			LayoutInflater inflater = (LayoutInflater)parentActivity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			this.sectionindex = (LinearLayout) inflater.inflate(R.layout.sectionindex, null);
			// The panel fills the height on the right edge, below the title bar.
			RelativeLayout.LayoutParams par = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT);
			par.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		    par.addRule(RelativeLayout.BELOW, R.id.myTitleBarLayout);
		    this.sectionindex.setLayoutParams(par);
		    this.sectionindex.setPadding(10, 0, 10, 0);
		    
		    this.indexSections = new HashMap<String, Integer>();
		   
		    int indexSectionsWidth = 0;
		    
		    // Reused for every letter; it receives the pixel bounds of each letter's text.
		    Rect bounds = new Rect();
		    
			for (i=0;i<this.sections.size();i++)
			{
				
				HashMap<String, Object> section = this.sections.get(i);

				// Only sections with an "ssc" value get a letter, so the panel may have fewer
				// children than there are sections.
				if (section.get("ssc")!=null)
				{
					TextViewCustomFont index = new TextViewCustomFont(parentActivity);
					this.indexSections.put(section.get("ssc").toString(), i);
					index.setCustomText(section.get("ssc").toString());
					index.setGravity(Gravity.CENTER);
					index.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20); 
					index.setTextColor(Color.GRAY);
					LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, 1.0f);
					index.setLayoutParams(params);
					index.getPaint().getTextBounds(index.getText().toString(), 0, index.getText().length(), bounds);
					// Keeps the widest letter width, so every row can be shifted by the same
					// amount.
					if (indexSectionsWidth < bounds.width()) indexSectionsWidth = bounds.width();
					this.sectionindex.addView(index);
				}
			}
			
			// Only maps with "centerLayout", that is rows and not section maps, are widened by the
			// panel width plus 20, and the same amount is saved as "sectionIndexPadding".
			for(int j=0; j<this.elementsSections.size();j++)
			{
				if (elementsSections.get(j).get("centerLayout")!=null)
				{
					elementsSections.get(j).put("centerLayout", getInteger(elementsSections.get(j),"centerLayout") + indexSectionsWidth + 20);
					elementsSections.get(j).put("sectionIndexPadding", indexSectionsWidth + 20);
				}
			}
			
		}
		
		if (this.firstRun)
		{

			// Plain lists get a one-pixel divider in the "csc" color, or in the contrast of the
			// background "bc" (white by default); grouped lists get none.
			if (listGrouped == false)
			{
				ShapeDrawable sd = new ShapeDrawable(new RectShape());
				if (configs.get("csc")!=null) {
					sd.getPaint().setColor(UtilitiesClass.getColorFromString(configs.get("csc").toString()));
				}else
				{
					sd.getPaint().setColor(UtilitiesClass
							.ContrastColor(UtilitiesClass.getColorFromString(getVarValueString(configs, configs,"bc","ffffff"))));
				}
				if (configs.get("csc")!=null ) {
					String separatorColor = configs.get("csc").toString();
					// An 8-character "csc" value ending in "00" removes the divider instead of
					// drawing it.
					if (separatorColor.length()==8 && separatorColor.substring(6,8).equalsIgnoreCase("00"))
					{
						refreshableListView.setDivider(null);
						refreshableListView.setDividerHeight(0);
					} else {
						refreshableListView.setDivider(sd);
						refreshableListView.setDividerHeight(1);
					}
				}else
				{
					refreshableListView.setDivider(sd);
					refreshableListView.setDividerHeight(1);
				}
				
			} else
			{
				refreshableListView.setDivider(null);
				refreshableListView.setDividerHeight(0);
			}

			// Set Images on Refresh Bar

			if (!getVarValueString(this.configs, this.configs,"dr","no").equals("no"))
			{

				if (this.configs.get("dri")!=null) {
					listView.setLoadingImage(ImageUtilities.getBitmap(new ImageManager.ImageRequest(this.configs.get("dri").toString())));
				}

				// The icon color "dric" is used only when no custom "dri" image is set; otherwise
				// the icon color falls back to the contrast of "bc".
				if (this.configs.get("dric")!=null && this.configs.get("dri") ==null) {
					listView.setColor("image",UtilitiesClass.getColorFromString(this.configs.get("dric").toString()));
				}else
				{
					listView.setColor("image",UtilitiesClass.ContrastColor(UtilitiesClass.getColorFromString(getVarValueString(this.configs, this.configs,"bc","ffffff"))));
				}

				if (this.configs.get("drnc")!=null) {
					listView.setColor("name",UtilitiesClass.getColorFromString(this.configs.get("drnc").toString()));
				}else
				{
					listView.setColor("name",UtilitiesClass.ContrastColor(UtilitiesClass.getColorFromString(getVarValueString(this.configs, this.configs,"bc","ffffff"))));
				}

				if (this.configs.get("drdc")!=null) {
					listView.setColor("description",UtilitiesClass.getColorFromString(this.configs.get("drdc").toString()));
				}else
				{
					listView.setColor("description",UtilitiesClass.ContrastColor(UtilitiesClass.getColorFromString(getVarValueString(this.configs, this.configs,"bc","ffffff"))));
				}

			}

			//Set Header
			
			if (this.configs.get("thi") != null ) {

				if (this.headerContainer!=null)
				{
					this.refreshableListView.removeHeaderView(this.headerContainer);
				}
				
					this.headerContainer = new RelativeLayout(this.parentActivity);
					this.headerContainer.setLayoutParams(new AbsListView.LayoutParams(
							LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
					if (this.configs.get("thh")!=null)
					{
						// "thh" goes through getVarValueIntegerRatio here, while the text and
						// spacer headers below scale it only on phones.
						headerContainer.getLayoutParams().height = getVarValueIntegerRatio(this.configs, this.configs,"thh",0);
					}
					
					if (this.configs.get("thbc")!=null)
					{
						headerContainer.setBackgroundColor(UtilitiesClass.getColorFromString(
								getVarValueString(this.configs, this.configs,"thbc","000000")));
					}

					ImageView headImage = new ImageView(this.parentActivity);
					RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(
							LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
					lp.addRule(RelativeLayout.CENTER_IN_PARENT);
					headImage.setLayoutParams(lp);

					ImageManager.ImageRequest imgreq = new ImageManager.ImageRequest();
					imgreq.url = this.configs.get("thi").toString();
					imgreq.contentMode = getVarValueString(this.configs, this.configs,"thicm","aft");
					// The image loader is given both the container and the image view; the fetch
					// runs through imageAsync.
					imgreq.backgroundLayout = this.headerContainer;
					imgreq.imageView = headImage;

					ImageManager.getInstance().getImage(imgreq,this.imageAsync);

					this.headerContainer.addView(headImage);
					this.refreshableListView.addHeaderView(this.headerContainer);
					// The field is cleared right after the header is added, so the
					// removeHeaderView checks above only act if a header is still stored in it.
					headerContainer = null;
				
			}
			else if (this.configs.get("tht") != null ) {

				if (this.headerContainer!=null)
					this.refreshableListView.removeHeaderView(this.headerContainer);

				this.headerContainer = new RelativeLayout(this.parentActivity);
				this.headerContainer.setLayoutParams(new AbsListView.LayoutParams(
						LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
				if (this.configs.get("thh")!=null)
				{
					if (GlobalSettings.deviceIsTablet == false )
						this.headerContainer.getLayoutParams().height = getIntegerRatio(getInteger(this.configs,"thh"));
					else
						this.headerContainer.getLayoutParams().height = getInteger(this.configs,"thh");
				}
				
				this.headerContainer.setBackgroundColor(UtilitiesClass.getColorFromString(
						getVarValueString(this.configs, this.configs,"thbc","transparent")));

				TextViewCustomFont header = new TextViewCustomFont(this.parentActivity);
				header.setMaxLines(getVarValueInteger(this.configs, this.configs,"thnl",1));
				header.setCustomText(this.configs.get("tht").toString());
				header.setTypeface(getVarValueString(this.configs, this.configs,"thf","default"));
				header.setTextSize(TypedValue.COMPLEX_UNIT_SP,getVarValueInteger(this.configs, this.configs,"ths",12));
				header.setTextColor(UtilitiesClass.getColorFromString(getVarValueString(this.configs, this.configs,"thc","999999")));

				RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
				header.setGravity(UtilitiesClass.getTextAlignment(getVarValueString(this.configs, this.configs,"tha","c")));
				String thva = getVarValueString(this.configs, this.configs,"thva","t");
				// "thva": "t" is top, "b" is bottom, any other value centers vertically.
				headerContainer.setGravity(thva.equals("t")?Gravity.TOP:(thva.equals("b")?Gravity.BOTTOM:Gravity.CENTER_VERTICAL));

				header.setLayoutParams(lp);
				this.headerContainer.addView(header);
				// Passing false makes the text header not selectable as a list item.
				this.refreshableListView.addHeaderView(this.headerContainer, null, false);
				headerContainer = null;

			} else if (this.configs.get("thh")!=null)
			{
				if (this.headerContainer!=null)
					this.refreshableListView.removeHeaderView(this.headerContainer);

				this.headerContainer = new RelativeLayout(this.parentActivity);
				this.headerContainer.setLayoutParams(new AbsListView.LayoutParams(
						LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
				if (this.configs.get("thh")!=null)
				{
					if (GlobalSettings.deviceIsTablet == false )
						this.headerContainer.getLayoutParams().height = (int) (getInteger(this.configs,"thh") * GlobalSettings.ratioForImages);
					else
						this.headerContainer.getLayoutParams().height = getInteger(this.configs,"thh");

				}

				this.refreshableListView.addHeaderView(this.headerContainer, null, false);
				headerContainer = null;
			} else if (this.listGrouped) {
				if (this.headerContainer!=null)
					this.refreshableListView.removeHeaderView(this.headerContainer);

				this.headerContainer = new RelativeLayout(this.parentActivity);
				this.headerContainer.setLayoutParams(new AbsListView.LayoutParams(
						LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
				// A fixed 10-pixel top gap, unscaled, for grouped lists with no other header.
				this.headerContainer.getLayoutParams().height = 10;

				this.refreshableListView.addHeaderView(this.headerContainer, null, false);
				headerContainer = null;
			}
		}
		// The first call creates the adapter; later calls hand it the new lists and end any
		// running pull-to-refresh.
		if (this.listViewCustomAdapter==null)
		{
			this.listViewCustomAdapter = new ListViewCustomAdapter(this, this.elementsSections, this.sectionPositions, this.configs, this.imageAsync);
			// The cache color hint matches the background "bc" so list edges match the background
			// while scrolling.
			refreshableListView.setCacheColorHint(UtilitiesClass.getColorFromString(getVarValueString(this.configs,this.configs,"bc","ffffff")));
			listView.setAdapter(this.listViewCustomAdapter);
		}else
		{
			this.listViewCustomAdapter.updateAdapter(this.elementsSections, this.sectionPositions, this.configs);
			this.listViewCustomAdapter.notifyDataSetChanged();
			// Locale.US keeps the digits and format of the "Last updated" label the same whatever
			// the device language.
			SimpleDateFormat dateFormat = new SimpleDateFormat("dd-MM-yyyy HH:mm:ss", Locale.US);
			String refresh = "Last updated: " + dateFormat.format(new Date());
			listView.onRefreshComplete(refresh);
		}
		
		if (getVarValueString(this.configs, this.configs, "sid","no").equals("yes"))
		{
			// Posted so it runs after the list is attached; until then getParent has no
			// RelativeLayout to add the panel to.
			this.listView.post(new Runnable() {
			    @Override
			    public void run() {
					((RelativeLayout) ListViewController.this.listView.getParent()).addView(ListViewController.this.sectionindex);

					View.OnTouchListener listener = new View.OnTouchListener() {
						@Override
						public boolean onTouch(View v, MotionEvent event) 
						{
							// Each letter is treated as an equal slice of the panel height.
							// Example: a 520-pixel panel with 26 letters gives 20-pixel slices; y
							// = 65 gives 3.25, rounded down to 3, the fourth letter.
							BigDecimal bd = new BigDecimal(event.getY() / (ListViewController.this.sectionindex.getHeight()/ListViewController.this.sectionindex.getChildCount()));
							int position = bd.setScale(0, BigDecimal.ROUND_DOWN).intValue();
							// Keep the index inside the letters when the finger moves past either end
							position = Math.max(0, Math.min(position, ListViewController.this.sectionindex.getChildCount() - 1));
							String selectedIndex = ((TextViewCustomFont)ListViewController.this.sectionindex.getChildAt(position)).getText().toString();
							// The index letter leads back to the section map, and the loop finds
							// that same map object by reference, not by equal content.
							HashMap<String, Object> sectionWanted = ListViewController.this.sections.get(ListViewController.this.indexSections.get(selectedIndex));
							for(int i=0; i<ListViewController.this.elementsSections.size(); i++)
							{
								if(ListViewController.this.elementsSections.get(i)==sectionWanted)
								{
									// Header views come before adapter rows in the ListView, so
									// their count is added before jumping.
									i=i+ListViewController.this.refreshableListView.getHeaderViewsCount();
									ListViewController.this.refreshableListView.setSelection(i); 
									break;
								}
							}

							// Letters turn white while pressed and gray again on release; moves
							// keep the current color.
							if(event.getAction() == MotionEvent.ACTION_DOWN)
							{
								for(int j=0; j<ListViewController.this.sectionindex.getChildCount();j++)
								{
									((TextViewCustomFont)ListViewController.this.sectionindex.getChildAt(j)).setTextColor(Color.WHITE);		
								}
							}
							else if(event.getAction() == MotionEvent.ACTION_UP)
							{
								for(int j=0; j<ListViewController.this.sectionindex.getChildCount();j++)
								{
									((TextViewCustomFont)ListViewController.this.sectionindex.getChildAt(j)).setTextColor(Color.GRAY);		
								}
							}
							// Returning true keeps the panel receiving the move and up events of
							// this touch.
							return true;
						}
					};

					ListViewController.this.sectionindex.setOnTouchListener(listener);
					ListViewController.this.listView.setSectionIndex(ListViewController.this.sectionindex);
			    }
			});
		}

		// If the view is part of a parent layout and not an independent activity, meaning the parent is either on a UserControllerView or a WidgetParentView,
		// then get the measured height and pass it to parent using the device scale.
		if (widgetParent != null )
		{
			// With ah set, the list is measured at full screen width and up to screen height, and
			// the height is converted with androidYToiPhone and scaleVertically so the parent
			// widget can resize to fit.
			if (ah) {
				listView.post(new Runnable() {
					@Override
					public void run() {
						// Checked again inside the posted code because widgetParent can change
						// between posting and running.
						if (widgetParent != null ) {

							DisplayMetrics displayMetrics = new DisplayMetrics();
							parentActivity.getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
							int widthMeasureSpec = View.MeasureSpec.makeMeasureSpec(displayMetrics.widthPixels, View.MeasureSpec.EXACTLY);
							int heightMeasureSpec = View.MeasureSpec.makeMeasureSpec(displayMetrics.heightPixels, View.MeasureSpec.AT_MOST);
							refreshableListView.measure(widthMeasureSpec, heightMeasureSpec);

							height = UtilitiesClass.androidYToiPhone(refreshableListView.getMeasuredHeight(), scaleVertically);

							if (widgetParent != null ) {
								widgetParent.widgetSizeChanged(ListViewController.this);
							}
						}
					}
				});
			} else {
				// Wait until the list shows its rows, then load the row images once
				final Timer timer = new Timer();

				TimerTask task = new TimerTask()
				{

					@Override
					public void run() {


						if (listView != null)
						{

							final Timer timer2 = new Timer();

							TimerTask task2 = new TimerTask()
							{

								@Override
								public void run() {
									// Waits until at least the first two rows (or the only row)
									// are laid out: with 5 rows the last visible position must be
									// 1 or more, with 1 row it must be 0 or more.
									if (listView.getRefreshableView().getFirstVisiblePosition()>-1 && listView.getRefreshableView().getLastVisiblePosition()>=Math.min(listView.getRefreshableView().getCount(), 2)-1)
									{
										// TimerTask runs on a background thread, so the image load
										// is posted to the UI thread, and timer2 is stopped only
										// after that load has run.
										listView.post(new Runnable() { 
											@Override 
											public void run() {
												loadImagesOnline();
												timer2.cancel();
												timer2.purge();
											} 
										});
									}	
								}

							};
							// Polls every second starting at once until the condition above holds.
							timer2.schedule(task2,0,1000);

							timer.cancel();
							timer.purge(); 
						}

					}
				};
				timer.schedule(task,1000,1000);
			}

		} else  {

			// Standalone lists only need one load after the first layout pass.
			listView.post(new Runnable() {
				@Override
				public void run() {
					loadImagesOnline();
				}
			});
		}
		
	}

	/**
	 * Returns the height last computed in the ah measuring path of configureChild; otherwise
	 * whatever the inherited height field holds.
	 */
	public int contentHeight() {
		return this.height;
	}

	/**
	 * If the adapter or the list has not been created yet, the exception is caught and nothing
	 * happens.
	 */
	public void reloadData() {
		try
		{
			this.listViewCustomAdapter.notifyDataSetChanged();
			this.listView.post(new Runnable() {
				@Override
				public void run() {
					loadImagesOnline();
				}
			});
		}
		catch (Exception ex){}
	}

	/**
	 * Toggles multi-select mode and clears the selection, so every redrawn row and image reflects
	 * the new mode; args is not read.
	 */
	public void tsel(ArrayList<String> args)
	{
		selectable = !selectable;
		selectedCells.clear();
		this.listViewCustomAdapter.notifyDataSetChanged();
		this.listView.post(new Runnable() {
			@Override
			public void run() {
				loadImagesOnline();
			}
		});
	}

	/**
	 * Sets the mode from the first argument: "1" turns selection on, any other value turns it off.
	 * An empty list throws.
	 */
	public void tsel_(ArrayList<String> args) {
		if(args.get(0).equals("1")) {
			selectable = true;
		} else {
			selectable = false;
		}
		selectedCells.clear();
		this.listViewCustomAdapter.notifyDataSetChanged();
		this.listView.post(new Runnable() {
			@Override
			public void run() {
				loadImagesOnline();
			}
		});
	}

	/**
	 * Sets uniquelySelectable, then toggles selection mode like tsel; it never clears
	 * uniquelySelectable.
	 */
	public void tselu(ArrayList<String> args)
	{
		uniquelySelectable = true;
		tsel(null);
	}

	/**
	 * Runs the "s"-prefixed action of each selected row, in the order rows were added to
	 * selectedCells, with this controller as context.
	 */
	public void execsel(ArrayList<String> args)
	{
		ActionManager manager = new ActionManager();
		for(int i=0; i<selectedCells.size();i++)
			manager.performAction(manager.alternativeActionFromDictionaryWithPrefix(this.elementsSections.get(selectedCells.get(i)), "s"), this);
	}

	/**
	 * Runs the "s" action for every row in elements, selected or not, then toggles selection mode
	 * and clears the selection.
	 */
	public void execasel(ArrayList<String> args)
	{
		ActionManager manager = new ActionManager();
		for(int i=0; i<this.elements.size();i++)
			manager.performAction(manager.alternativeActionFromDictionaryWithPrefix(this.elements.get(i), "s"), this);
		tsel(null);
	}

	/**
	 * Also ends a pull-to-refresh in progress, since no new data will arrive to end it.
	 */
	public void networkUnavailable()
	{
		super.networkUnavailable();
		if (this.listView != null )
			this.listView.onRefreshComplete();
	}
	/**
	 * The first argument is the row index in elements; a non-number throws NumberFormatException.
	 */
	public void select_(ArrayList<String> args)
	{

		int element = Integer.parseInt(args.get(0));

		// Out-of-range indexes are ignored without calling the superclass.
		if ((this.elements !=null) && (element>=0) && (element<this.elements.size())) 
			super.select_(args);

		if (this.keepSelected && (this.elements !=null) && (element>=0) && (element<this.elements.size()))
		{
			this.selectedCells.clear();
			// Stores the row's "listPosition" instead of the index in elements, since
			// selectedCells holds positions in elementsSections.
			this.selectedCells.add(getInteger(this.elements.get(element),"listPosition"));
			this.listViewCustomAdapter.notifyDataSetChanged();
		}
	}
	
	/**
	 * A view counts as processed only when its imageProcessed tag is the string "1"; a missing tag
	 * means it still needs loading.
	 */
	public boolean checkImageProcessed(ImageView imageView)
	{
		if (imageView.getTag(R.id.imageProcessed)!=null)
			return ((String)imageView.getTag(R.id.imageProcessed)).equals("1");
		else
			return false;
	}

	/**
	 * Same test as checkImageProcessed but for a layout, used for rows whose background was set as
	 * a patch on the layout.
	 */
	public boolean checkLayoutPatchProcessed(ViewGroup layout)
	{
		if (layout.getTag(R.id.imageProcessed)!=null)
			return ((String)layout.getTag(R.id.imageProcessed)).equals("1");
		else
			return false;
	}
	/**
	 * Requests images only for cells now on screen, reading each cell's row map from its
	 * R.id.listItem tag, which is its index in elementsSections.
	 */
	public void loadImagesOnline() {
		DebugClass.Log("listviewidlerefresh: " + refreshableListView.getChildCount());

		for(int i=0;i<refreshableListView.getChildCount(); i++)
		{
			View cell = refreshableListView.getChildAt(i);

			ListViewCustomAdapter.ViewHolder holder = (ListViewCustomAdapter.ViewHolder) cell.getTag();

			// Cells without that tag are skipped, as are cells with no ViewHolder.
			if (this.elementsSections != null && cell.getTag(R.id.listItem)!=null)
			{
				HashMap<String, Object> line = this.elementsSections.get((Integer) cell.getTag(R.id.listItem));

				if (line != null && holder != null)
				{
					// Main image: normal mode uses "i" with keys "icm", "icr", "isw", "ish";
					// selection mode uses "si" with the "s"-prefixed keys, and "asi" instead of
					// "si" for a selected cell when set.
					if ((selectable == false && getVarValueString(line, this.configs, "i", null)!=null) || ((selectable == true) && (getVarValueString(line, this.configs, "si", null) != null))) {

						String imgurl;
						String icm, icr, isw, ish;

						if (selectable == false && getVarValueString(line, this.configs, "i", null)!=null) {
							imgurl = getVarValueString(line, this.configs, "i", null);
							icm = "icm"; icr = "icr"; isw = "isw"; ish = "ish";
						} else {

							if (selectedCells.contains(cell.getTag(R.id.listItem)) && getVarValueString(line, this.configs, "asi", null) != null) {
								imgurl = getVarValueString(line, this.configs, "asi", null);
							} else {
								imgurl = getVarValueString(line, this.configs, "si", null);
							}

							icm = "sicm"; icr = "sicr"; isw = "sisw"; ish = "sish";
						}

						// Skipped when the view already has a processed image, so repeated scrolls
						// do not refetch it.
						if (!checkImageProcessed(holder.imgViewLogo))
						{
							
							ImageManager.ImageRequest imgreq = new ImageManager.ImageRequest();
							imgreq.aviOfView = avi;
							// Size defaults to 50 before ratio scaling; "oi" adds an overlay image
							// URL, found by stringForKeyWithFavoriteAlternative.
							imgreq.height = (getVarValueIntegerRatio(line, this.configs, ish, 50));
							imgreq.width = (getVarValueIntegerRatio(line, this.configs, isw, 50));
							imgreq.url = imgurl;
							imgreq.overlayurl = stringForKeyWithFavoriteAlternative(line, this.configs, "oi", null);
							DebugClass.Log("IMAGE URL : "+imgreq.url);
							imgreq.loadOnlyRemote = true;
							imgreq.activity = imageShowActivity;
							imgreq.fadein = imageFadeIn;
							imgreq.contentMode = getVarValueString(line, this.configs,icm,"afl");
							imgreq.radius = getVarValueInteger(line, this.configs,icr,0);
							imgreq.imageView = holder.imgViewLogo;
							ImageManager.getInstance().getImage(imgreq,this.imageAsync);
						}
					}

					// Detail image "dvi", default size 20, uses the shared "icm" and "icr" keys,
					// falling back to imageContentMode.
					if (line.get("dvi") != null) 
					{
						String imgurl = line.get("dvi").toString();
						if (!checkImageProcessed(holder.imgViewDetailLogo))
						{
							ImageManager.ImageRequest imgreq = new ImageManager.ImageRequest();
							imgreq.aviOfView = avi;
							imgreq.height =  getVarValueIntegerRatio(line, this.configs, "dvish", 20);
							imgreq.width = getVarValueIntegerRatio(line, this.configs, "dvisw", 20);
							imgreq.url = imgurl;
							imgreq.loadOnlyRemote = true;
							imgreq.activity = imageShowActivity;
							imgreq.fadein = imageFadeIn;
							imgreq.contentMode = getVarValueString(line, this.configs,"icm",this.imageContentMode);
							imgreq.radius = getVarValueInteger(line, this.configs,"icr",0);
							imgreq.imageView = holder.imgViewDetailLogo;
							ImageManager.getInstance().getImage(imgreq,this.imageAsync);
						}
					}

					String imgurl;
					String isw, ish;

					// Accessory image: in selection mode "sai" for a selected cell, otherwise
					// "asai" if set, else none; normal mode uses "ai".
					if (selectable) {
						if (selectedCells.contains(cell.getTag(R.id.listItem)) && getVarValueString(line, this.configs, "sai", null)!=null) {
							imgurl = getVarValueString(line, this.configs, "sai", null);
						} else if (getVarValueString(line, this.configs, "asai", null) != null) {
							imgurl = getVarValueString(line, this.configs, "asai", null);
						} else {
							imgurl = null;
						}

						isw = "saisw"; ish = "saish";

					} else {
						imgurl = getVarValueString(line, this.configs, "ai", null);
						isw = "aisw"; ish = "aish";
					}

					// Rows without an accessory view are skipped even when a URL is set.
					if(imgurl != null && holder.imgViewAccessory != null) {

						if (!checkImageProcessed(holder.imgViewAccessory))
						{
							ImageManager.ImageRequest imgreq = new ImageManager.ImageRequest();
							imgreq.aviOfView = avi;
							imgreq.height = (getVarValueIntegerRatio(line, this.configs,ish,20));
							imgreq.width = (getVarValueIntegerRatio(line, this.configs,isw,20));
							imgreq.url = imgurl;
							imgreq.loadOnlyRemote = true;
							imgreq.activity = imageShowActivity;
							imgreq.fadein = imageFadeIn;
							imgreq.contentMode = getVarValueString(line, this.configs,"icm",this.imageContentMode);
							imgreq.radius = getVarValueInteger(line, this.configs,"icr",0);
							imgreq.imageView = holder.imgViewAccessory;
							ImageManager.getInstance().getImage(imgreq,this.imageAsync);
						}
					}

					// Java binds && tighter than ||, so this branch runs either when the layout
					// exists, has no TableLayout first child, is not a section map and has an even
					// "listPosition", or whenever "aci" is unset.
					if (holder.mainLayout!=null && !(holder.mainLayout.getChildAt(0) instanceof TableLayout) && line.get("elementsCount")==null &&
							(getVarValueInteger(line, line, "listPosition", -1) % 2) == 0 || getVarValueString(line, this.configs,"aci","empty").equals("empty"))
					{

						// A selected row with "sci" gets that background; otherwise a row with
						// "ci" gets the normal background. Both need selection mode or "ks" for
						// the selected case.
						if ((selectable || this.keepSelected) && selectedCells.contains(getVarValueInteger(line, line, "listPosition", -1)) && getVarValueString(line, this.configs,"sci",null)!=null) 
						{
							if (!checkImageProcessed(holder.mainBackgroundImage) && !checkLayoutPatchProcessed(holder.mainLayout) )
							{
								// A TableLayout first child is removed before the image is placed
								// as background.
								if (holder.mainLayout.getChildAt(0) instanceof TableLayout)
								{
									holder.mainLayout.removeViewAt(0);
								}

								ImageManager.ImageRequest imgreq = new ImageManager.ImageRequest();
								imgreq.aviOfView = avi;
								imgreq.url = getVarValueString(line, this.configs,"sci","empty");
								imgreq.loadOnlyRemote = true;
								imgreq.activity = false;
								imgreq.fadein = false;
								imgreq.backgroundLayout = holder.mainLayout;
								imgreq.imageView = holder.mainBackgroundImage;
								imgreq.imageView.setVisibility(View.VISIBLE);

								// Both cap widths must be non-zero to use the left and top caps;
								// if either is 0 the content mode ("stf" by default) is used
								// instead.
								if (getVarValueInteger(line, this.configs,"scilcw",0) != 0 && getVarValueInteger(line, this.configs,"scitcw",0) != 0)
								{
									imgreq.leftCap = getVarValueInteger(line, this.configs,"scilcw",0);
									imgreq.topCap = getVarValueInteger(line, this.configs,"scitcw",0);
								} else
								{
									imgreq.contentMode = getVarValueString(line, this.configs,"scicm","stf");
								}
								ImageManager.getInstance().getImage(imgreq,this.imageAsync);
							}
						}else if(getVarValueString(line, this.configs,"ci",null)!=null && !checkImageProcessed(holder.mainBackgroundImage) && !checkLayoutPatchProcessed(holder.mainLayout)) {
							if (holder.mainLayout.getChildAt(0) instanceof TableLayout)
							{
								holder.mainLayout.removeViewAt(0);
							}

							ImageManager.ImageRequest imgreq = new ImageManager.ImageRequest();
							imgreq.aviOfView = avi;
							imgreq.url = getVarValueString(line, this.configs,"ci","empty");
							imgreq.loadOnlyRemote = true;
							imgreq.activity = false;
							imgreq.fadein = false;
							imgreq.backgroundLayout = holder.mainLayout;
							imgreq.imageView = holder.mainBackgroundImage;
							imgreq.imageView.setVisibility(View.VISIBLE);

							if (getVarValueInteger(line, this.configs,"cilcw",0) != 0 && getVarValueInteger(line, this.configs,"citcw",0) != 0)
							{
								imgreq.leftCap = getVarValueInteger(line, this.configs,"cilcw",0);
								imgreq.topCap = getVarValueInteger(line, this.configs,"citcw",0);
							} else
							{
								imgreq.contentMode = getVarValueString(line, this.configs,"cicm","stf");
							}
							ImageManager.getInstance().getImage(imgreq,this.imageAsync);
						}
					} else if (holder.mainLayout!=null && !(holder.mainLayout.getChildAt(0) instanceof TableLayout))
					{
						if (selectable && selectedCells.contains(getVarValueInteger(line, line, "listPosition", -1)) && getVarValueString(line, this.configs,"saci",null)!=null)
						{
							if (!checkImageProcessed(holder.mainBackgroundImage) && !checkLayoutPatchProcessed(holder.mainLayout) )
							{
								if (holder.mainLayout.getChildAt(0) instanceof TableLayout)
								{
									holder.mainLayout.removeViewAt(0);
								}

								ImageManager.ImageRequest imgreq = new ImageManager.ImageRequest();
								imgreq.aviOfView = avi;
								imgreq.url = getVarValueString(line, this.configs,"saci","empty");
								imgreq.loadOnlyRemote = true;
								imgreq.activity = false;
								imgreq.fadein = false;
								imgreq.backgroundLayout = holder.mainLayout;
								imgreq.imageView = holder.mainBackgroundImage;
								imgreq.imageView.setVisibility(View.VISIBLE);

								// Same cap rule as above, with the "saci" keys.
								if (getVarValueInteger(line, this.configs,"sacilcw",0) != 0 && getVarValueInteger(line, this.configs,"sacitcw",0) != 0)
								{
									imgreq.leftCap = getVarValueInteger(line, this.configs,"sacilcw",0);
									imgreq.topCap = getVarValueInteger(line, this.configs,"sacitcw",0);
								} else
								{
									imgreq.contentMode = getVarValueString(line, this.configs,"sacicm","stf");
								}

								ImageManager.getInstance().getImage(imgreq,this.imageAsync);
							}
						} else
						{

							// Needs "aci" set and neither the image view nor the layout already
							// processed.
							if (getVarValueString(line, this.configs,"aci",null) != null && !checkImageProcessed(holder.mainBackgroundImage) && !checkLayoutPatchProcessed(holder.mainLayout) )
							{
								if (holder.mainLayout.getChildAt(0) instanceof TableLayout)
								{
									holder.mainLayout.removeViewAt(0);
								}

								ImageManager.ImageRequest imgreq = new ImageManager.ImageRequest();
								imgreq.aviOfView = avi;
								imgreq.url = getVarValueString(line, this.configs,"aci","empty");
								imgreq.loadOnlyRemote = true;
								imgreq.activity = false;
								imgreq.fadein = false;
								imgreq.backgroundLayout = holder.mainLayout;
								imgreq.imageView = holder.mainBackgroundImage;
								imgreq.imageView.setVisibility(View.VISIBLE);
								
								// Same cap rule, using the "aci" cap keys and content mode.
								if (getVarValueInteger(line, this.configs,"acilcw",0)!=0 && getVarValueInteger(line, this.configs,"acitcw",0)!=0)
								{
									imgreq.leftCap = getVarValueInteger(line, this.configs,"acilcw",0);
									imgreq.topCap = getVarValueInteger(line, this.configs,"acitcw",0);
								} else
								{
									imgreq.contentMode = getVarValueString(line, this.configs,"acicm","stf");
								}
								ImageManager.getInstance().getImage(imgreq,this.imageAsync);
							}
						}
					}
				}
			}
		}
	}
}
