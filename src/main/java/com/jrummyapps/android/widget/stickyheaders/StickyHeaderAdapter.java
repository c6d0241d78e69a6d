package com.jrummyapps.android.widget.stickyheaders;

import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;

/** An adapter whose rows fall into sections; rows with equal header ids share one header. */
public interface StickyHeaderAdapter {

  long getHeaderId(int position);

  RecyclerView.ViewHolder createHeaderViewHolder(ViewGroup parent);

  void onBindHeaderViewHolder(RecyclerView.ViewHolder holder, int position);
}
