/*
 * Application subclass holding process-wide static settings and state that other classes read and
 * write directly. onCreate stores the instance returned by getInstance, chooses the main layout by
 * the current orientation, and records the default display's density and its shorter and longer
 * pixel sides. onConfigurationChanged chooses the layout again after rotation.
 */
package ua.od.restretail.restaurant;

import android.app.Application;
import android.content.Context;
import android.content.res.Configuration;
import android.net.Uri;
import android.util.DisplayMetrics;
import android.view.WindowManager;

import java.util.ArrayList;

public class MyAppl extends Application {
	
	/**
	 * Null until onCreate runs, so getInstance returns null before then.
	 */
	private static MyAppl singleton;
	public static float screenDensity;
	public static Integer mainLayout;
	public static int screenMin;
	public static int screenMax;
	public static String restName = "Restaurant Retail Control";
	public static String ipAddress = "";  
	public static String phpDataBase = "";
	public static boolean printSchet = false;
	public static boolean demo = false;
	public static boolean allSoundOn = true;
    public static String personName = "";
	public static int person = 0;
	public static Integer dopTer = 0;
	public static Integer dopNum = 0;
	public static Integer dopStl = 0;
	public static int rsd = 0;
	/**
	 * Not filled here; KeyActivity shows it in its message dialog and treats its last item as the
	 * entry that clears the message.
	 */
	public static ArrayList<String> messageList;
	public static int panel = 1;
	public static int level = 1;
	public static String[] menuName;
	public static String[] panelName;
	public static boolean blokPanel = false;
	public final static int height = 365;
	public static Uri ringtone;

	public static MyAppl getInstance() {
	    return singleton;
	}
	  
	  @Override
	  public final void onCreate() {
	    super.onCreate();
	    singleton = this;

	    if (this.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) 
	    	mainLayout=R.layout.activity_main;
	    else
	    	mainLayout=R.layout.activity_main_v;
	    
	    DisplayMetrics dm = new DisplayMetrics();
	    WindowManager wm = (WindowManager) getSystemService( Context.WINDOW_SERVICE );
	    wm.getDefaultDisplay().getMetrics(dm);
	    screenDensity = dm.density;
	    int scrW = dm.widthPixels;
	    int scrH = dm.heightPixels;
	    // Ordering by size makes the values independent of rotation: 1080x1920 and 1920x1080 both
	    // give screenMax 1920 and screenMin 1080.
	    if (scrH < scrW) {
	    	screenMax = scrW;
	    	screenMin = scrH;
	    } else {
	    	screenMax = scrH;
	    	screenMin = scrW;
	    }
	  }

	  @Override
	  public final void onLowMemory() {
	    super.onLowMemory();
	  }

	  @Override
	  public final void onTrimMemory(int level) {
	    super.onTrimMemory(level);
	  }
	
	  @Override
	  public final void onConfigurationChanged(Configuration newConfig) {
	    super.onConfigurationChanged(newConfig);
	    if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) 
	       mainLayout = R.layout.activity_main;
	    else
		   mainLayout = R.layout.activity_main_v;
	   }
	}
