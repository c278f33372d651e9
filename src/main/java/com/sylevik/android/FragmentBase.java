package com.sylevik.android;

import android.support.v4.app.Fragment;

/**
 * Use this class when implementing your own Fragment.
 */
public class FragmentBase extends Fragment {

}
