/*
 * Declares an empty public class in the options package, with no members.
 */
package com.sylevik.android.options;

public class OptionsPresenter {

}
