/*
 * Shows the FAQ as a vertical RecyclerView whose new rows slide in while scrolling. Its state goes
 * through the Bundle in two parts: the layout manager's scroll position under "state", written in
 * onSaveInstanceState and read back by restoreState, and the adapter's own part, written by
 * saveState and read in the FaqAdapter constructor.
 */
package com.jrummyapps.safetynetchecker.fragments;

import android.os.Bundle;
import android.os.Parcelable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.jrummyapps.android.recycler.decoration.AdapterDecoration;
import com.jrummyapps.android.ui.base.BaseFragment;
import com.jrummyapps.android.widget.jazzylistview.JazzyScrollListener;
import com.jrummyapps.safetynetchecker.R;
import com.jrummyapps.safetynetchecker.adapters.FaqAdapter;

public class FaqFragment extends BaseFragment {

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup parent, Bundle savedInstanceState) {
    // The layout must hold a RecyclerView with the id recyclerview, which findById looks up.
    return inflater.inflate(R.layout.recyclerview, parent, false);
  }

  @Override
  public void onViewCreated(View view, Bundle savedInstanceState) {
    super.onViewCreated(view, savedInstanceState);
    // A new listener for each view: its first scroll callback only records the visible rows, so
    // the rows shown when the view is built do not slide in.
    JazzyScrollListener jazzyHelper = new JazzyScrollListener();
    // The adapter reads its own state from the Bundle; the other half is saveState in onSaveInstanceState().
    FaqAdapter adapter = new FaqAdapter(savedInstanceState);

    jazzyHelper.setTransitionEffect(JazzyScrollListener.SLIDE_IN);

    RecyclerView recyclerView = findById(R.id.recyclerview);

    recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
    recyclerView.setAdapter(adapter);
    // The decoration gets the same adapter instance that fills the list.
    recyclerView.addItemDecoration(new AdapterDecoration(adapter));
    recyclerView.addOnScrollListener(jazzyHelper);

    // Must follow setLayoutManager, because restoreState restores the layout manager's scroll
    // state.
    restoreState(savedInstanceState);
  }

  @Override
  public void onSaveInstanceState(Bundle outState) {
    super.onSaveInstanceState(outState);
    // The list is found again through the fragment's view, because no field keeps it.
    RecyclerView recyclerView = findById(R.id.recyclerview);
    // The key "state" must match the one read in restoreState.
    outState.putParcelable("state", recyclerView.getLayoutManager().onSaveInstanceState());
    ((FaqAdapter) recyclerView.getAdapter()).saveState(outState);
  }

  public void restoreState(Bundle savedInstanceState) {
    // On first creation the bundle is null and the list starts at the top.
    if (savedInstanceState != null) {
      RecyclerView recyclerView = findById(R.id.recyclerview);
      Parcelable state = savedInstanceState.getParcelable("state");
      recyclerView.getLayoutManager().onRestoreInstanceState(state);
    }
  }
}
