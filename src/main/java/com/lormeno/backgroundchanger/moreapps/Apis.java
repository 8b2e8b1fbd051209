/*
 * Static shared settings: a service host, app and device ids, a key, privacy and more-apps
 * strings, and a MoreHolder list.
 */
package com.lormeno.backgroundchanger.moreapps;

import java.util.ArrayList;

public class Apis {
    public static String Host = "http://apps.example/service/app_link/";

    public static String GLOB_ID = "YOUR_APP_ID", DEVICE_ID = "", APIKEY = "YOUR_API_KEY";
    public static ArrayList<MoreHolder> apps_list = new ArrayList<>();
    public static String PRIVACY_POLICY="";
    public static String MORE_APPS="";
}
