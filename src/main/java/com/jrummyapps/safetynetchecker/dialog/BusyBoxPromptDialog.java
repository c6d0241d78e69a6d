/*
 * Shows a dialog that cannot be cancelled, asking whether to install BusyBox. Each button sends an
 * analytics event, posts PromptDismissedEvent on the default EventBus so subscribers learn the
 * prompt is gone, and dismisses the dialog. The yes button also tries to open an installer app
 * first. onStart, which runs once the dialog is showing, tints the negative button and ties a
 * checkbox from the custom layout to the prompt_install_busybox preference.
 */
package com.jrummyapps.safetynetchecker.dialog;

import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;

import com.crashlytics.android.Crashlytics;
import com.jrummyapps.android.analytics.Analytics;
import com.jrummyapps.android.binaries.tools.BusyBox;
import com.jrummyapps.android.prefs.Prefs;
import com.jrummyapps.android.theme.ResourceManager;
import com.jrummyapps.android.util.IntentUtils;
import com.jrummyapps.safetynetchecker.R;

import org.greenrobot.eventbus.EventBus;

public class BusyBoxPromptDialog extends DialogFragment {

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Marking both the fragment and the dialog non-cancelable stops back presses and outside
        // taps from closing it. The prompt therefore ends only through a button, and each button
        // posts PromptDismissedEvent.
        setCancelable(false);
        return new AlertDialog.Builder(getActivity())
                .setCancelable(false)
                .setView(R.layout.alertdialog_checkbox)
                .setTitle(R.string.install_busybox)
                .setMessage(R.string.dialog_install_busybox)
                .setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Analytics.event("dismissed busybox prompt").send();
                        EventBus.getDefault().post(new PromptDismissedEvent());
                        dialog.dismiss();
                    }
                })
                .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Analytics.event("opened busybox prompt").send();
                        // Any exception from the package lookup or startActivity is logged to
                        // Crashlytics and swallowed, so the event post and dismiss below still
                        // run.
                        try {
                            PackageManager pm = getActivity().getPackageManager();
                            // The fallback order is the free app's launch intent, then the pro
                            // app's, then a store intent for the free package. For example, if
                            // only the pro app is installed, the first lookup returns null and the
                            // second returns its intent.
                            BusyBox.Installer installer = BusyBox.Installer.JRUMMY_APPS;
                            Intent intent = pm.getLaunchIntentForPackage(installer.packageName);
                            if (intent == null) {
                                intent = pm.getLaunchIntentForPackage(installer.proPackageName);
                                if (intent == null) intent = IntentUtils.marketIntent(installer.packageName);
                            }
                            startActivity(intent);
                        } catch (Exception e) {
                            Crashlytics.logException(e);
                        }
                        EventBus.getDefault().post(new PromptDismissedEvent());
                        dialog.dismiss();
                    }
                }).create();
    }

    @Override
    public void onStart() {
        super.onStart();
        // Running after super.onStart matters, because the DialogFragment shows its dialog there,
        // and only then are the button and the checkbox view available.
        AlertDialog alertDialog = (AlertDialog) getDialog();
        Button negativeButton = alertDialog.getButton(DialogInterface.BUTTON_NEGATIVE);
        negativeButton.setTextColor(ResourceManager.getInstance(getActivity()).getAccentColor());

        CheckBox checkBox = getDialog().findViewById(R.id.checkbox);
        checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // A checked box means do not prompt again, so the stored value is the inverse.
                // Checking writes false and unchecking writes true.
                Prefs.getInstance().putBoolean("prompt_install_busybox", !isChecked);
            }
        });
    }

    public static final class PromptDismissedEvent {

    }
}
