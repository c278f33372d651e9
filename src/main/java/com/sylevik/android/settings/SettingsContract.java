/*
 * Pairs the Settings view and presenter: the presenter's get calls compute display text and pass
 * it to the view's set methods, which show it.
 */
package com.sylevik.android.settings;

import com.sylevik.android.BasePresenter;
import com.sylevik.android.BaseView;

/**
 * Contract file for Settings screen.
 *
 */
public class SettingsContract {

    /**
     * View to support Settings
     */
    interface View extends BaseView<Presenter> {

        /**
         * Each setter receives text already formatted for display.
         */
        void setVersionInfo(final String versionInfo);

        void setUsageStats(final String usageStats);

        void setRetrievedStats(final String retrievedStats);

        void setMBusedStats(final String mbUsedStats);

    }

    /**
     * Presenter for Settings
     */
    interface Presenter extends BasePresenter {

        void getVersionInfo();

        void getUsageStats();

        void getRetrievedStats();

        void getMbUsedStats();

    }
}
