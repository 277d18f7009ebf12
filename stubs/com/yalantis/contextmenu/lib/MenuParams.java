// Stand-in for Yalantis' MenuParams (not served here): the rows and looks of the context menu.
package com.yalantis.contextmenu.lib;

import java.util.ArrayList;
import java.util.List;

/**
 * Has no animation delay or duration settings, which Yalantis' MenuParams offers.
 */
public class MenuParams {

    int actionBarSize;
    List<MenuObject> menuObjects = new ArrayList<MenuObject>();
    boolean closableOutside;
    boolean clipToPadding = true;
    boolean fitsSystemWindow;

    public void setActionBarSize(int actionBarSize) {
        this.actionBarSize = actionBarSize;
    }

    public void setMenuObjects(List<MenuObject> menuObjects) {
        this.menuObjects = menuObjects;
    }

    public void setClosableOutside(boolean closableOutside) {
        this.closableOutside = closableOutside;
    }

    public void setClipToPadding(boolean clipToPadding) {
        this.clipToPadding = clipToPadding;
    }

    public void setFitsSystemWindow(boolean fitsSystemWindow) {
        this.fitsSystemWindow = fitsSystemWindow;
    }
}
