package com.sylevik.android.application;

import com.sylevik.android.datas.Datasource;

/**
 * Singleton provides EXCLUSIVE ACCESS TO A SINGLE DATASOURCE INSTANCE, so we don't create multiple datasources across the application.
 * This is an <i>application wide singleton with global access</i>.
 *
 * To use, invoke DatasourceSingleton.getInstance().getDatasource().
 */
public class DatasourceSingleton {
    private static DatasourceSingleton sInstance = null;
    private Datasource mDatasource = null;

    /**
     * The Datasource is built from the application context, so the first getInstance call must
     * come after AycApplication.onCreate.
     */
    private DatasourceSingleton() {
        mDatasource = new Datasource(AycApplication.getAppContext());
    }

    /**
     * The instance is created on the first call and reused afterwards.
     */
    public static DatasourceSingleton getInstance() {
        if (sInstance == null) {
            sInstance = new DatasourceSingleton();
        }
        return sInstance;
    }

    /**
     * Gets an instance to the datasource.
     * @return the datasource
     */
    public Datasource getDatasource() {
        return mDatasource;
    }
}
