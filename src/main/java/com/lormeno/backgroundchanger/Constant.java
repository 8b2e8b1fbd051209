/*
 * Holds process-wide static values: three string constants, two bitmaps starting as null, a URL
 * string, two ints starting at zero and two int arrays.
 */
package com.lormeno.backgroundchanger;

import android.graphics.Bitmap;

public class Constant {
    public static final String SHARED_PREFS = "ApplockPreferences";
    public static final String NEVER = "NEVER";
    public static final String TATTOO_DATA = "TATTOO_DATA";


    public static Bitmap bitmap=null;
    public static Bitmap bitmap1=null;
    public static String URL;

    public static int position=0;
    public static int ratecnt=0;


    public static int background[];
    public static int frame[];
}
