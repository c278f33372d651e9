/*
 * Abstract fragment base that gives empty bodies to the RecyclerViewClickListener callbacks it
 * overrides, so subclasses override only the events they handle, as PodcastFeedDetailFragment does
 * for episode clicks.
 */
package com.sylevik.android.podcasts;

import android.support.v4.app.Fragment;
import android.view.View;

import com.sylevik.android.podcasts.models.Podcast;
import com.sylevik.android.podcasts.models.PodcastEpisode;
import com.sylevik.android.podcasts.models.PodcastSearch;

abstract class PodcastFragmentBase extends Fragment implements PodcastRVA.RecyclerViewClickListener {
    @Override
    public void podcastClicked(Podcast item, int position, View v) {
        
    }

    @Override
    public void saveToMyPodcastsClicked(Podcast item, int position, View v) {

    }

    @Override
    public void podcastEpisodeClicked(PodcastEpisode item, int position, View v) {

    }

    @Override
    public void activeDownloadClicked(int position, View v) {

    }

    @Override
    public void podcastCategoryClicked(PodcastSearch search, int position, View v) {

    }

    @Override
    public void myPodcastsClicked() {

    }

}
