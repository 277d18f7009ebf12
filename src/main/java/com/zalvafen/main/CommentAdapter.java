/*
 * Shows a list of DataComment objects as cards in a RecyclerView, indenting each card by its level
 * and fading it in each time it attaches to the window. onBindViewHolder fills the author, the
 * HTML content and a formatted date that is flagged NEW when the comment is less than a day old,
 * and it sets margins for each row. Two floating buttons per card either open the comment's page
 * through MainActivity.startFragment or open the add-comment dialog for that comment. The attach
 * and detach hooks work together to keep the fade and the opacity consistent across recycled
 * views.
 */
package com.zalvafen.main;

import android.app.Activity;
import android.os.Build;
import android.support.design.widget.CoordinatorLayout;
import android.support.design.widget.FloatingActionButton;
import android.support.v7.widget.CardView;
import android.support.v7.widget.RecyclerView;
import android.text.Html;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.widget.TextView;

import com.zalvafen.page.DataComment;
import com.zalvafen.page.Page;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

public class CommentAdapter extends RecyclerView.Adapter<CommentAdapter.ViewHolder> {

    /**
     * The list is held by reference and not copied. getItemCount and every bind read it live, so
     * after a change the matching notify call is needed before the list redraws.
     */
    private ArrayList<DataComment> itemsData;
    /**
     * This activity is passed to Page and to the add-comment dialog from the button listeners.
     */
    private final Activity act;

    public CommentAdapter(ArrayList<DataComment> itemsData, Activity act) {
        this.itemsData = itemsData;
        this.act = act;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemLayoutView = LayoutInflater.from(parent.getContext()).inflate(R.layout.cardview_comment, parent, false);
        ViewHolder viewHolder = new ViewHolder(itemLayoutView);
        return viewHolder;
    }

    /**
     * Each call makes a new SimpleDateFormat, so it uses the device's default locale and time
     * zone. A null date yields "-" instead of throwing.
     */
    public static String getCurrentTimeStamp(Date date) {
        String dateString = "";
        if (date == null) dateString = "-";
        else {
            SimpleDateFormat sdfDate = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            dateString = sdfDate.format(date);
        }
        return dateString;
    }

    /**
     * Returns a bold NEW marker when now minus the comment's date is under DateUtils.DAY_IN_MILLIS
     * (86,400,000 ms). For example, a comment 3,600,000 ms old gets the marker and one 90,000,000
     * ms old gets an empty string. A future date gives a negative difference and so is also
     * marked.
     */
    private static String isNew(DataComment dc) {
        // A comment with a null date is never marked new.
        return (dc.getDate() != null && new Date().getTime() - dc.getDate().getTime() < DateUtils.DAY_IN_MILLIS) ? "<b> NEW! </b>" : "";
    }

    @Override
    public void onBindViewHolder(final ViewHolder viewHolder, final int position) {
        final DataComment dc = itemsData.get(position);

        String title = "News";
        if (dc.getDataPage() != null) {
            title = dc.getDataPage().getName();
        } else {
            if (dc.getDataPost() != null) {
                title = dc.getDataPost().getTitle();
            }
        }
        // Author text is written on every bind, so a recycled row shows no other comment's.
        viewHolder.author.setText(dc.getAuthor() + "");
        // isNew is placed both before and after the timestamp, so a recent comment shows the
        // marker on each side. Html.fromHtml renders the bold tags.
        viewHolder.date.setText(Html.fromHtml(isNew(dc) + getCurrentTimeStamp(dc.getDate()) + isNew(dc)));
        // Concatenating with "" turns a null content into the text "null" instead of passing null
        // to fromHtml.
        viewHolder.content.setText(Html.fromHtml(dc.getContent() + ""));

        boolean islast = position == itemsData.size() - 1;

        CoordinatorLayout.LayoutParams p = new CoordinatorLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        // Margins are in pixels: the left indent is 40 per level, level-0 comments get a 60 px top
        // gap, and the last row gets 220 px at the bottom. For example, level 2 mid-list gives
        // (80, 0, 0, 0) and level 0 as the last row gives (0, 60, 0, 220). New params are built on
        // each bind so a recycled view keeps none of an earlier row's margins.
        p.setMargins(40 * dc.getLevel(), dc.getLevel() == 0 ? 60 : 0, 0, islast ? 220 : 0);
        viewHolder.itemLayoutView.setLayoutParams(p);

        // Both buttons are set invisible on every bind, while their listeners below are still
        // attached.
        viewHolder.fablink.setVisibility(View.INVISIBLE);
        viewHolder.fab.setVisibility(View.INVISIBLE);

        viewHolder.fablink.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // With a page, its link is the address. Otherwise getDataPost is read, so a
                // comment reaching the else branch must carry a post, whose id becomes the
                // address.
                if (dc.getDataPage() != null) {
                    MainActivity.startFragment(dc.getDataPage().getName(), new Page(act, null, dc.getDataPage().getName(), dc.getDataPage().getLink()), false);
                } else {
                    MainActivity.startFragment(dc.getDataPost().getTitle(), new Page(act, null, dc.getDataPost().getTitle(), dc.getDataPost().getId() + ""), false);
                }

            }
        });
        viewHolder.fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Re-reads the item at the bound position at click time, so the dialog gets
                // whatever comment sits at that index when clicked.
                final DataComment dc = itemsData.get(position);
                DialogHelp.showAddCommentDialog(act, "Add Comment Dialog.", "Add Comment.", dc);
            }
        });
    }

    @Override
    public int getItemCount() {
        return itemsData.size();
    }

    @Override
    public void onViewDetachedFromWindow(CommentAdapter.ViewHolder holder) {
        super.onViewDetachedFromWindow(holder);
        // Stops the fade and restores full opacity so a recycled view is not left partly
        // transparent. setAlpha needs Honeycomb.
        holder.itemLayoutView.clearAnimation();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
            holder.itemLayoutView.setAlpha(1.0f);
    }

    @Override
    public void onViewAttachedToWindow(CommentAdapter.ViewHolder holder) {
        super.onViewAttachedToWindow(holder);
        holder.itemLayoutView.clearAnimation();
        // Each attach restarts a 750 ms fade from 25% to full opacity. Clearing first drops any
        // fade still running from an earlier attach.
        AlphaAnimation anim = new AlphaAnimation(0.25f, 1f); //Change float values to set different alpha animation ranges
        anim.setDuration(750);
        holder.itemLayoutView.startAnimation(anim);
    }

    /**
     * Caches the card's child views once per inflated layout so binding does no lookups.
     * itemLayoutView is the whole inflated card, which receives the margins and the fade.
     */
    public static class ViewHolder extends RecyclerView.ViewHolder {

        TextView date, content, author;
        CardView cv;
        View itemLayoutView, background;
        FloatingActionButton fab, fablink;

        public ViewHolder(View itemLayoutView) {
            super(itemLayoutView);
            date = (TextView) itemLayoutView.findViewById(R.id.tvDate);
            author = (TextView) itemLayoutView.findViewById(R.id.tvName);
            content = (TextView) itemLayoutView.findViewById(R.id.tvContent);
            background = itemLayoutView.findViewById(R.id.cvll);
            fab = (FloatingActionButton) itemLayoutView.findViewById(R.id.fab);
            fablink = (FloatingActionButton) itemLayoutView.findViewById(R.id.fablink);
            cv = (CardView) itemLayoutView.findViewById(R.id.cv);
            this.itemLayoutView = itemLayoutView;
        }
    }
}
