/*
 * Shows the help screen and gives its five entries click handlers. Three open fixed help pages
 * through NetworkHelper. The support and feedback entries each open a share chooser for a
 * prefilled plain-text message that names the app, its version, the device model and the Android
 * release. Creating the view also records a screen view through the app's analytics.
 */
package com.selsator.remotecontrolcollection.info;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import com.selsator.remotecontrolcollection.MobileApp;
import com.selsator.remotecontrolcollection.R;
import com.selsator.remotecontrolcollection.helper.DataHelper;
import com.selsator.remotecontrolcollection.network.NetworkHelper;

public class FragmentHelp extends Fragment {

    /**
     * Set in onCreateView from the hosting activity's application.
     */
    MobileApp app;
    /**
     * Inflated layout; setupUI looks up every button inside it.
     */
    View helpFragment;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // getActivity() is expected to be non-null during onCreateView, and the cast requires the
        // application to be a MobileApp.
        app = ((MobileApp) getActivity().getApplication());

        helpFragment = inflater.inflate(R.layout.fragment_help, container, false);

        // Must follow the inflate call, because setupUI calls findViewById on helpFragment.
        setupUI();
        app.getAnalytics().trackScreenView(getClass().getName());

        return helpFragment;
    }

    private void setupUI() {
        // Each link handler asks for the fragment's activity at click time rather than storing it.
        helpFragment.findViewById(R.id.helpConnect).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                NetworkHelper.openWebsite("http://help-site.example/help/connect/?ref=app", getActivity());
            }
        });

        helpFragment.findViewById(R.id.helpTroubleshooting).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                NetworkHelper.openWebsite("http://help-site.example/help/troubleshooting/?ref=app", getActivity());
            }
        });

        helpFragment.findViewById(R.id.helpFAQ).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                NetworkHelper.openWebsite("http://help-site.example/help/faq/?ref=app", getActivity());
            }
        });

        helpFragment.findViewById(R.id.helpSupport).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // ACTION_SEND with text/plain lets the chooser offer any app that accepts shared
                // text, not only mail clients.
                Intent sendIntent = new Intent(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                // EXTRA_EMAIL takes an array of addresses, so the single recipient is wrapped in a
                // String array.
                sendIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{"support@help-site.example"});
                sendIntent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.app_name) + " Support");
                // The body ends with blank lines so the user types the problem below the generated
                // device details.
                sendIntent.putExtra(Intent.EXTRA_TEXT,
                        "I'm using " + getString(R.string.app_name) + " version " + DataHelper.getAppVersion(getActivity().getApplication())
                                + " on my " + Build.MODEL + " (Android " + Build.VERSION.RELEASE + ") and need some support. My Problem is:\n\n\n\n");
                startActivity(Intent.createChooser(sendIntent, "Ask for support"));
            }
        });

        helpFragment.findViewById(R.id.helpFeedback).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Same as the support handler except for the address, the subject suffix, the
                // closing sentence and the chooser title.
                Intent sendIntent = new Intent(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{"feedback@help-site.example"});
                sendIntent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.app_name) + " Feedback");
                sendIntent.putExtra(Intent.EXTRA_TEXT,
                        "I'm using " + getString(R.string.app_name) + " version " + DataHelper.getAppVersion(getActivity().getApplication())
                                + " on my " + Build.MODEL + " (Android " + Build.VERSION.RELEASE + ") and want to give the following feedback:\n\n\n\n");
                startActivity(Intent.createChooser(sendIntent, "Send feedback"));
            }
        });
    }

}
