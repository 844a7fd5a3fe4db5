/*
 * Supplies the pages or cells of a photo gallery from item maps and a shared config map, where a
 * key can be set per item or fall back to the configs. There are two modes. When a list of item
 * sublists is supplied, each position is a whole grid page, a PhotoGalleryView, filled by its own
 * PhotoGalleryViewCustomAdapter, and that grid's idle-scroll listener loads images for the cells
 * it shows. Otherwise each position is one cell, with a background cell image, a zoomable main
 * image and an optional title, bound directly from `elements`. Image loads go through ImageManager
 * requests built from the controller's sizes and flags.
 */
package com.minevel.GenericViews;

import android.text.TextUtils;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TableLayout;

import com.minevel.Dolphin.R;
import com.minevel.Main.GlobalSettings;
import com.minevel.Utilities.ActionManager;
import com.minevel.Utilities.DebugClass;
import com.minevel.Utilities.ImageManager;
import com.minevel.Utilities.ImageUtilities;
import com.minevel.Utilities.UtilitiesClass;
import com.minevel.Views.PhotoGalleryView;
import com.minevel.Views.TouchImageView;
import com.minevel.ViewsCustomFont.TextViewCustomFont;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class PhotoGalleryCustomAdapter extends BaseAdapter {

    /**
     * Source of the shared sizes, flags, activity and action handler that every view built here
     * reads.
     */
    private PhotoGalleryViewController photoGallery = null;
    /**
     * Flat item list used only in single-cell mode, one map per position.
     */
    private ArrayList<HashMap<String, Object>> elements = null;
    /**
     * When non-null, switches the adapter to grid-page mode, and `elements` is then ignored by
     * getCount, getItem and getView.
     */
    private ArrayList<List<HashMap<String, Object>>> itemLists = null;
    private HashMap<String, Object> configs = null;
    /**
     * Orientation seen at the last main-image bind. Only single-cell mode reads it, to detect a
     * rotation between binds.
     */
    private boolean lastOrientation;

    /**
     * Grid-page constructor, where each entry of itemLists becomes one page. lastOrientation is
     * not set here and keeps its default.
     */
    public PhotoGalleryCustomAdapter(PhotoGalleryViewController photoGallery, ArrayList<HashMap<String, Object>> elements, ArrayList<List<HashMap<String, Object>>> itemLists, HashMap<String, Object> configs) {
        this.photoGallery = photoGallery;
        this.elements = elements;
        this.itemLists = itemLists;
        this.configs = configs;
    }

    /**
     * Single-cell constructor. itemLists stays null, so `elements` must be non-null or getCount
     * would throw.
     */
    public PhotoGalleryCustomAdapter(PhotoGalleryViewController photoGallery, ArrayList<HashMap<String, Object>> elements, HashMap<String, Object> configs) {

        this.photoGallery = photoGallery;
        this.elements = elements;

        this.configs = configs;

        lastOrientation = GlobalSettings.currentOrientationIsLandscape;
    }

    @Override
    public int getCount() {
        // Counts pages in grid mode and single items otherwise, the same choice getItem and
        // getView make.
        return itemLists != null ? itemLists.size() : elements.size();
    }

    public Object getItem(int position) {
        // Returns a whole sublist in grid mode or one item map otherwise, so callers must cast
        // according to the mode.
        return itemLists != null ? itemLists.get(position) : elements.get(position);
    }

    /**
     * The position doubles as the id, so ids are stable only while the lists are not reordered.
     */
    public long getItemId(int position) {
        return position;
    }

    /**
     * Builds a view on first use and reuses convertView afterwards. Each branch rebinds every part
     * a recycled view could carry over from an earlier position.
     */
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        View v = null;

        if (itemLists != null) {

            PhotoGalleryView gridView;

            if (convertView == null) {

                // A new grid is configured only once here. A recycled grid keeps its listener and
                // flags and just gets a new adapter below.
                v = gridView = new PhotoGalleryView(photoGallery, photoGallery.widgetParent, photoGallery.photoGalleryVerticalSize, photoGallery.pagination);

                gridView.setOnIdleScrollListener(new PhotoGalleryView.OnIdleScrollListener() {

                    @Override
                    public boolean onIdle(int first, int last) {

                        DebugClass.Log("FIRST2: " + first + "; LAST: " + last);

                        // Both indices at 0 means nothing needs a deferred load, so the walk is
                        // skipped.
                        if (first == last && first == 0)
                            return true;

                        for (int i = 0; i < gridView.getChildCount(); i++) {

                            View c = gridView.getChildAt(i);
                            // The cell's item map comes from the tag the cell adapter stored.
                            // Cells without one are skipped.
                            HashMap<String, Object> cellItemContents = (HashMap<String, Object>) c.getTag(R.id.listItem);

                            if (cellItemContents != null) {

                                if (c != null) {

                                    c.setTag(R.id.listItem, cellItemContents);

                                    // Using a null default makes this a presence test. A cell
                                    // image is requested only when "ci" resolves and that image is
                                    // not yet marked processed.
                                    if (GenericViewController.getVarValueStringLandscape(cellItemContents, configs, "ci", null) != null && !checkImageProcessed(c, R.id.cellImage)) {

                                        //IF THIS IS A TABLE LAYOUT REMOVE IT

                                        if (((RelativeLayout) c.findViewById(R.id.cellLayout)).getChildAt(0) instanceof TableLayout)
                                            ((RelativeLayout) c.findViewById(R.id.cellLayout)).removeViewAt(0);

                                        // Background request for the cell image, with no activity
                                        // indicator and no fade.
                                        ImageManager.ImageRequest imgreq = new ImageManager.ImageRequest();

                                        imgreq.url = GenericViewController.getVarValueStringLandscape(cellItemContents, configs, "ci", "empty");

                                        // Each request is limited to one source: local paths load
                                        // only locally and anything else loads only remotely.
                                        if (ImageUtilities.checkIfImageLocal(imgreq.url))
                                            imgreq.loadOnlyLocal = true;
                                        else
                                            imgreq.loadOnlyRemote = true;

                                        imgreq.activity = false;
                                        imgreq.fadein = false;

                                        imgreq.imageView = (ImageView) c.findViewById(R.id.cellImage);

                                        // Cap insets are used only when both cap widths are
                                        // non-zero, for example cilcw=10 and citcw=0 falls back to
                                        // content mode "cicm" (default "stf").
                                        if (GenericViewController.getVarValueInteger(cellItemContents, configs, "cilcw", 0) != 0 && GenericViewController.getVarValueInteger(cellItemContents, configs, "citcw", 0) != 0) {

                                            imgreq.leftCap = GenericViewController.getVarValueInteger(cellItemContents, configs, "cilcw", 0);
                                            imgreq.topCap = GenericViewController.getVarValueInteger(cellItemContents, configs, "citcw", 0);
                                        } else {
                                            imgreq.contentMode = GenericViewController.getVarValueString(cellItemContents, configs, "cicm", "stf");
                                        }

                                        ImageManager.getInstance().getImage(imgreq, photoGallery.imageAsync);
                                    }

                                    // Main image. Its view is first sized to the controller's ish
                                    // by isw so the load targets that box.
                                    if (cellItemContents.get("i") != null && !checkImageProcessed(c, R.id.image)) {

                                        (((ImageView) c.findViewById(R.id.image)).getLayoutParams()).height = photoGallery.ish;
                                        (((ImageView) c.findViewById(R.id.image)).getLayoutParams()).width = photoGallery.isw;

                                        //*** Image View ***//
                                        ImageManager.ImageRequest imgreq = new ImageManager.ImageRequest();

                                        imgreq.aviOfView = photoGallery.avi;
                                        imgreq.height = photoGallery.ish;
                                        imgreq.width = photoGallery.isw;

                                        imgreq.url = GenericViewController.getVarValueString(cellItemContents, cellItemContents, "i", "");

                                        if (ImageUtilities.checkIfImageLocal(imgreq.url))
                                            imgreq.loadOnlyLocal = true;
                                        else
                                            imgreq.loadOnlyRemote = true;

                                        // Activity indicator, fade and corner radius come from the
                                        // controller and the "icm"/"icr" keys, and the request
                                        // keeps a reference to the cell's outer layout.
                                        imgreq.activity = photoGallery.imageShowActivity;
                                        imgreq.fadein = photoGallery.imageFadeIn;
                                        imgreq.contentMode = GenericViewController.getVarValueString(cellItemContents, configs, "icm", photoGallery.imageContentMode);
                                        imgreq.radius = GenericViewController.getVarValueInteger(cellItemContents, configs, "icr", 0);

                                        imgreq.backgroundLayout = (RelativeLayout) c.findViewById(R.id.mainRelativeLayout);

                                        imgreq.imageView = (ImageView) c.findViewById(R.id.image);

                                        ImageManager.getInstance().getImage(imgreq, photoGallery.imageAsync);
                                    }
                                }
                            }
                        }

                        return true;
                    }
                });

                // Column count comes from the controller and is set once per grid.
                gridView.setNumColumns(photoGallery.cols);

                // "hsi" defaults to "no", so the fading edge is off unless the key is "yes". "vsi"
                // defaults to "yes", so the scrollbar is on unless another value is set.
                if (GenericViewController.getVarValueString(configs, configs, "hsi", "no").equals("yes"))
                    gridView.setHorizontalFadingEdgeEnabled(true);
                else
                    gridView.setHorizontalFadingEdgeEnabled(false);

                if (GenericViewController.getVarValueString(configs, configs, "vsi", "yes").equals("yes"))
                    gridView.setVerticalScrollBarEnabled(true);
                else
                    gridView.setVerticalScrollBarEnabled(false);

                // Only the exact value "no" disables the grid, and it is never re-enabled here.
                if (GenericViewController.getVarValueString(configs, configs, "scroll", "yes").equals("no"))
                    gridView.setEnabled(false);
            } else {
                gridView = (PhotoGalleryView) convertView;
                v = gridView;
            }

            // A fresh adapter is made per bind, so a recycled grid always shows the sublist for
            // the current position.
            PhotoGalleryViewCustomAdapter gridAdapter = new PhotoGalleryViewCustomAdapter(photoGallery, itemLists.get(position), configs, gridView);
            gridView.setAdapter(gridAdapter);

        } else {

            RelativeLayout cellLayout = null;

            if (convertView == null) {

                // Single-cell views are stacked in a RelativeLayout: background image, zoomable
                // image, then title. The ids let later binds find each child in a recycled cell.
                cellLayout = new RelativeLayout(photoGallery.parentActivity);

                cellLayout.setId(R.id.mainRelativeLayout);
                cellLayout.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

                ImageView cellImage = new ImageView(photoGallery.parentActivity);
                cellImage.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
                cellImage.setId(R.id.cellImage);
                cellLayout.addView(cellImage);

                // The zoom setting is read only when the view is created, so a recycled cell keeps
                // the zoom setting it was built with.
                TouchImageView image = new TouchImageView(photoGallery.parentActivity, photoGallery.zoom);
                RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
                params.addRule(RelativeLayout.CENTER_IN_PARENT);
                image.setLayoutParams(params);

                image.setId(R.id.image);

                cellLayout.addView(image);

                TextViewCustomFont title = new TextViewCustomFont(photoGallery.parentActivity);
                title.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                title.setId(R.id.text);
                title.setEllipsize(TextUtils.TruncateAt.END);

                cellLayout.addView(title);

                // One ActionManager is shared by every click on this cell across rebinds.
                final ActionManager newAction = new ActionManager();

                image.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {

                        // The clicked view's tag is read at click time, so the action always
                        // matches the item bound last, not the item present when the listener was
                        // made.
                        photoGallery.selectedItem = GenericViewController.getInteger((HashMap<String, Object>) v.getTag(R.id.listItem), "listPosition");

                        newAction.performAction(newAction.actionFromDictionary((HashMap<String, Object>) v.getTag(R.id.listItem)), photoGallery, photoGallery.genericAction);
                    }
                });
            } else {
                cellLayout = (RelativeLayout) convertView;
            }

            HashMap<String, Object> cellItemContents = elements.get(position);

            ImageView cellImage = (ImageView) cellLayout.findViewById(R.id.cellImage);
            TouchImageView image = (TouchImageView) cellLayout.findViewById(R.id.image);
            TextViewCustomFont title = (TextViewCustomFont) cellLayout.findViewById(R.id.text);

            // Rebinding the item tag and resetting both processed tags to "0" keeps stale state
            // from an earlier position out of this cell.
            image.setTag(R.id.listItem, cellItemContents);
            image.setTag(R.id.imageProcessed, "0");

            cellImage.setTag(R.id.imageProcessed, "0");

            //*** Cell Image ***//

            if (GenericViewController.getVarValueStringLandscape(cellItemContents, configs, "ci", null) != null) {

                //IF THIS IS A TABLE LAYOUT REMOVE IT

                if (cellLayout.getChildAt(0) instanceof TableLayout)
                    cellLayout.removeViewAt(0);

                ImageManager.ImageRequest imgreq = new ImageManager.ImageRequest();

                // "empty" is only a fallback. The surrounding check already ensured "ci" resolves.
                imgreq.url = GenericViewController.getVarValueStringLandscape(cellItemContents, configs, "ci", "empty");

                imgreq.height = photoGallery.ish;
                imgreq.width = photoGallery.isw;
                imgreq.activity = false;
                imgreq.fadein = false;

                imgreq.imageView = cellImage;

                // Same cap rule as the grid path: caps only when both widths are non-zero,
                // otherwise content mode "cicm".
                if (GenericViewController.getVarValueInteger(cellItemContents, configs, "cilcw", 0) != 0 && GenericViewController.getVarValueInteger(cellItemContents, configs, "citcw", 0) != 0) {

                    imgreq.leftCap = GenericViewController.getVarValueInteger(cellItemContents, configs, "cilcw", 0);
                    imgreq.topCap = GenericViewController.getVarValueInteger(cellItemContents, configs, "citcw", 0);
                } else {
                    imgreq.contentMode = GenericViewController.getVarValueString(cellItemContents, configs, "cicm", "stf");
                }

                ImageManager.getInstance().getImage(imgreq, photoGallery.imageAsync);
            } else {

                // With no cell image, a TableLayout at index 0 is also removed and the old
                // drawable is cleared so a recycled cell shows nothing behind the main image.
                if (cellLayout.getChildAt(0) instanceof TableLayout)
                    cellLayout.removeViewAt(0);
                cellImage.setImageDrawable(null);
            }

            // The main image loads only when the item itself has "i". The URL is looked up in the
            // item map alone, not in configs.
            if (cellItemContents.get("i") != null) {

                //*** Image View ***//
                ImageManager.ImageRequest imgreq = new ImageManager.ImageRequest();

                imgreq.aviOfView = photoGallery.avi;
                imgreq.height = photoGallery.ish;
                imgreq.width = photoGallery.isw;

                imgreq.url = GenericViewController.getVarValueString(cellItemContents, cellItemContents, "i", "");

                // The view is resized to the requested box before the load so the drawn image fits
                // ish by isw.
                image.getLayoutParams().height = imgreq.height;
                image.getLayoutParams().width = imgreq.width;

                imgreq.activity = photoGallery.imageShowActivity;
                imgreq.fadein = photoGallery.imageFadeIn;
                imgreq.contentMode = GenericViewController.getVarValueString(cellItemContents, configs, "icm", photoGallery.imageContentMode);
                imgreq.radius = GenericViewController.getVarValueInteger(cellItemContents, configs, "icr", 0);

                imgreq.backgroundLayout = (RelativeLayout) cellLayout.findViewById(R.id.mainRelativeLayout);

                imgreq.imageView = (TouchImageView) cellLayout.findViewById(R.id.image);

                // After a rotation, only the first bound main image gets false as the second
                // argument, and lastOrientation is then updated. For example, going from portrait
                // (false) to landscape makes that bind pass false and later binds pass true again.
                if (GlobalSettings.currentOrientationIsLandscape == lastOrientation)
                    ImageManager.getInstance().getImage(imgreq, true);
                else {

                    ImageManager.getInstance().getImage(imgreq, false);
                    lastOrientation = GlobalSettings.currentOrientationIsLandscape;
                }
            } else {

                // No "i" means the zoomable image is cleared so a recycled cell does not keep
                // another item's picture.
                image.setImageDrawable(null);
            }

            // A title shows only when the controller enables titles and the item has "n". Every
            // style key falls back to configs and then to a default, for example size "ns" gives
            // 10 sp.
            if (photoGallery.sl && cellItemContents.get("n") != null) {

                title.setVisibility(View.VISIBLE);

                title.setCustomText(cellItemContents.get("n").toString());

                title.setMaxLines(GenericViewController.getVarValueInteger(cellItemContents, configs, "nl", 2));

                title.setTypeface(GenericViewController.getVarValueString(cellItemContents, configs, "nf", "default"));
                title.setTextSize(TypedValue.COMPLEX_UNIT_SP, GenericViewController.getVarValueInteger(cellItemContents, configs, "ns", 10));
                title.setTextColor(UtilitiesClass.getColorFromString((GenericViewController.getVarValueString(cellItemContents, configs, "nc", "000000"))));
                title.setBackgroundColor(UtilitiesClass.getColorFromString((GenericViewController.getVarValueString(cellItemContents, configs, "nbc", "transparent"))));
                title.setShadowLayer(1.5f, 1, 1, UtilitiesClass.getColorFromString(GenericViewController.getVarValueString(cellItemContents, configs, "nsh", "transparent")));
                title.setGravity(UtilitiesClass.getTextAlignment(GenericViewController.getVarValueString(cellItemContents, configs, "na", "c")));

                // Only left padding is applied. It comes from "nlp" through the ratio lookup,
                // while the other sides are 0.
                title.setPadding(GenericViewController.getVarValueIntegerRatio(cellItemContents, configs, "nlp", 0), 0, 0, 0);

                // The title spans the image horizontally. The "npo" key then places it vertically:
                // "no" puts it below the image with top margin "np" (default 10), "yes" overlays
                // it on the image's bottom edge, and any other value is passed to getAlignmentList
                // as a single layout rule.
                RelativeLayout.LayoutParams relativeLayoutParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);

                relativeLayoutParams.addRule(RelativeLayout.ALIGN_LEFT, R.id.image);
                relativeLayoutParams.addRule(RelativeLayout.ALIGN_RIGHT, R.id.image);

                String npo = GenericViewController.getVarValueString(cellItemContents, configs, "npo", "no");

                if (npo.equals("no")) {

                    relativeLayoutParams.addRule(RelativeLayout.BELOW, R.id.image);
                    relativeLayoutParams.setMargins(0, GenericViewController.getVarValueInteger(cellItemContents, configs, "np", 10), 0, 0);
                } else if (npo.equals("yes")) {

                    relativeLayoutParams.addRule(RelativeLayout.ALIGN_BOTTOM, R.id.image);
                } else {

                    relativeLayoutParams.addRule(UtilitiesClass.getAlignmentList(npo));
                }

                title.setLayoutParams(relativeLayoutParams);
                // Width is then set to the image's width, which is the isw value when "i" was
                // present and otherwise what the recycled or new view had.
                title.getLayoutParams().width = image.getLayoutParams().width;

            } else {

                // INVISIBLE rather than GONE keeps the title's space in the layout, and clearing
                // the text keeps a later show from flashing old text.
                title.setCustomText("");
                title.setVisibility(View.INVISIBLE);
            }

            v = cellLayout;
        }

        return v;
    }

    /**
     * Tells whether the image with this id inside v has been marked loaded, meaning its processed
     * tag equals "1". The tag must already hold a String, because a null tag would throw
     * NullPointerException at the equals call.
     */
    public boolean checkImageProcessed(View v, int imageId) {

        if (v.findViewById(imageId) instanceof ImageView) {

            return ((String) ((ImageView) v.findViewById(imageId)).getTag(R.id.imageProcessed)).equals("1");
        } else {

            return ((String) ((TouchImageView) v.findViewById(imageId)).getTag(R.id.imageProcessed)).equals("1");
        }
    }
}
