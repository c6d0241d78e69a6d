/*
 * Shows a fixed accordion list of FAQ and terminology entries under sticky section headers. Each
 * entry in the static table holds three string resources: section header, question and answer.
 * expandedStates keeps one open or closed flag per entry, indexed by position. The constructor
 * restores the flags from a saved Bundle, clicks on a title toggle them with animation, and
 * saveState writes them back under the same key, so open entries survive recreation.
 */
package com.jrummyapps.safetynetchecker.adapters;

import android.graphics.PorterDuff;
import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.jrummyapps.android.analytics.Analytics;
import com.jrummyapps.android.theme.ResourceManager;
import com.jrummyapps.android.util.ViewAnimations;
import com.jrummyapps.android.widget.stickyheaders.StickyHeaderAdapter;
import com.jrummyapps.safetynetchecker.R;
import com.jrummyapps.safetynetchecker.utils.ItemViewHolder;

import java.util.LinkedList;
import java.util.List;

/** Shows a list of frequently asked questions */
public class FaqAdapter extends RecyclerView.Adapter implements StickyHeaderAdapter {

  /**
   * Each array is {header, question, answer}. Entries with the same header sit together, giving 8
   * FAQ entries followed by 14 terminology entries. The list is static, so it is filled once per
   * class load and shared by every adapter.
   */
  private static final List<Integer[]> entries = new LinkedList<>();

  static {
    entries.add(new Integer[] {R.string.frequently_asked_questions, R.string.what_is_safety_net, R.string.what_is_safety_net_value});
    entries.add(new Integer[] {R.string.frequently_asked_questions, R.string.what_is_safety_net_checker, R.string.what_is_safety_net_checker_value});
    entries.add(new Integer[] {R.string.frequently_asked_questions, R.string.why_use_safety_net_checker, R.string.why_use_safety_net_checker_value});
    entries.add(new Integer[] {R.string.frequently_asked_questions, R.string.what_is_root, R.string.what_is_root_value});
    entries.add(new Integer[] {R.string.frequently_asked_questions, R.string.root_and_security, R.string.root_and_security_value});
    entries.add(new Integer[] {R.string.frequently_asked_questions, R.string.benefits_of_root, R.string.benefits_of_root_value});
    entries.add(new Integer[] {R.string.frequently_asked_questions, R.string.disadvantages_to_rooting, R.string.disadvantages_to_rooting_value});
    entries.add(new Integer[] {R.string.frequently_asked_questions, R.string.can_i_unroot_my_device, R.string.can_i_unroot_my_device_value});
    entries.add(new Integer[] {R.string.terminology, R.string.terminology_rom, R.string.terminology_rom_value});
    entries.add(new Integer[] {R.string.terminology, R.string.terminology_kernel, R.string.terminology_kernel_value});
    entries.add(new Integer[] {R.string.terminology, R.string.terminology_radio, R.string.terminology_radio_value});
    entries.add(new Integer[] {R.string.terminology, R.string.terminology_flash, R.string.terminology_flash_value});
    entries.add(new Integer[] {R.string.terminology, R.string.terminology_brick, R.string.terminology_brick_value});
    entries.add(new Integer[] {R.string.terminology, R.string.terminology_bootloader, R.string.terminology_bootloader_value});
    entries.add(new Integer[] {R.string.terminology, R.string.terminology_recovery, R.string.terminology_recovery_value});
    entries.add(new Integer[] {R.string.terminology, R.string.terminology_nandroid, R.string.terminology_nandroid_value});
    entries.add(new Integer[] {R.string.terminology, R.string.terminology_fastboot, R.string.terminology_fastboot_value});
    entries.add(new Integer[] {R.string.terminology, R.string.terminology_adb, R.string.terminology_adb_value});
    entries.add(new Integer[] {R.string.terminology, R.string.terminology_s_off, R.string.terminology_s_off_value});
    entries.add(new Integer[] {R.string.terminology, R.string.terminology_ruu_sbf_and_ops, R.string.terminology_ruu_sbf_and_ops_value});
    entries.add(new Integer[] {R.string.terminology, R.string.terminology_safety_net_test, R.string.terminology_safety_net_test_value});
    entries.add(new Integer[] {R.string.terminology, R.string.terminology_safety_net_helper, R.string.terminology_safety_net_helper_value});
  }

  /**
   * One flag per entry, in the same order as entries; binds and clicks index it by adapter
   * position.
   */
  private final boolean[] expandedStates;

  @Override public RecyclerView.ViewHolder createHeaderViewHolder(ViewGroup parent) {
    return createSectionHeaderViewHolder(parent);
  }

  // binds an item view
  @Override public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
    bindItemViewHolder((ItemViewHolder) holder, position);
  }

  @Override public void onBindHeaderViewHolder(RecyclerView.ViewHolder holder, int position) {
    bindSectionHeaderViewHolder((ItemViewHolder) holder, position);
  }

  // creates an item view
  @Override public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
    return createItemViewHolder(parent, viewType);
  }

  public FaqAdapter(Bundle savedState) {
    setHasStableIds(true);
    if (savedState == null) {
      // A new boolean array is all false, so a fresh adapter starts with every entry collapsed.
      expandedStates = new boolean[entries.size()];
    } else {
      // Restores the array that saveState wrote under the same "expanded_views" key.
      expandedStates = savedState.getBooleanArray("expanded_views");
    }
  }

  public ItemViewHolder createItemViewHolder(ViewGroup parent, int viewType) {
    View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.cardview_accordion, parent, false);
    return new ItemViewHolder(view);
  }

  public void bindItemViewHolder(final ItemViewHolder holder, final int position) {
    Integer[] entry = entries.get(position);
    final TextView title = holder.getView(R.id.accordian_title);
    final ImageView icon = holder.getView(R.id.accordian_icon);
    final TextView text = holder.getView(R.id.text);
    final View divider = holder.getView(R.id.divider);

    // The strings are parsed as HTML, so markup in the resources shows as styled text.
    title.setText(Html.fromHtml(holder.getContext().getString(entry[1])));
    text.setText(Html.fromHtml(holder.getContext().getString(entry[2])));

    // Every bind first resets the row to collapsed, since the holder may come from an expanded
    // row; the saved flag is applied just after.
    icon.setColorFilter(ResourceManager.getInstance().getAccentColor(), PorterDuff.Mode.SRC_ATOP);
    icon.setImageResource(R.drawable.ic_chevron_right_white_24dp);
    divider.setVisibility(View.GONE);
    text.setVisibility(View.GONE);

    // expand any views which should be expanded
    if (expandedStates[position]) {
      // A duration of 0 sets the chevron's final angle at once: 90 degrees when open, 0 when
      // closed.
      ViewAnimations.rotate(icon, 0, 90, 0);
      divider.setVisibility(View.VISIBLE);
      text.setVisibility(View.VISIBLE);
    } else {
      ViewAnimations.rotate(icon, 90, 0, 0);
      divider.setVisibility(View.GONE);
      text.setVisibility(View.GONE);
    }

    // A new listener is set on each bind so it captures this holder's views. It reads
    // getAdapterPosition at click time rather than the position given to this bind.
    title.setOnClickListener(new View.OnClickListener() {
      @Override public void onClick(View v) {
        // The text's visibility, not the stored flag, decides whether this click opens or closes
        // the entry.
        if (text.getVisibility() != View.VISIBLE) {
          expandedStates[holder.getAdapterPosition()] = true;
          // Analytics is sent only when an entry opens, with the question text as shown.
          Analytics.event("faqs")
                   .put("faq", title.getText())
                   .send();
          ViewAnimations.expand(text);
          // Rotates over 250 ms, unlike the instant rotation used in bind.
          ViewAnimations.rotate(icon, 0, 90, 250);
          divider.setVisibility(View.VISIBLE);
        } else {
          expandedStates[holder.getAdapterPosition()] = false;
          ViewAnimations.collapse(text);
          ViewAnimations.rotate(icon, 90, 0, 250);
          divider.setVisibility(View.GONE);
        }
      }
    });
  }


  public ItemViewHolder createSectionHeaderViewHolder(ViewGroup parent) {
    ResourceManager resMgr = ResourceManager.getInstance(parent.getContext());
    View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.section_header, parent, false);
    view.setBackgroundColor(resMgr.getBackgroundColor());
    view.findViewById(R.id.section_divider).setBackgroundColor(resMgr.getAccentColor());
    return new ItemViewHolder(view);
  }

  public void bindSectionHeaderViewHolder(ItemViewHolder holder, int position) {
    holder.setTextRes(R.id.section_text, (int) getHeaderId(position));
  }

  @Override public long getHeaderId(int position) {
    // The header id is the entry's section string resource, so all entries in one section share an
    // id.
    return entries.get(position)[0];
  }

  // item count
  @Override public int getItemCount() {
    return entries.size();
  }

  // item id
  @Override public long getItemId(int position) {
    // The position works as a stable id because the entry table is filled once in the static block
    // and never changed afterwards.
    return position;
  }

  public void saveState(Bundle outState) {
    // Passing this Bundle back to the constructor restores which entries are open.
    outState.putBooleanArray("expanded_views", expandedStates);
  }
}
