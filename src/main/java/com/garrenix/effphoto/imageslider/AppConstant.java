/*
 * Shared constants and mutable static flags, plus a builder for a map of default values keyed by
 * configuration names.
 */
package com.garrenix.effphoto.imageslider;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

public class AppConstant {
    public static final int GRID_PADDING = 8;
    public static final int NUM_OF_COLUMNS = 3;
    public static final String PHOTO_ALBUM = "Statusesinfo";
    public static final List<String> FILE_EXTN = Arrays.asList("jpg",
            "jpeg", "png");

    public static String user_agree = "userAgreeDialog";
    public static String user_agree_show = "userAgreeDialogShow";
    public static String first_launch = "date_firstlaunch";

    public static boolean noAdmob = true;
    public static boolean showYa = true;
    public static boolean showYaBanner = true;

    public static final String lang = "en";

    /**
     * Mutable, and getDefaults reads it at call time, so a change made before that call shows up
     * under iTimeConf.
     */
    public static int iTime = 720;

    /**
     * Builds a new map on each call, so callers can change the result without affecting later
     * calls.
     */
    public static HashMap<String,Object> getDefaults(){
        HashMap<String, Object> remoteConfigDefaults = new HashMap<>();
        remoteConfigDefaults.put("showBannerSM", 1);
        remoteConfigDefaults.put("noYaSM", 0);
        remoteConfigDefaults.put("iTimeConf", iTime);
        return remoteConfigDefaults;
    }

}
