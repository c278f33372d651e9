/*
 * Declares an empty model type that holds no state and defines no behaviour.
 */
package com.sylevik.android.models;

public class BookItem {
}
