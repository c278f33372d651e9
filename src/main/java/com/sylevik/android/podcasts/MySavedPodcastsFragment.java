/*
 * Shows the saved podcasts in a vertical RecyclerView and passes a tapped one to the hosting
 * activity. onCreateView builds the adapter empty and keeps it in a field, and onViewCreated then
 * fills it from the datasource, so the adapter exists before the list is read. A tap first runs
 * the base class's podcastClicked and then calls the activity's onMyPodcastClicked.
 */
package com.sylevik.android.podcasts;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.sylevik.android.R;
import com.sylevik.android.application.DatasourceSingleton;
import com.sylevik.android.podcasts.models.Podcast;

import java.util.ArrayList;

/**
 * Fragment lists the podcasts saved to My Podcasts. Its back control calls the activity's
 * closeMySavedPodcastFragment through android:onClick in the layout.
 */
public class MySavedPodcastsFragment extends PodcastFragmentBase {

    private static final String TAG = MySavedPodcastsFragment.class.getSimpleName();

    /**
     * Set in onAttach and cleared in onDetach, so it is null whenever the fragment is not
     * attached.
     */
    private OnFragmentInteractionListener mListener;

    private PodcastRVA mPodcastAdapter;

    public static MySavedPodcastsFragment newInstance() {
        return new MySavedPodcastsFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_my_saved_podcasts, container, false);

        // Kept in a field because onViewCreated, which runs after this view is returned, fills it.
        mPodcastAdapter = new PodcastRVA(getActivity(), this);
        RecyclerView rv = (RecyclerView) v.findViewById(R.id.rv_my_podcasts);
        rv.setLayoutManager(new LinearLayoutManager(getActivity()));
        rv.setAdapter(mPodcastAdapter);

        return v;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Read once; the list is not refreshed while the fragment stays open.
        mPodcastAdapter.setItemList(DatasourceSingleton.getInstance().getDatasource()
                .getMySavedPodcasts(new ArrayList<Podcast>()));
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Any context that does not implement the listener makes attach fail with a
        // RuntimeException naming that context.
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
    public void podcastClicked(Podcast item, int position, View v) {
        // The base class's handling runs before the activity hears of the tap.
        super.podcastClicked(item, position, v);
        mListener.onMyPodcastClicked(item);
    }

    /**
     * The hosting activity must implement this, as onAttach enforces.
     */
    public interface OnFragmentInteractionListener {
        void onMyPodcastClicked(Podcast podcast);
    }
}
