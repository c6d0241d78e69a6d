/*
 * Shows the app's label and version name from AppContext in the about layout, formatting the
 * version through version_s. Tapping its button opens the open source libraries screen.
 */
package com.jrummyapps.android.preferences.fragments;

import android.app.Fragment;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.jrummyapps.android.app.AppContext;
import com.jrummyapps.android.preferences.activities.OpenSourceLibrariesActivity;
import com.jrummyapps.android.resources.R;

/** The About tab: the app's label and version, and a button to the open source libraries. */
public class AboutFragment extends Fragment {

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    // attachToRoot is false because the fragment manager adds the returned view to the container
    // itself.
    View view = inflater.inflate(R.layout.fragment_about, container, false);
    ((TextView) view.findViewById(R.id.about_app_name)).setText(AppContext.getAppLabel());
    ((TextView) view.findViewById(R.id.about_app_version))
        .setText(getString(R.string.version_s, AppContext.getPackageInfo().versionName));
    view.findViewById(R.id.about_libraries).setOnClickListener(new View.OnClickListener() {
      @Override public void onClick(View v) {
        startActivity(new Intent(getActivity(), OpenSourceLibrariesActivity.class));
      }
    });
    return view;
  }
}
