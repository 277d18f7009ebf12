// Stand-in for Yalantis' menu listener (not served here): told the position of the tapped row.
package com.yalantis.contextmenu.lib.interfaces;

import android.view.View;

public interface OnMenuItemClickListener {
    void onMenuItemClick(View clickedView, int position);
}
