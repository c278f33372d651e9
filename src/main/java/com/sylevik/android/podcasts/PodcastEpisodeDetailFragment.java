/*
 * Shows one episode, passed in as a Parcelable argument, and sends the user's actions to the
 * hosting activity. onCreate reads the episode and the type from the arguments and fetches the
 * analytics tracker. onCreateView fills the views from the episode, wires the download and back
 * controls, and records a screen view named after the episode title. The type decides which close
 * callback the back control calls, and it is passed back unchanged with a download, so the
 * activity can tell where the episode was opened from.
 */
package com.sylevik.android.podcasts;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.sylevik.android.R;
import com.sylevik.android.application.AycApplication;
import com.sylevik.android.podcasts.models.PodcastEpisode;
import com.sylevik.android.util.CommonConstants;
import com.sylevik.android.util.ImageUtil;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

/**
 * Fragment shows one episode: its art, title, date and description, with a button that
 * downloads it.
 * Use the {@link PodcastEpisodeDetailFragment#newInstance} factory method to
 * create an instance of this fragment.
 */
public class PodcastEpisodeDetailFragment extends Fragment {

    private static final String TAG = PodcastEpisodeDetailFragment.class.getSimpleName();

    private static final String ARG_EPISODE = "pedf.episode";
    private static final String ARG_TYPE = "pedf.type";

    /**
     * Read in onCreate and used in onCreateView without a null check, so the fragment must be
     * created through newInstance with an episode.
     */
    private PodcastEpisode mEpisode;

    /**
     * Any value other than MORE_EPISODES_TYPE, including the default 0 when there are no
     * arguments, makes back call onCloseEpisodeDetailFragment.
     */
    private int mType;

    private OnFragmentInteractionListener mListener;

    private Tracker mTracker;

    /**
     * The type is PodcastFeedDetailFragment.FEED_TYPE for an episode from a feed, or
     * MORE_EPISODES_TYPE for one from the player's more episodes; it is passed back with the
     * download and chooses the close callback.
     */
    public static PodcastEpisodeDetailFragment newInstance(PodcastEpisode episode, int type) {
        PodcastEpisodeDetailFragment fragment = new PodcastEpisodeDetailFragment();
        Bundle args = new Bundle();
        args.putParcelable(ARG_EPISODE, episode);
        args.putInt(ARG_TYPE, type);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            mEpisode = getArguments().getParcelable(ARG_EPISODE);
            mType = getArguments().getInt(ARG_TYPE);
        }
        mTracker = AycApplication.getInstance().getDefaultTracker();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_podcast_episode_detail, container, false);

        ((TextView) v.findViewById(R.id.tv_episode_title)).setText(mEpisode.getEpisodeTitle());
        ((TextView) v.findViewById(R.id.tv_episode_date)).setText(mEpisode.getEpisodePubDisplayString());
        ((TextView) v.findViewById(R.id.tv_episode_description)).setText(mEpisode.getEpisodeDescription());
        ImageUtil.loadImage(mEpisode.getEpisodeDetailImage(), (ImageView) v.findViewById(R.id.iv_episode_art));

        Button download = (Button) v.findViewById(R.id.btn_download_episode);
        download.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Only the activity's callback runs; the fragment stays open after a download
                // click.
                mListener.onDownloadEpisode(mEpisode, mType);
            }
        });

        v.findViewById(R.id.iv_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // With mType equal to MORE_EPISODES_TYPE the player's close is called; FEED_TYPE
                // or any other value takes the feed close.
                if (mType == PodcastFeedDetailFragment.MORE_EPISODES_TYPE) {
                    mListener.onCloseMoreEpisodeDetailFragment();
                } else {
                    mListener.onCloseEpisodeDetailFragment();
                }
            }
        });

        // Sent from onCreateView, so each new view of the same fragment, such as after a return
        // from the back stack, sends another hit.
        mTracker.setScreenName(CommonConstants.PODCAST_EPISODE_DETAIL_SCREEN + mEpisode.getEpisodeTitle());
        mTracker.send(new HitBuilders.ScreenViewBuilder().build());

        return v;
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

    /**
     * The hosting activity must implement this, as onAttach enforces.
     */
    public interface OnFragmentInteractionListener {
        void onDownloadEpisode(PodcastEpisode episode, int type);

        void onCloseEpisodeDetailFragment();

        void onCloseMoreEpisodeDetailFragment();
    }
}
