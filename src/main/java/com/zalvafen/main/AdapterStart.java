package com.zalvafen.main;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.List;

/**
 * One card per StartCard. The list is kept as the same reference passed in, so later changes to it
 * show up only after the adapter is notified.
 */
public class AdapterStart extends RecyclerView.Adapter<AdapterStart.ViewHolder> {
	private List<StartCard> itemsData;

	// Provide a suitable constructor (depends on the kind of startCard)
	public AdapterStart(List<StartCard> startCards) {
        this.itemsData = startCards;
	}

	// Create new views (invoked by the layout manager)
	@Override
	public ViewHolder onCreateViewHolder(ViewGroup parent,
			int viewType) {
		// create a new view
		View itemLayoutView = LayoutInflater.from(parent.getContext())
				.inflate(R.layout.cardview_start, parent, false);

		ViewHolder viewHolder = new ViewHolder(itemLayoutView);
		return viewHolder;
	}

	// Replace the contents of a view (invoked by the layout manager)
	@Override
	public void onBindViewHolder(ViewHolder viewHolder,
			final int position) {
		// - get element from your dataset at this position
		// - replace the contents of the view with that element
        viewHolder.textView.setText(itemsData.get(position).title);
		int count = itemsData.get(position).getCount();
		// A count above zero shows the badge. Otherwise INVISIBLE hides it but keeps its space, so
		// the row layout does not shift.
		if(count>0)viewHolder.countBg.setVisibility(View.VISIBLE);
		else viewHolder.countBg.setVisibility(View.INVISIBLE);

		// A count of 3 shows "+3"; zero shows no text.
		viewHolder.textViewCount.setText(count==0?"":"+"+count);
		viewHolder.imageView.setImageResource(itemsData.get(position).image);
		// The listener is replaced on every bind, so a recycled holder acts on the item bound
		// last.
		viewHolder.itemLayoutView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
            itemsData.get(position).doAction();
			}
		});
	}

	// inner class to hold a reference to each item of RecyclerView
	public static class ViewHolder extends RecyclerView.ViewHolder {
		View itemLayoutView;
        TextView textView,textViewCount;
        ImageView imageView;
        LinearLayout countBg;

		public ViewHolder(View itemLayoutView) {
			super(itemLayoutView);
			imageView = (ImageView) itemLayoutView.findViewById(R.id.imageView);
            textView = (TextView) itemLayoutView.findViewById(R.id.textView);
            // This field holds the child with id cv, not the inflated root, so only that view
            // receives the click.
            this.itemLayoutView=itemLayoutView.findViewById(R.id.cv);
            textViewCount = (TextView) itemLayoutView.findViewById(R.id.counttv);
            countBg = (LinearLayout) itemLayoutView.findViewById(R.id.countbg);
		}
	}

	// Return the size of your dataset (invoked by the layout manager)
	@Override
	public int getItemCount() {
		return itemsData.size();
	}

}
