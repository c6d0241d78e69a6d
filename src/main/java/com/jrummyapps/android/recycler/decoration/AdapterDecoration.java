/*
 * Works in two passes driven by RecyclerView. getItemOffsets reserves a header's height above each
 * row that starts a section, and onDrawOver paints headers into that gap and pins the top one.
 * Header views are never attached to the list: getHeader creates them once per header id, caches,
 * measures and lays them out by hand, and they are drawn straight onto the canvas. A section
 * starts where the header id changes from the row before.
 */
package com.jrummyapps.android.recycler.decoration;

import android.graphics.Canvas;
import android.graphics.Rect;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;

import com.jrummyapps.android.widget.stickyheaders.StickyHeaderAdapter;

import java.util.HashMap;
import java.util.Map;

/**
 * Draws the adapter's section headers: each above the first row of its section, and the header of
 * the topmost row stuck to the top until the next section's header pushes it up.
 */
public class AdapterDecoration extends RecyclerView.ItemDecoration {

  private final StickyHeaderAdapter adapter;
  /**
   * Keyed by header id. A holder is bound only when first made, so a header whose content changes
   * under the same id keeps its first binding.
   */
  private final Map<Long, RecyclerView.ViewHolder> headers = new HashMap<>();

  public AdapterDecoration(StickyHeaderAdapter adapter) {
    this.adapter = adapter;
  }

  @Override public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
    int position = parent.getChildAdapterPosition(view);
    // Rows without an adapter position, such as rows being removed, get no offset.
    if (position != RecyclerView.NO_POSITION && startsSection(position)) {
      outRect.top = getHeader(parent, position).getHeight();
    }
  }

  @Override public void onDrawOver(Canvas canvas, RecyclerView parent, RecyclerView.State state) {
    // The first visible child always gets a header, the sticky one, even in the middle of a
    // section.
    boolean top = true;
    int count = parent.getChildCount();
    for (int i = 0; i < count; i++) {
      View child = parent.getChildAt(i);
      int position = parent.getChildAdapterPosition(child);
      // Any other child gets a header only if it starts a section.
      if (position == RecyclerView.NO_POSITION || !(top || startsSection(position))) {
        continue;
      }
      View header = getHeader(parent, position);
      // The header sits just above its row, in the gap reserved by getItemOffsets.
      int y = (int) child.getY() - header.getHeight();
      if (top) {
        top = false;
        // Clamped to the top padding so the header sticks instead of scrolling off.
        y = Math.max(parent.getPaddingTop(), y);
        for (int j = i + 1; j < count; j++) {
          View next = parent.getChildAt(j);
          int nextPosition = parent.getChildAdapterPosition(next);
          if (nextPosition != RecyclerView.NO_POSITION && startsSection(nextPosition)) {
            int nextTop = (int) next.getY() - getHeader(parent, nextPosition).getHeight();
            // The next section's header pushes the sticky one up. If the next header begins at y
            // 30 and this one is 50 tall, this one is drawn at -20.
            y = Math.min(y, nextTop - header.getHeight());
            // Only the nearest following section matters.
            break;
          }
        }
      }
      canvas.save();
      // Headers are laid out at (0, 0), so the translate positions them, and the left padding
      // lines them up with the rows.
      canvas.translate(parent.getPaddingLeft(), y);
      header.draw(canvas);
      canvas.restore();
    }
  }

  private boolean startsSection(int position) {
    // For example, getHeaderId(3) == getHeaderId(2) means row 3 continues the section of row 2.
    return position == 0 || adapter.getHeaderId(position) != adapter.getHeaderId(position - 1);
  }

  /** The header of the row's section, created and bound once, laid out to the parent's width. */
  private View getHeader(RecyclerView parent, int position) {
    long id = adapter.getHeaderId(position);
    RecyclerView.ViewHolder holder = headers.get(id);
    if (holder == null) {
      holder = adapter.createHeaderViewHolder(parent);
      adapter.onBindHeaderViewHolder(holder, position);
      headers.put(id, holder);
    }
    View header = holder.itemView;
    // The layout manager knows the width already while the list is still being measured.
    int width = parent.getLayoutManager().getWidth() - parent.getPaddingLeft() - parent.getPaddingRight();
    // Re-measures only when a layout was requested or the width changed, for example after
    // rotation, so most draws skip it.
    if (header.isLayoutRequested() || header.getWidth() != width) {
      ViewGroup.LayoutParams lp = header.getLayoutParams();
      // A positive fixed height from the layout params is used exactly; otherwise the header takes
      // its natural height.
      header.measure(
          View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
          lp != null && lp.height > 0
              ? View.MeasureSpec.makeMeasureSpec(lp.height, View.MeasureSpec.EXACTLY)
              : View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
      header.layout(0, 0, header.getMeasuredWidth(), header.getMeasuredHeight());
    }
    return header;
  }
}
