/*
 * Inflates the help layout and wires its single button; all of the report work is done by
 * BugReporter when it is clicked.
 */
package com.jrummyapps.android.preferences.fragments;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.jrummyapps.android.resources.R;
import com.jrummyapps.android.util.BugReporter;

/** The Help tab: sends a bug report by e-mail. */
public class HelpFragment extends Fragment {

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    View view = inflater.inflate(R.layout.fragment_help, container, false);
    view.findViewById(R.id.help_send_bug_report).setOnClickListener(new View.OnClickListener() {
      @Override public void onClick(View v) {
        // A new report is built on every click, with the host activity as its context.
        BugReporter.builder(getActivity()).build().sendEmail();
      }
    });
    return view;
  }
}
