/*
 * Shows a favourites list screen, and when it has no entries it hides the list and places a tinted
 * icon with a one-line message in its place. When no parameters were supplied, configureChild
 * first fills configs with a default title and list setting. It then writes the values every
 * favourites screen gets and builds the empty-state overlay. It calls the inherited
 * ListViewController configureChild last, so all of these configs values are set before that runs.
 */
package com.minevel.GenericViews;

import android.content.Context;
import android.content.Intent;
import android.graphics.LightingColorFilter;
import android.util.TypedValue;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.minevel.Dolphin.R;
import com.minevel.Main.GlobalSettings;
import com.minevel.Main.MainActivity;
import com.minevel.Utilities.ImageManager;
import com.minevel.Utilities.UtilitiesClass;
import com.minevel.ViewsCustomFont.TextViewCustomFont;

import java.util.ArrayList;
import java.util.HashMap;

public class FavouritesViewController extends ListViewController {    

   
    public FavouritesViewController(Context context) {
        super(context);
    }
    
    public FavouritesViewController(MainActivity activity, Intent data)  {
        super(activity,data);
     
    }
    
    @Override
    public void configureChild() {
        
        // Without parameters, configs is replaced by a new map holding only these two entries, and
        // anything it held before is dropped; with parameters, configs must already be non-null
        // for the writes below.
        if (paramXml == null) {
            configs = new HashMap<String, Object>();
            configs.put("title", "Favorites");
            configs.put("lcst", "favs");            
        }
        
        // The tablet override runs after the defaults, so it can replace them.
        if (GlobalSettings.deviceIsTablet) {
            replacePadSettings();
        }        
        
        // These two values are written on every call and override whatever the parameters gave.
        configs.put("roa", "yes");
        configs.put("ct", "0");
        
        
        // A null list becomes an empty one, so the size check below also treats a missing list as
        // empty.
        if (elements == null) {
            elements = new ArrayList<HashMap<String,Object>>();
        }

        if (elements.size() == 0) {
            // INVISIBLE keeps the list's layout space while the overlay is shown over it.
            childView.setVisibility(View.INVISIBLE);
            if (GenericViewController.getVarValueString(configs, configs, "star", "yes").equals("yes")) {                
                RelativeLayout background = new RelativeLayout(parentActivity);                
                ImageView noFavsImg = new ImageView(parentActivity);
                // The id lets the message be placed BELOW this image through the rule on the
                // text's layout params.
                noFavsImg.setId(R.id.ImageView);
                
                // The square side scales with ratioForImages and is truncated by the cast; with a
                // ratio of 1.5 the image is 300 by 300 pixels.
                RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams((int)(200*GlobalSettings.ratioForImages),(int)(200*GlobalSettings.ratioForImages));
                params.addRule(RelativeLayout.CENTER_HORIZONTAL);                
                noFavsImg.setLayoutParams(params);
                // Multiplying by white keeps each colour channel, and the added 0x66 raises every
                // RGB channel, clamped at 255; a black pixel becomes grey 0x666666.
                noFavsImg.setColorFilter(new LightingColorFilter(0xffffffff,0x00666666));                
                
                ImageManager.ImageRequest imgreq = new ImageManager.ImageRequest();
                imgreq.url=GenericViewController.getVarValueString(configs, configs, "favi", "star.png");
                imgreq.contentMode="aft";
                imgreq.imageView=noFavsImg;
                ImageManager.getInstance().getImageAndPlace(imgreq);
                
                TextViewCustomFont noFavsTxt = new TextViewCustomFont(parentActivity);
                
                RelativeLayout.LayoutParams textParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,RelativeLayout.LayoutParams.WRAP_CONTENT);
                textParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
                textParams.addRule(RelativeLayout.BELOW,R.id.ImageView);
                noFavsTxt.setLayoutParams(textParams);
                noFavsTxt.setMaxLines(1);
                noFavsTxt.setTypeface(GenericViewController.getVarValueString(configs, configs, "favf", "default"));
                noFavsTxt.setTextSize(TypedValue.COMPLEX_UNIT_SP, GenericViewController.getVarValueInteger(configs, configs, "favs", 13));
                noFavsTxt.setTextColor(UtilitiesClass.getColorFromString(GenericViewController.getVarValueString(configs, configs, "favc", "666666")));
                noFavsTxt.setBackgroundColor(UtilitiesClass.getColorFromString(GenericViewController.getVarValueString(configs, configs, "favbc", "FFFFFF00")));
                noFavsTxt.setCustomText(GenericViewController.getVarValueLocalizedString(configs, configs, "nofav", "No favourites yet"));
                
                background.addView(noFavsImg);
                background.addView(noFavsTxt);
                
                // With "nbtl" set to yes the overlay fills the whole controller, and the
                // navigation bar is brought to the front so it stays above it; otherwise the
                // overlay starts below the title bar layout.
                if (GenericViewController.getVarValueString(configs, configs, "nbtl", "no").equals("yes")) {
                    RelativeLayout.LayoutParams backgroundParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,RelativeLayout.LayoutParams.MATCH_PARENT);
                    background.setLayoutParams(backgroundParams);
                    this.addView(background);
                    navigationBarLayout.bringToFront();
                } else {
                    RelativeLayout.LayoutParams backgroundParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,RelativeLayout.LayoutParams.MATCH_PARENT);
                    backgroundParams.addRule(RelativeLayout.BELOW, R.id.myTitleBarLayout);
                    background.setLayoutParams(backgroundParams);
                    this.addView(background);
                }
            }
        }
        
        // The inherited configuration runs after the overlay has been added.
        super.configureChild();
        
    }
   
}
