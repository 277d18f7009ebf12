// Stand-in for Yalantis' MenuObject (not served here): one row of the context menu.
package com.yalantis.contextmenu.lib;

public class MenuObject {

    String title;
    int resource;
    int bgResource;

    public MenuObject() {
        this("");
    }

    public MenuObject(String title) {
        this.title = title;
    }

    public void setResource(int resource) {
        this.resource = resource;
    }

    public void setBgResource(int bgResource) {
        this.bgResource = bgResource;
    }
}
