/*
 * Android application class whose onCreate runs once per process before any activity, and whose
 * many static fields act as a process-wide registry of settings, views, device metrics and service
 * handles. onCreate records the package name, resolves the internal-files and database directory
 * paths with trailing slashes, opens the private preferences file, initializes ACoreServices with
 * the application context and then configures BillingController. Apart from those, every field
 * keeps its declared default until assigned, so a reader must expect null, zero or false before
 * then.
 */
package com.minevel.Main;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.support.v4.app.FragmentManager;
import android.view.Display;

import com.minevel.CoreServices.ACoreServices;
import com.minevel.GenericViews.CodescanViewController;
import com.minevel.GenericViews.FormViewCustomAdapter;
import com.minevel.GenericViews.GenericViewController;
import com.minevel.GenericViews.NavigatorController;
import com.minevel.UserManager.UserManager;
import com.minevel.Utilities.Action;
import com.minevel.Utilities.MinevelSession;
import com.minevel.Utilities.AudioManager;
import com.minevel.Utilities.MusicService;
import com.minevel.Views.TabBarView;
import com.google.android.apps.analytics.GoogleAnalyticsTracker;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;

import net.robotmedia.billing.BillingController;

public class GlobalSettings extends Application {

    public static BaseActivity mainActivity;
    public static MinevelSession currentSession;

    public static Object mainStart = null;
    public static String intFilesDir;
    public static String dbFilesDir;
    /**
     * Maps a string key to a view controller; stays null until assigned, so callers must check
     * before use.
     */
    public static HashMap<String, GenericViewController> activeViews;
    public static GenericViewController currentView;
    public static ConnectivityManager connectivityManager;
    public static FragmentManager fragmentManager;
    public static SharedPreferences sharedPreferences;
    public static AudioManager audioManager;

    /**
     * The three modes selectable through DEBUG, which starts as Catalyst.
     */
    public enum DebugType {Catalyst, Testing, Live}
    public static boolean isIML = false;

    // globalsettings core parameters
    public static DebugType DEBUG = DebugType.Catalyst;
    public static int mpc = 0;
    public static int mppc = 0;
    public static String coreVersion = "2.3";
    /**
     * Name of the preferences file that onCreate opens; changing it points the app at a different,
     * empty store.
     */
    public static final String PREFS_FILE = "GlobalSettings";

    public static String appVersion;
    public static String spli;
    public static String splicm;
    public static String appId;
    public static String appName;
    public static String appDescription;
    public static String appUrl;
    public static String userApiEndpoint;
    public static String commentsApiEndpoint;
    public static String dispatchUrl;
    public static String xUrl;
    public static int splashTimeout;
    public static int cacheTimeout;
    public static String FlurryCode;
    public static String packageName;

    // shared params
    public static HashMap<String, Object> shareParams;

    public static boolean apn = false;
    public static String audid;
    public static String adspace;
    public static String adn;
    public static String adk;
    public static String mbak;
    public static String analytics;

    // device parameters
    public static Display display = null;
    public static boolean deviceIsTablet = false;
    public static boolean hasMultitouch = false;
    public static float ratioForImages;
    public static float ratioForImagesLandscape;

    // boundary parameters for file uploads
    public static String boundary = "0xKhTmLbOuNdArY";

    // Intent request codes
    public final static int RequestedCodeScan = 0;
    /**
     * Request codes 0 to 6 are all distinct, so a result handler can tell which request a returned
     * result belongs to.
     */
    public final static int RequestedFacebookAuthorization = 1;
    public final static int RequestedLibraryImage = 2;
    public final static int RequestedCameraImage = 3;
    public final static int RequestedImageEditor = 4;
    public final static int RequestedImageEditorAndSend = 5;
    public final static int RequestedImageEditorAndShare = 6;

    // other parameters
    public static CodescanViewController codeScanActivity;

    // android-specific parameters
    public static int originalOrientation = 0;
    /**
     * Orientation request values 0, 1 and 2; sensor shares 0 with the original orientation
     * default.
     */
    public static final int RequestOrientationSensor = 0;
    public static final int RequestOrientationLandscape = 1;
    public static final int RequestOrientationPortrait = 2;
    public static boolean startApp;
    /**
     * Both dimensions start at -1, which no real size takes, so an unassigned value can be told
     * apart from a measured one.
     */
    public static int mainWidth=-1;
    public static int mainHeight=-1;
    public static int statusBarHeight=0;
    public static int navigationBarHeight=0;
    public static boolean blackStatusBar=false;
    public static GoogleAnalyticsTracker googleTracker=null;
    public static boolean statusBar;
    public static String locale=null;
    public static HashMap<String, Object> localeStrings=null;
    public static String remoteSentinel;
    public static String imageSentinel;
    public static String urlSuffix="";
    public static TabBarView tabBarView=null;
    /**
     * Both the sender ID and the billing key are literal strings in the source, not read from
     * configuration.
     */
    public static String senderID = "YOUR_GCM_SENDER_ID";
    public static Intent registerAPNIntent=null;
    public static boolean pushRequested=false;
    public static AlertDialog pushNotificationAlert=null;
    public static FormViewCustomAdapter imagePickerAdapter=null;
    public static NavigatorController aviaryEditSend=null;
    public static String editshareService=null;
    /**
     * Lists of actions keyed by string; null until assigned, not an empty map.
     */
    public static HashMap<String, ArrayList<Action>> queuedActions = null;
    public static Action storeAction=null;
    public static boolean directBuy=false;
    public static boolean testMode;
    public static boolean portraitAllowed;
    public static boolean landscapeAllowed;
    public static boolean currentOrientationIsLandscape;
    public static boolean billingEnabled=false;
    public static boolean subscriptionBillingEnabled=false;
    // userManager
    public static UserManager userManager;
    // media
    public static MusicService mediaController;
    public static Intent musicServiceIntent;

    @Override
    public void onCreate() {
        // Android requires the superclass call before the application does its own setup.
        super.onCreate();
        // Stored in a static field so code without a Context can read the package name.
        GlobalSettings.packageName = this.getPackageName();

        // get filesDir
        if (this.getFilesDir()==null) {
            // Falls back to an empty string so paths built by appending a file name are still
            // non-null, though then relative.
            intFilesDir = "";
        } else {
            // mkdirs creates the directory if absent and does nothing if it exists; the trailing
            // slash on intFilesDir lets callers append a bare file name.
            new File(this.getFilesDir() + "/").mkdirs();
            intFilesDir = this.getFilesDir().getAbsolutePath() + "/";
        }
        // getDatabasePath only builds the path for a database named "test" and does not create it;
        // its parent is the databases directory, so dbFilesDir becomes that directory plus "/".
        dbFilesDir = this.getDatabasePath("test").getParent() + "/";

        // init shared parameters
        sharedPreferences = this.getSharedPreferences(PREFS_FILE, 0);
        // init ACoreServices
        ACoreServices.init(this.getApplicationContext());

        // Debug mode is switched on unconditionally, whatever the DEBUG setting.
        BillingController.setDebug(true);
        // The configuration supplies BillingController with a fixed 20-byte salt array and a
        // public key string; both are returned unchanged on every call.
        BillingController.setConfiguration(new BillingController.IConfiguration() {
            @Override
            public byte[] getObfuscationSalt(){
                // Obfuscation salt
                return new byte[]{0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
            }
            @Override
            public String getPublicKey() {
                return "YOUR_BILLING_PUBLIC_KEY";
            }
        });
    }
}
