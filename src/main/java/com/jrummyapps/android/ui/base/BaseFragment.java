/*
 * Base fragment with a typed view lookup and access to the app theme's colours.
 */
package com.jrummyapps.android.ui.base;

import android.support.v4.app.Fragment;
import android.view.View;

import com.jrummyapps.android.theme.ResourceManager;

public class BaseFragment extends Fragment {

  /** The view with the id in this fragment's view, or null while the fragment has no view. */
  @SuppressWarnings("unchecked")
  public <T extends View> T findById(int id) {
    View view = getView();
    return view == null ? null : (T) view.findViewById(id);
  }

  /** The colours of the app theme. */
  public ResourceManager getColorScheme() {
    // Call while attached, so that getActivity() returns the activity whose ResourceManager is
    // used.
    return ResourceManager.getInstance(getActivity());
  }
}
