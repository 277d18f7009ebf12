/*
 * Feeds a RecyclerView from a list of prebuilt views: every row inflates the same card layout, and
 * only views that are ItemCards fill it through getView, while other views leave it as inflated.
 * The last row gets a bottom margin, and animations are cleared on attach and detach, with alpha
 * reset to opaque on detach.
 */
package com.zalvafen.main;

import android.os.Build;
import android.support.design.widget.CoordinatorLayout;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.zalvafen.page.ItemCard;

import java.util.List;

public class MyAdapter extends RecyclerView.Adapter<MyAdapter.ViewHolder> {

	private List<View> itemsData;

	public MyAdapter(List<View> items) {
		itemsData = items;
	}

	@Override
	public ViewHolder onCreateViewHolder(ViewGroup parent,
			int viewType) {
		View itemLayoutView = LayoutInflater.from(parent.getContext()).
				inflate(R.layout.cardview_with_image, parent, false);

		ViewHolder viewHolder = new ViewHolder(itemLayoutView);
		return viewHolder;
	}

	@Override
	public void onBindViewHolder(ViewHolder  viewHolder, int position) {

		viewHolder.setView(itemsData.get(position));
		// Layout params are replaced on every bind, so a recycled row loses the margin again; with
		// five items only position 4 gets the 300-pixel margin.
		boolean last = position==itemsData.size()-1;
		CoordinatorLayout.LayoutParams param = new CoordinatorLayout.LayoutParams(CoordinatorLayout.LayoutParams.MATCH_PARENT, CoordinatorLayout.LayoutParams.WRAP_CONTENT);
		param.setMargins(0, 0, 0, last?300:0);
		viewHolder.itemLayoutView.setLayoutParams(param);
	}

	@Override
	public int getItemCount() {
		return itemsData.size();
	}

	public static class ViewHolder extends RecyclerView.ViewHolder {

		
		public View itemLayoutView;			

		public ViewHolder(View itemLayoutView) {
			super(itemLayoutView);
			this.itemLayoutView = itemLayoutView;
			
		}		

		public void setView(View view) {			
			if(view instanceof ItemCard)
				((ItemCard)view).getView(itemLayoutView);
		}
	}


	@Override
	public void onViewDetachedFromWindow (MyAdapter.ViewHolder holder) {

		holder.itemLayoutView.clearAnimation();
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			holder.itemLayoutView.setAlpha(1.0f);
		}
	}

	@Override
	public void onViewAttachedToWindow(MyAdapter.ViewHolder holder) {
		super.onViewAttachedToWindow(holder);
		holder.itemLayoutView.clearAnimation();
	}

	/**
	 * True only when the item at pos is an ItemCard holding a bitmap; a null or empty list gives
	 * false.
	 */
	public boolean hasImage(int pos){
		if (itemsData==null || itemsData.isEmpty()) 
			return false;
		else if (itemsData.get(pos) instanceof ItemCard) 
			return ((ItemCard)itemsData.get(pos)).bm!=null;
		else return false;
	}
}
