// Stand-in for Yalantis' context menu (not served here): a dialog fragment listing the menu
// objects, each as a row with its icon and title on its background; a tap on a row reports the
// row's position to the listener and closes the menu.
package com.yalantis.contextmenu.lib;

import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.yalantis.contextmenu.lib.interfaces.OnMenuItemClickListener;

public class ContextMenuDialogFragment extends DialogFragment {

    private MenuParams params;
    private OnMenuItemClickListener listener;

    /**
     * Params sit in a plain field, where Yalantis stores them in the fragment's arguments, so a
     * fragment the system re-creates gets none here.
     */
    public static ContextMenuDialogFragment newInstance(MenuParams params) {
        ContextMenuDialogFragment fragment = new ContextMenuDialogFragment();
        fragment.params = params;
        return fragment;
    }

    public void setItemClickListener(OnMenuItemClickListener listener) {
        this.listener = listener;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        getDialog().setCanceledOnTouchOutside(params.closableOutside);
        LinearLayout list = new LinearLayout(getActivity());
        list.setOrientation(LinearLayout.VERTICAL);
        list.setClipToPadding(params.clipToPadding);
        list.setFitsSystemWindows(params.fitsSystemWindow);
        // Rows show at once as plain text views, and a tap dismisses at once; Yalantis' menu
        // animates its items in and out.
        for (int i = 0; i < params.menuObjects.size(); i++) {
            MenuObject menuObject = params.menuObjects.get(i);
            TextView row = new TextView(getActivity());
            row.setText(menuObject.title);
            row.setMinHeight(params.actionBarSize);
            row.setGravity(Gravity.CENTER_VERTICAL);
            row.setCompoundDrawablesWithIntrinsicBounds(menuObject.resource, 0, 0, 0);
            if (menuObject.bgResource != 0) {
                row.setBackgroundResource(menuObject.bgResource);
            }
            final int position = i;
            row.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View clickedView) {
                    if (listener != null) {
                        listener.onMenuItemClick(clickedView, position);
                    }
                    dismiss();
                }
            });
            list.addView(row);
        }
        return list;
    }
}
