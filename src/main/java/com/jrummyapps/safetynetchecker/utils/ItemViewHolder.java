/*
 * RecyclerView holder that finds child views by id once and caches them in a SparseArray. The
 * typed getters, the text setters and the click wiring all go through that lookup, and the setters
 * return the view or the holder so calls can be chained.
 */
package com.jrummyapps.safetynetchecker.utils;

import android.content.Context;
import android.support.annotation.StringRes;
import android.support.v7.widget.RecyclerView;
import android.util.SparseArray;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

public class ItemViewHolder extends RecyclerView.ViewHolder {

  public interface ItemClickListener {
    void onItemClick(View view, int position);
  }

  private final SparseArray<View> viewCache = new SparseArray<>();

  public ItemViewHolder(View itemView) {
    super(itemView);
  }

  /**
   * A found view is cached. A missing id stores null, and null reads as a cache miss, so it is
   * looked up again on every call. The cast is unchecked, so a wrong T fails at the caller's
   * assignment.
   */
  public <T extends View> T getView(int resId) {
    View view = viewCache.get(resId);
    if (view == null) {
      view = itemView.findViewById(resId);
      viewCache.put(resId, view);
    }
    //noinspection unchecked
    return (T) view;
  }

  public ItemViewHolder setItemClickListener(View view, final ItemClickListener listener) {
    // A null view or listener leaves the view untouched, and the holder is still returned.
    if (view != null && listener != null) {
      view.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v) {
          // The position is read when the click happens, not when the holder is bound, so it
          // follows adapter changes; it can be NO_POSITION (-1) while the holder is being removed.
          listener.onItemClick(v, getAdapterPosition());
        }
      });
    }
    return this;
  }

  public ItemViewHolder setItemClickListenerById(int viewId, ItemClickListener listener) {
    return setItemClickListener(getView(viewId), listener);
  }

  public TextView getTextView(int resId) {
    return getView(resId);
  }

  public ImageView getImageView(int resId) {
    return getView(resId);
  }

  public TextView setText(int resId, CharSequence text) {
    TextView textView = getTextView(resId);
    textView.setText(text);
    return textView;
  }

  public TextView setTextRes(int resId, @StringRes int stringId) {
    TextView textView = getTextView(resId);
    textView.setText(stringId);
    return textView;
  }

  public Context getContext() {
    return itemView.getContext();
  }

}
