/*
 * Shows the podcast categories in a RecyclerView whose adapter is built in category mode, and a
 * search box; both report to the hosting activity through OnFragmentInteractionListener. A typed
 * search becomes a PodcastSearch whose url comes from PodcastSearchFragment.buildSearchUrl and is
 * sent as a custom search. After that the keyboard is hidden and a screen view named after the
 * term goes to the analytics tracker. The tracker is fetched in onCreate, before any view exists.
 * The listener is held only between onAttach and onDetach, and setUserVisibleHint tells the
 * activity each time the page becomes visible while attached.
 */
package com.sylevik.android.podcasts;

import android.content.Context;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

import com.sylevik.android.R;
import com.sylevik.android.application.AycApplication;
import com.sylevik.android.podcasts.models.PodcastSearch;
import com.sylevik.android.util.CommonConstants;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

/**
 * The podcasts page of the pager: the category list, whose LOCAL row is My Podcasts, and a search
 * box that opens the search results for the typed term.
 */
public class PodcastDiscoveryFragment extends PodcastFragmentBase {

    public static final String TAG = PodcastDiscoveryFragment.class.getSimpleName();

    private OnFragmentInteractionListener mListener;

    /**
     * Taken from the application's default tracker in onCreate and used only by the search
     * handler.
     */
    private Tracker mTracker;

    public static PodcastDiscoveryFragment newInstance() {
        return new PodcastDiscoveryFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mTracker = AycApplication.getInstance().getDefaultTracker();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_podcast_discovery, container, false);

        // true: the adapter fills itself with the category arrays.
        RecyclerView rv = (RecyclerView) v.findViewById(R.id.rv_podcast_categories);
        rv.setLayoutManager(new LinearLayoutManager(getActivity()));
        rv.setAdapter(new PodcastRVA(getActivity(), true, this));

        final EditText etSearch = (EditText) v.findViewById(R.id.et_search_podcast);
        etSearch.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int actionId, KeyEvent keyEvent) {
                // Stays false for every other action, so the editor keeps its own handling of
                // those.
                boolean handled = false;
                // Done, Next and Search all start a search, as in PodcastSearchFragment's box.
                if ((actionId == EditorInfo.IME_ACTION_DONE) || (actionId == EditorInfo.IME_ACTION_NEXT) || (actionId == EditorInfo.IME_ACTION_SEARCH)) {
                    String searchTerm = etSearch.getText().toString();
                    // Input made only of whitespace is consumed without starting a search.
                    if (!searchTerm.replaceAll("\\s+", "").equals("")) {
                        // The term is kept as typed, surrounding spaces included: " jazz " passes
                        // the whitespace check and is used unchanged both as searchTerm and for
                        // the url.
                        PodcastSearch search = new PodcastSearch();
                        search.searchTerm = searchTerm;
                        search.searchUrl = PodcastSearchFragment.buildSearchUrl(searchTerm);
                        // The activity is told before the keyboard is hidden and before the hit is
                        // sent.
                        mListener.onSearchPodcastClicked(search, true);
                        // HIDE_NOT_ALWAYS hides the keyboard unless it was shown with SHOW_FORCED.
                        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                        imm.hideSoftInputFromWindow(etSearch.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);

                        // Analytics tracking
                        mTracker.setScreenName(CommonConstants.PODCAST_SEARCH_SCREEN + searchTerm);
                        // The screen name is the constant with the raw term appended directly, so
                        // each distinct term gives a distinct screen name.
                        mTracker.send(new HitBuilders.ScreenViewBuilder().build());
                    }
                    // Any of the three actions is consumed even when no search started, so the
                    // editor does not also act on Done, Next or Search.
                    handled = true;
                }
                return handled;
            }
        });

        return v;
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        // The pager calls this also before attach, hence the null check.
        if (isVisibleToUser && mListener != null) {
            mListener.onFragmentVisible();
        }
        // The activity is told before the base class records the new hint.
        super.setUserVisibleHint(isVisibleToUser);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof OnFragmentInteractionListener) {
            mListener = (OnFragmentInteractionListener) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
    }

    @Override
    public void podcastCategoryClicked(PodcastSearch search, int position, View v) {
        // The base class's handling runs first, then the activity receives the search for the
        // category.
        super.podcastCategoryClicked(search, position, v);
        mListener.onPodcastCategoryClicked(search);
    }

    @Override
    public void myPodcastsClicked() {
        super.myPodcastsClicked();
        mListener.onMyPodcastsClicked();
    }

    /**
     * The hosting activity must implement this, as onAttach enforces.
     */
    public interface OnFragmentInteractionListener {
        void onMyPodcastsClicked();

        void onPodcastCategoryClicked(PodcastSearch search);

        /**
         * isCustom true: the search carries its own searchUrl, built from the typed term.
         */
        void onSearchPodcastClicked(PodcastSearch search, boolean isCustom);

        /**
         * Called from setUserVisibleHint each time the page turns visible while the fragment is
         * attached.
         */
        void onFragmentVisible();
    }
}
