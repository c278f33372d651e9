/*
 * Gives every subclass activity do-nothing versions of the interaction listeners of five podcast
 * fragments: discovery, search, feed detail, episode detail and saved podcasts. Any of those
 * fragments can then be hosted, and a subclass overrides only the callbacks it acts on. A callback
 * that is not overridden is ignored without error.
 */
package com.sylevik.android;

import android.support.v7.app.AppCompatActivity;
import android.view.View;

import com.sylevik.android.podcasts.MySavedPodcastsFragment;
import com.sylevik.android.podcasts.PodcastDiscoveryFragment;
import com.sylevik.android.podcasts.PodcastEpisodeDetailFragment;
import com.sylevik.android.podcasts.PodcastFeedDetailFragment;
import com.sylevik.android.podcasts.PodcastSearchFragment;
import com.sylevik.android.podcasts.models.Podcast;
import com.sylevik.android.podcasts.models.PodcastEpisode;
import com.sylevik.android.podcasts.models.PodcastSearch;

/**
 * The base activity for all activities. Use it to implement interfaces common to all cases.
 */
public abstract class BaseActivity extends AppCompatActivity implements
        PodcastDiscoveryFragment.OnFragmentInteractionListener,
        PodcastSearchFragment.OnFragmentInteractionListener,
        PodcastFeedDetailFragment.OnFragmentInteractionListener,
        PodcastEpisodeDetailFragment.OnFragmentInteractionListener,
        MySavedPodcastsFragment.OnFragmentInteractionListener {

    @Override
    public void onMyPodcastsClicked() {

    }

    @Override
    public void onPodcastCategoryClicked(PodcastSearch searchTerm) {

    }

    /**
     * The type argument is passed through from the fragment. This default and the download default
     * below both drop it, so a subclass that needs it must override.
     */
    @Override
    public void onEpisodeClicked(PodcastEpisode episode, int type) {

    }

    /**
     * An override decides what the item, its position and sharedTransitionView mean for
     * navigation. Here all three are ignored.
     */
    @Override
    public void onPodcastClicked(Podcast item, int position, View sharedTransitionView) {

    }

    @Override
    public void onDownloadEpisode(PodcastEpisode episode, int type) {

    }

    @Override
    public void onMyPodcastClicked(Podcast podcast) {

    }
}
