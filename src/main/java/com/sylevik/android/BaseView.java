/*
 * A view gets its presenter through setPresenter and reports through isActive whether it is live.
 */
package com.sylevik.android;

public interface BaseView<T extends BasePresenter> {

    void setPresenter(T presenter);

    boolean isActive();
}
