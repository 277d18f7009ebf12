/*
 * Holds share-target type codes and two image helpers whose bodies are empty, so neither method
 * changes any state.
 */
package com.zalvafen.utils;

import android.graphics.Bitmap;

public class UtilsImage {

    //setBackground
    public final static void setBitmapAsBackground(Bitmap bm) {
    }

    /**
     * Codes 1 to 6 are the values share expects in typ.
     */
    public static final int FACEBOOK = 1;
    public static final int INSTERGRAM = 2;
    public static final int GOOGLEPLUS = 3;
    public static final int WHATSAPP = 4;
    public static final int SMS = 5;
    public static final int SAVE = 6;

    //share image
    public final static void share(String txt, Bitmap bm, int typ) {
        // Every case, including default, just breaks, so any typ value returns without acting.
        switch (typ) {
            case FACEBOOK:
                break;
            case INSTERGRAM:
                break;
            case GOOGLEPLUS:
                break;
            case WHATSAPP:
                break;
            case SAVE:
                break;
            case SMS:
                break;
            default:
                break;
        }
    }
}
