/*
 * Builds a form screen as a list of field rows grouped into sections, with spacer elements of type
 * "g" marking where sections break. configureChild wraps the element list in spacers and seeds
 * default values into storage keyed by gid. It also tags each field with a groupedType of single,
 * first, middle or last, builds an optional header and hands the resulting elementsSections to
 * FormViewCustomAdapter. When the form sits inside a widget parent, it measures itself after
 * layout and reports its height. Navigation actions run only after shouldStartNavigation finds
 * every required field filled, and scroll idling triggers background image loading for the rows on
 * screen.
 */
package com.minevel.GenericViews;

import android.content.Context;
import android.content.Intent;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TableLayout;

import com.minevel.Dolphin.R;
import com.minevel.Main.GlobalSettings;
import com.minevel.Main.MainActivity;
import com.minevel.Utilities.DebugClass;
import com.minevel.Utilities.ImageManager;
import com.minevel.Utilities.UtilitiesClass;
import com.minevel.Views.ListViewWidget;
import com.minevel.ViewsCustomFont.TextViewCustomFont;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;

public class FormViewController extends GenericViewController {
    
    private ListViewWidget formView = null;
    private FormViewCustomAdapter formViewCustomAdapter = null;
    private RelativeLayout headerContainer = null;
    /**
     * Read at the start of configureChild; shouldStartNavigation and resetValues use it, so
     * configureChild must have run before them.
     */
    String gid;
    /**
     * Rebuilt from scratch on every configureChild call and passed to the adapter.
     */
    private ArrayList<HashMap<String, Object>> elementsSections = null;
    /**
     * Section state while elements are scanned: -1 means no section is open, 0 means the next
     * field starts a section, and 1 means a section is open.
     */
    private int groupedType = -1;
    
    
    public FormViewController(Context context) {
        super(context);
    }
    
    public FormViewController(MainActivity activity, Intent data)  {
        super(activity,data);
     
    }
    
    @Override
    public View initializeChild() {
        formView = new ListViewWidget(parentActivity, widgetParent);
        // "lsd" falls back to "dvs", which defaults to "no"; only the value yes disables the list.
        if (GenericViewController.getVarValueString(configs, configs, "lsd", GenericViewController.getVarValueString(configs, configs, "dvs", "no")).equals("yes")) {
            formView.setEnabled(false);
        }
        formView.setFocusable(true);
        formView.setChoiceMode(AbsListView.CHOICE_MODE_SINGLE);
        // Row background images are requested only when scrolling comes to rest, not while the
        // list is moving.
        formView.setOnIdleScrollListener(new ListViewWidget.OnIdleScrollListener() {
            
            @Override
            public void onIdle() {
                loadImagesOnline();                
            }        
        });
        return formView;
    }
    
    @Override
    public void configureChild() {
        
        gid = GenericViewController.getVarValueString(configs, configs, "gid", "");
        
        if (elements == null) {
            elements = new ArrayList<HashMap<String, Object>>();
        }

        // Lists of two or more elements get a spacer added at each end that is not already a
        // spacer; [A, B] becomes [g, A, B, g]. Because the list is changed in place, a later call
        // finds spacers at both ends and adds none.
        if (elements.size() > 0 && elements.size() != 1) {
            
            HashMap<String, Object> startElement = elements.get(0);
            HashMap<String, Object> endElement = elements.get(elements.size()-1);
            String startType = GenericViewController.getVarValueString(startElement, startElement, "type", "empty"); 
            if (!startType.equals("g")) {
                HashMap<String, Object> spacer = new HashMap<String, Object>();
                spacer.put("type", "g");
                spacer.put("sh", "20");
                elements.add(0, spacer);
            }
            String endType = GenericViewController.getVarValueString(endElement, endElement, "type", "empty"); 
            if (!endType.equals("g")) {
                HashMap<String, Object> spacer = new HashMap<String, Object>();
                spacer.put("type", "g");
                spacer.put("sh", "20");
                elements.add(spacer);
            }
        }

        // A single element is not wrapped and is marked as its own section; the loop from index 1
        // does not run for it.
        if (elements.size() == 1) {
            elements.get(0).put("groupedType", "single");
        }
        elementsSections = new ArrayList<HashMap<String, Object>>();
        // The first element is added as is; after wrapping it is the leading spacer, and a lone
        // element still takes its defaults "dv" and "dv2".
        if (elements.size() > 0) {
            HashMap<String, Object> firstElement = elements.get(0);
            String key = GenericViewController.getVarValueString(firstElement, firstElement, "key", "");
            String key2 = GenericViewController.getVarValueString(firstElement, firstElement, "key2", "");
            resetValues(firstElement, key, key2);
            // A default is written only when the stored value is empty, so a value entered earlier
            // survives; resetValues runs first, so a field reset there receives its default again.
            if (firstElement.get("dv") != null && UtilitiesClass.getDataFromGID(gid, key, "").equals("")) {
                UtilitiesClass.putDataToGID(gid, key, firstElement.get("dv").toString());
            }
            if (!key2.equals("") && firstElement.get("dv2") != null && UtilitiesClass.getDataFromGID(gid, key2, "").equals("")) {
                UtilitiesClass.putDataToGID(gid, key2, firstElement.get("dv2").toString());
            }
            elementsSections.add(firstElement);
        }
        // Index 0 was handled above, so every index checked here has a predecessor.
        for (int i = 1; i < elements.size(); i++) {
            HashMap<String, Object> element = elements.get(i);
            
            // A closed section moves to 0 here, so the next field that follows starts a new
            // section.
            if (groupedType == -1) {
                
                groupedType = 0;
            }
            String key = GenericViewController.getVarValueString(element, element, "key", "");
            String key2 = GenericViewController.getVarValueString(element, element, "key2", "");
            resetValues(element, key, key2);
            
            if (element.get("dv") != null) {
                if (UtilitiesClass.getDataFromGID(gid, key, "").equals("")) {
                    UtilitiesClass.putDataToGID(gid, key, element.get("dv").toString());
                }
            }
            if (!key2.equals("")) {
                if (element.get("dv2") != null) {
                    if (UtilitiesClass.getDataFromGID(gid, key2, "").equals("")) {
                        UtilitiesClass.putDataToGID(gid, key2, element.get("dv2").toString());
                    }
                }
            }
                        
            // Each field is classed by its neighbours. For [g, A, B, C, g], A is followed by a
            // field and the state is 0, so it is first; B is middle; C is followed by a spacer
            // with a field before it, so it is last. For [g, A, g], A is single.
            String tag = GenericViewController.getVarValueString(element, element, "type", "empty"); 
            if (!tag.equals("g")) {
                
                if (i+1 < elements.size()) {
                    HashMap<String, Object> tempNext = elements.get(i+1);
                    String tagNext = GenericViewController.getVarValueString(tempNext, tempNext, "type", "empty"); 
                    if (tagNext.equals("g")) {
                        //end of current section
                        if (i-1 >= 0) {
                            HashMap<String, Object> tempBack = elements.get(i-1);
                            String tagBack = GenericViewController.getVarValueString(tempBack, tempBack, "type", "empty"); 
                            // A spacer on both sides means the field forms a section alone.
                            if (tagBack.equals("g")) {
                                //only element in section
                                element.put("groupedType", "single");
                                elementsSections.add(element);
                                groupedType = -1;
                            } else {                            
                                //last element in section
                                element.put("groupedType", "last");
                                elementsSections.add(element);
                                groupedType = -1;
                            }
                        }
                    } else {
                        // The state moves from 0 to 1 once the first field of a section has been
                        // tagged, so every later field before a spacer is tagged middle.
                        if (groupedType == 0) {                                
                            //first element
                            element.put("groupedType", "first");
                            elementsSections.add(element);
                            groupedType = 1;
                        } else if (groupedType == 1) {
                            //middle element in section
                            element.put("groupedType", "middle");
                            elementsSections.add(element);
                        }
                    }
                } else {
                    String tagNext2 = GenericViewController.getVarValueString(element, element, "type", "empty"); 
                    if (tagNext2.equals("g")) {
                        element.put("groupedType", "single");
                        elementsSections.add(element);
                        groupedType = -1;
                    }
                }
                
            } else {
                // Spacers go into the sections list unchanged, so the adapter receives them as
                // rows.
                elementsSections.add(element);
            }  
                                    
        }
                    
        for (int i = 0; i < elementsSections.size(); i++){
            DebugClass.Log("debugg elemen: "+elementsSections.get(i).entrySet());
        }
        formView.setDivider(null);
        formView.setDividerHeight(0);
        // Setting the padding to -10 pixels at the top and bottom pulls the content past both
        // edges of the list.
        formView.setPadding(0, -10, 0, -10);   
        
        // Header precedence is an image under "thi", then text under "tht", then an empty block
        // sized by "thh" alone. Each branch first removes the previous header, so repeated
        // configureChild calls do not stack headers.
        if (configs.get("thi") != null) {
            if (headerContainer != null) {
                formView.removeHeaderView(headerContainer);
            }
            headerContainer = new RelativeLayout(parentActivity);
            headerContainer.setLayoutParams(new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            if (configs.get("thh") != null) {
                if (!GlobalSettings.deviceIsTablet) {            
                    // On phones the height scales with ratioForImages and on tablets it is used as
                    // given; with "thh" at 50 and a ratio of 2, a phone header is 100 pixels tall.
                    headerContainer.getLayoutParams().height = (int)(GenericViewController.getInteger(configs, "thh") * GlobalSettings.ratioForImages);
                } else {
                    headerContainer.getLayoutParams().height = GenericViewController.getInteger(configs, "thh");
                }
            }
            if (configs.get("thbc") != null) {
                headerContainer.setBackgroundColor(UtilitiesClass.getColorFromString(GenericViewController.getVarValueString(configs, configs, "thbc", "000000")));
            }
            
            ImageView headImage = new ImageView(parentActivity);
            RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
            lp.addRule(RelativeLayout.CENTER_IN_PARENT);
            headImage.setLayoutParams(lp);
            
            ImageManager.ImageRequest imgreq = new ImageManager.ImageRequest();
            imgreq.url = configs.get("thi").toString();
            // The content mode comes from "thicm" and defaults to "aft". The request names both
            // the header container and the image view as targets.
            imgreq.contentMode = GenericViewController.getVarValueString(configs, configs, "thicm", "aft");
            imgreq.backgroundLayout = headerContainer;
            imgreq.imageView = headImage;
            ImageManager.getInstance().getImage(imgreq,imageAsync);
            
            headerContainer.addView(headImage);
            formView.addHeaderView(headerContainer);
            
        } else if (configs.get("tht") != null) {
            if (headerContainer != null) {
                formView.removeHeaderView(headerContainer);
            }
            headerContainer = new RelativeLayout(parentActivity);
            headerContainer.setLayoutParams(new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            if (configs.get("thh") != null) {
                if (!GlobalSettings.deviceIsTablet) {            
                    headerContainer.getLayoutParams().height = (int)(GenericViewController.getInteger(configs, "thh") * GlobalSettings.ratioForImages);
                } else {
                    headerContainer.getLayoutParams().height = GenericViewController.getInteger(configs, "thh");
                }
            }
            // Unlike the image branch, this branch always sets a background colour, which defaults
            // to "transparent".
            headerContainer.setBackgroundColor(UtilitiesClass.getColorFromString(GenericViewController.getVarValueString(configs, configs, "thbc", "transparent")));
            
            TextViewCustomFont header = new TextViewCustomFont(parentActivity);
            header.setMaxLines(GenericViewController.getVarValueInteger(configs, configs, "thnl", 1));
            header.setCustomText(configs.get("tht").toString());
            if (configs.get("thc") != null) {
                header.setTextColor(UtilitiesClass.getColorFromString(GenericViewController.getVarValueString(configs, configs, "thc", "000000")));
            }
            RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
            // "tha" defaults to "c" and is turned into a RelativeLayout rule by getAlignmentList.
            lp.addRule(UtilitiesClass.getAlignmentList(GenericViewController.getVarValueString(configs, configs, "tha", "c")));        
            // "thva" t aligns the text to the top and b to the bottom, and any other value centres
            // it vertically; when the key is absent the gravity is left as it was.
            if (configs.get("thva") != null){
                if (configs.get("thva").toString().equals("t")){
                    headerContainer.setGravity(Gravity.TOP);
                } else if (configs.get("thva").toString().equals("b")){
                    headerContainer.setGravity(Gravity.BOTTOM);
                } else {
                    headerContainer.setGravity(Gravity.CENTER_VERTICAL);
                }
            }        
            header.setLayoutParams(lp);
            headerContainer.addView(header);
            formView.addHeaderView(headerContainer);  
            
        } else if (configs.get("thh") != null) {
            
            if (headerContainer != null) {
                formView.removeHeaderView(headerContainer);
            }
            headerContainer = new RelativeLayout(parentActivity);
            headerContainer.setLayoutParams(new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            if (configs.get("thh") != null) {
                if (!GlobalSettings.deviceIsTablet) {            
                    headerContainer.getLayoutParams().height = (int)(GenericViewController.getInteger(configs, "thh") * GlobalSettings.ratioForImages);
                } else {
                    headerContainer.getLayoutParams().height = GenericViewController.getInteger(configs, "thh");
                }
            }
            formView.addHeaderView(headerContainer);
        }
        
        // The adapter is created on the first call, and the cache colour hint from "bc" is set
        // only then. Later calls push the new sections and configs into the same adapter and
        // refresh it.
        if (formViewCustomAdapter == null) {
            formViewCustomAdapter = new FormViewCustomAdapter(this, elementsSections, configs);          
            formView.setCacheColorHint(UtilitiesClass.getColorFromString(GenericViewController.getVarValueString(configs, configs, "bc", "ffffff")));
            formView.setAdapter(formViewCustomAdapter);
        } else {
            formViewCustomAdapter.updateAdapter(elementsSections, configs);
            formViewCustomAdapter.notifyDataSetChanged();
        }
        
        DebugClass.Log("elementsSections: "+elementsSections);
        
        // Measuring is posted so it runs after the current layout pass. The width is exactly the
        // screen width and the height is at most the screen height. The measured height is
        // converted with scaleVertically and stored in height, which contentHeight returns, and
        // the parent is then told that the size changed. widgetParent is checked again inside
        // because it is read when the runnable runs.
        if (widgetParent != null){                                
            formView.post(new Runnable() {
                public void run() {
                    if (widgetParent != null) {
                        DisplayMetrics displayMetrics = new DisplayMetrics();
                        parentActivity.getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
                        int widthMeasureSpec = View.MeasureSpec.makeMeasureSpec(displayMetrics.widthPixels, View.MeasureSpec.EXACTLY);
                        int heightMeasureSpec = View.MeasureSpec.makeMeasureSpec(displayMetrics.heightPixels, View.MeasureSpec.AT_MOST);                        
                        formView.measure(widthMeasureSpec, heightMeasureSpec);                        
                        height = UtilitiesClass.androidYToiPhone(formView.getMeasuredHeight(), scaleVertically);                    
                        if (widgetParent != null) {                        
                            widgetParent.widgetSizeChanged(FormViewController.this);
                        }
                        
                    }
                }            
            });
        }
    }
    
    
    @Override
    public int contentHeight() {
        // Returns the height stored by the last posted measurement; before that has run, it is
        // whatever the inherited field holds.
        return height;
    }
    
    @Override
    public void pv_(ArrayList<String> arrayElements) {
        // Each of these wrappers runs the inherited action only when every required field has a
        // value; otherwise the alert from shouldStartNavigation is shown and nothing else happens.
        if (shouldStartNavigation())
            p_(arrayElements);
    }
    
    public void plv_(ArrayList<String> arrayElements) {
        if (shouldStartNavigation())
            pl_(arrayElements);
    }
    
    public void rv_(ArrayList<String> arrayElements) {
        if (shouldStartNavigation())
            r_(arrayElements);
    }
    
    public void rlv_(ArrayList<String> arrayElements) {
        if (shouldStartNavigation())
            rl_(arrayElements);
    }
    
    public void rav_(ArrayList<String> arrayElements) {
        if (shouldStartNavigation())
            ra_(arrayElements);
    }
    
    public void ralv_(ArrayList<String> arrayElements) {
        if (shouldStartNavigation())
            ral_(arrayElements);
    }
    
    public void mv_(ArrayList<String> arrayElements) {
        if (shouldStartNavigation())
            m_(arrayElements);
    }
    
    public void mlv_(ArrayList<String> arrayElements) {
        if (shouldStartNavigation())
            ml_(arrayElements);
    }
    
    
    /**
     * When true, the next onResume refreshes the adapter once and clears the flag.
     */
    boolean shouldInvalidate = false;
    
    
    @Override
    public void onResume() {
        super.onResume();
        if (shouldInvalidate) {
            shouldInvalidate = false;
            if (formViewCustomAdapter != null) {
                formViewCustomAdapter.notifyDataSetChanged();
            }
        }
    }
    
    
    
    public boolean checkImageProcessed(View rowView, int viewId) {
        // True only when the view's imageProcessed tag is the string "1"; a missing tag gives
        // false. The id must exist in rowView, and the tag must be a String.
        if (((ImageView)rowView.findViewById(viewId)).getTag(R.id.imageProcessed) != null)
            return ((String)((ImageView)rowView.findViewById(viewId)).getTag(R.id.imageProcessed)).equals("1");
        else
            return false;
    }
    
    public boolean checkLayoutPatchProcessed(View rowView, int viewId) {
        // Same test as checkImageProcessed, applied to a layout instead of an image view.
        if (((ViewGroup)rowView.findViewById(viewId)).getTag(R.id.imageProcessed) != null)
            return ((String)((ViewGroup)rowView.findViewById(viewId)).getTag(R.id.imageProcessed)).equals("1");
        else
            return false;
    }
    
    @Override
    public boolean shouldStartNavigation() {        
        // Elements are checked in list order, and the first required element whose stored value
        // under its "key" is empty raises one alert with its "reqt" text and stops the scan. An
        // empty list passes.
        for (int i = 0; i < elements.size(); i++) {
            HashMap<String, Object> element = elements.get(i);
            if (GenericViewController.getVarValueString(element, element, "req", "no").equals("yes")) {
                if (UtilitiesClass.getDataFromGID(gid, GenericViewController.getVarValueString(element, element, "key", ""), "").equals("")) {
                    ArrayList<String> listRequiredAlert = new ArrayList<String>();
                    listRequiredAlert.add(GenericViewController.getVarValueString(element, element, "reqt", "Please enter all required data!"));
                    alert_(listRequiredAlert);
                    return false;
                }
            }
        }
        return true;
    }
    
    public void resetValues(HashMap<String, Object> element, String key, String key2) {
        // Clearing happens only when "res" is yes and "saved" is no or absent. Both keys are
        // emptied, a map element (type "m") also loses its geoencoded entry, and the stored file
        // is deleted. For gid g1 and key photo, that file is form-g1/photo, and an image element
        // (type "i") also loses form-g1/photo-original.
        if (GenericViewController.getVarValueString(element, element, "res", "no").equals("yes") && GenericViewController.getVarValueString(element, element, "saved", "no").equals("no")) {
            UtilitiesClass.putDataToGID(gid, key, "");
            UtilitiesClass.putDataToGID(gid, key2, "");
            if (GenericViewController.getVarValueString(element, element, "type", "empty").equals("m")) {
                UtilitiesClass.putDataToGID(gid, key+"_geoencoded", "");
            }
            File existingFile = new File(GlobalSettings.intFilesDir+"form-"+gid+"/"+key);
            existingFile.delete();
            if (GenericViewController.getVarValueString(element, element, "type", "empty").equals("i")) {
                existingFile = new File(GlobalSettings.intFilesDir+"form-"+gid+"/"+key+"-original");
                existingFile.delete();
            }
        }
    }
    

    public void loadImagesOnline() {
        DebugClass.Log("formviewidlerefresh: "+formView.getChildCount());
        // getChildCount covers only the rows currently attached to the list, so rows off screen
        // are not touched.
        for (int i = 0; i < formView.getChildCount(); i++) {
            View rowView = formView.getChildAt(i);
            HashMap<String, Object> cellItemContents = (HashMap<String, Object>)rowView.getTag(R.id.listItem);
            if (cellItemContents != null && rowView != null) {
                // Rows without a main layout, or whose main layout starts with a TableLayout, are
                // skipped, as are rows whose contents carry "elementsCount".
                if (rowView.findViewById(R.id.mainRelativeLayout) != null && !(((ViewGroup)rowView.findViewById(R.id.mainRelativeLayout)).getChildAt(0) instanceof TableLayout)) {
                    if (cellItemContents.get("elementsCount") == null) {                   
                        if (!GenericViewController.getVarValueString(cellItemContents,configs,"ci","empty").equals("empty")) {
                            String imgurl =  GenericViewController.getVarValueString(cellItemContents,configs,"ci","empty");
                            
                            // A request is made only when neither the image nor its layout is
                            // marked as processed, so a row is not requested twice.
                            if (!checkImageProcessed(rowView, R.id.mainBackgroundImage) && !checkLayoutPatchProcessed(rowView, R.id.mainRelativeLayout)) {
                                ImageManager.ImageRequest imgreq = new ImageManager.ImageRequest();
                                imgreq.aviOfView = avi;
                                imgreq.url = imgurl;
                                // Only the remote copy is loaded, and the image is shown without a
                                // fade in.
                                imgreq.loadOnlyRemote = true;
                                imgreq.activity = false;
                                imgreq.fadein = false;
                                imgreq.backgroundLayout = (ViewGroup) rowView.findViewById(R.id.mainRelativeLayout);
                                imgreq.imageView = (ImageView) rowView.findViewById(R.id.mainBackgroundImage);
                                imgreq.imageView.setVisibility(View.VISIBLE);
                                
                                // When both cap widths are nonzero, they are passed as left and
                                // top caps; otherwise the content mode from "cicm" is used, which
                                // defaults to "stf".
                                if (GenericViewController.getVarValueInteger(cellItemContents,configs,"cilcw",0) !=0 && GenericViewController.getVarValueInteger(cellItemContents,configs,"citcw",0) !=0){
                                    imgreq.leftCap = GenericViewController.getVarValueInteger(cellItemContents,configs,"cilcw",0);
                                    imgreq.topCap = GenericViewController.getVarValueInteger(cellItemContents,configs,"citcw",0);
                                    
                                } else {
                                    imgreq.contentMode = GenericViewController.getVarValueString(cellItemContents,configs,"cicm","stf");
                                    if (((ViewGroup)rowView.findViewById(R.id.mainRelativeLayout)).getChildAt(0) instanceof TableLayout){
                                        ((ViewGroup)rowView.findViewById(R.id.mainRelativeLayout)).removeViewAt(0);
                                    }
                                }
                                ImageManager.getInstance().getImage(imgreq, imageAsync);
                            }
                        }
                    }
                } 
            }
        }
    }

}
