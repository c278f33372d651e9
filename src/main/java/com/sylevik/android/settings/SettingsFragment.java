/*
 * Shows the Settings screen: it binds four text views, creates a SettingsPresenter on first view
 * creation, asks it for version, storage and usage text, and shows what the presenter pushes back
 * through the view setters. It also reports a screen view to Google Analytics on each resume,
 * using the tracker fetched in onCreate. The presenter calls the text views synchronously, so
 * onCreateView must have bound them before onViewCreated makes the requests.
 */
package com.sylevik.android.settings;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.sylevik.android.FragmentBase;
import com.sylevik.android.R;
import com.sylevik.android.application.AycApplication;
import com.sylevik.android.util.CommonConstants;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

/**
 * Fragment for SettingsFragment.
 *
 */
public class SettingsFragment extends FragmentBase implements SettingsContract.View {

    private static final String TAG = SettingsFragment.class.getSimpleName();
    /**
     * DEBUG is true, so every setter and setPresenter call is logged.
     */
    private static final boolean DEBUG = true;

    private SettingsContract.Presenter mPresenter;

    private TextView mVersionTextView;
    private TextView mUsageTextView;
    private TextView mRetrievedTextView;
    private TextView mUsedMbTextView;


    private Tracker mTracker;

    /**
     * The arguments bundle is empty, and nothing in this fragment reads from it.
     */
    public static SettingsFragment newInstance() {

        SettingsFragment fragment = new SettingsFragment();

        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // onResume uses this tracker, and onCreate runs before onResume in the fragment lifecycle,
        // so it is set by then.
        mTracker = AycApplication.getInstance().getDefaultTracker();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        // Inflate the layout for this fragment
        View root = inflater.inflate(R.layout.fragment_settings, container, false);

        mVersionTextView = (TextView) root.findViewById(R.id.tv_app_version);
        mUsageTextView = (TextView) root.findViewById(R.id.tv_app_usage);
        mRetrievedTextView = (TextView) root.findViewById(R.id.tv_books_retrieved);
        mUsedMbTextView = (TextView) root.findViewById(R.id.tv_mb_used);

        return root;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // The presenter is kept across view recreation; only the first onViewCreated builds one.
        if (mPresenter == null) {
            getPresenter(this);
        }

        mPresenter.getVersionInfo();
        mPresenter.getMbUsedStats();
        // getRetrievedStats fills both the MB-used and the retrieved text views.
        mPresenter.getRetrievedStats();
        mPresenter.getUsageStats();

    }

    @Override
    public void onResume() {
        super.onResume();

        mTracker.setScreenName(CommonConstants.SETTINGS_SCREEN);
        mTracker.send(new HitBuilders.ScreenViewBuilder().build());
    }

    private void getPresenter(SettingsFragment settingsFragment) {
        if (DEBUG) Log.d(TAG, "getPresenter() called with: " + "settingsFragment = [" + settingsFragment + "]");
        // SettingsPresenter's constructor calls setPresenter on this fragment, which sets
        // mPresenter before this assignment stores the same object again.
        mPresenter = new SettingsPresenter(settingsFragment);
    }

    @Override
    public void setVersionInfo(String versionText) {
        if (DEBUG) Log.d(TAG, "setVersionInfo() called with: " + "versionText = [" + versionText + "]");

        mVersionTextView.setText(versionText);
    }

    @Override
    public void setUsageStats(String usageText) {
        if (DEBUG) Log.d(TAG, "setUsageStats() called with: " + "versionText = [" + usageText + "]");

        mUsageTextView.setText(usageText);
    }

    @Override
    public void setRetrievedStats(String retrievedText) {
        if (DEBUG) Log.d(TAG, "setRetrievedStats() called with: " + "versionText = [" + retrievedText + "]");

        mRetrievedTextView.setText(retrievedText);
    }

    @Override
    public void setMBusedStats(String usedMbStatsText) {
        if (DEBUG) Log.d(TAG, "setMBusedStats() called with: " + "versionText = [" + usedMbStatsText + "]");

        mUsedMbTextView.setText(usedMbStatsText);
    }

    @Override
    public void setPresenter(SettingsContract.Presenter presenter) {
        if (DEBUG) Log.d(TAG, "setPresenter() called with: " + "presenter = [" + presenter + "]");

        this.mPresenter = presenter;
    }

    @Override
    public boolean isActive() {
        // The presenter checks this before each setter call, so no text is pushed while the
        // fragment is not attached to its activity.
        return isAdded();
    }
}
