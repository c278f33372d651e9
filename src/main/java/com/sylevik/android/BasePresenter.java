/*
 * Empty marker interface that serves as the bound on BaseView's presenter type.
 */
package com.sylevik.android;

public interface BasePresenter {
}
