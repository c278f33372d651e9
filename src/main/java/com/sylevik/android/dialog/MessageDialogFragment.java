/*
 * Declares a public class with no fields, constructors or methods.
 */
package com.sylevik.android.dialog;

public class MessageDialogFragment {
}
