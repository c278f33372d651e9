/*
 * Shows one podcast as a header with artwork, a blurred backdrop, the title and description, a
 * subscribe toggle backed by the datasource, and a list of episodes read from the podcast's RSS
 * feed. newInstance packs the podcast and a screen type into the arguments, onCreate unpacks them,
 * onCreateView builds the header, and onViewCreated attaches the episode adapter and starts
 * getPodcastFeed. That method either runs an iTunes search that rewrites mPodcast's fields before
 * fetching the RSS, or fetches the RSS directly. Volley delivers replies, parsing runs on an
 * AsyncTask thread, and results return to the UI thread only while the fragment is added. The
 * hosting activity must implement OnFragmentInteractionListener.
 */
package com.sylevik.android.podcasts;

import android.content.Context;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Looper;
import android.support.annotation.Nullable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.sylevik.android.R;
import com.sylevik.android.application.AycApplication;
import com.sylevik.android.application.DatasourceSingleton;
import com.sylevik.android.application.VolleySingleton;
import com.sylevik.android.datas.Datasource;
import com.sylevik.android.podcasts.models.Podcast;
import com.sylevik.android.podcasts.models.PodcastEpisode;
import com.sylevik.android.util.CommonConstants;
import com.sylevik.android.util.ImageUtil;
import com.sylevik.android.util.transformation.BlurTransform;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.StringRequest;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.squareup.picasso.Picasso;

import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.jsoup.Jsoup;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

/**
 * A simple {@link Fragment} subclass.
 * Activities that create an instance of this fragment must implement
 * the {@link PodcastFeedDetailFragment.OnFragmentInteractionListener} interface
 * to handle interaction events.
 * Use the {@link PodcastFeedDetailFragment#newInstance} factory method to
 * create an instance of this fragment.
 */
public class PodcastFeedDetailFragment extends PodcastFragmentBase {


    /**
     * ARG_PODCAST and ARG_TYPE are the keys newInstance writes and onCreate reads back.
     */
    private static final String ARG_PODCAST = "pfdf.podcast";
    private static final String ARG_FEED_URL = "pfdf.feedUrl";
    private static final String ARG_ARTWORK_URL = "pfdf.artworkUrl";
    private static final String ARG_PODCAST_TITLE = "pfdf.podcastTitle";
    private static final String ARG_PODCAST_DESC = "pfdf.podcastDescription";
    private static final String ARG_TYPE = "pfdf.type";
    /**
     * getPodcastFeed sends any feed URL that contains this substring through the iTunes search
     * path; the match is case-sensitive.
     */
    private static final String ITUNES = "itunes";
    private static final String FEEDBURNER = "feedburner";
    private static final String FALLBACK = "";

    /**
     * Set in onCreate only when arguments exist; it answers whether the podcast is saved and
     * stores subscribe and unsubscribe changes.
     */
    private Datasource mDatasource;

    private Tracker mTracker;

    /**
     * mType holds one of these two values; it picks which close callback the back button fires and
     * is passed on with each episode click.
     */
    public static final int FEED_TYPE = 0;
    public static final int MORE_EPISODES_TYPE = 1;

    private int mType;

    /**
     * Shared with background threads: podcastSearch overwrites its fields, the RSS parse reads its
     * artwork URL, and checkUpdateText replaces its description.
     */
    private Podcast mPodcast;

    private OnFragmentInteractionListener mListener;

    private TextView mtvDesc;

    /**
     * The label names the action the next click performs; the button stays blank and unclickable
     * until getSavedStatus has read the stored state.
     */
    private Button mBtnSubsription;

    private PodcastRVA mEpisodeAdapter;
    private ProgressBar mProgress;

    private ImageView mBack;

    public PodcastFeedDetailFragment() {
        // Required empty public constructor
    }

    /**
     * type should be FEED_TYPE or MORE_EPISODES_TYPE; the podcast travels in the arguments as a
     * Parcelable.
     */
    public static PodcastFeedDetailFragment newInstance(Podcast podcast, int type) {
        PodcastFeedDetailFragment fragment = new PodcastFeedDetailFragment();
        Bundle args = new Bundle();
        args.putParcelable(ARG_PODCAST, podcast);
        args.putInt(ARG_TYPE, type);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without arguments, mType keeps its default 0, which equals FEED_TYPE.
        if (getArguments() != null) {
            Bundle args = getArguments();
            mDatasource = DatasourceSingleton.getInstance().getDatasource();
            mPodcast = args.getParcelable(ARG_PODCAST);
            mType = args.getInt(ARG_TYPE);
        }
        AycApplication application = AycApplication.getInstance();
        mTracker = application.getDefaultTracker();

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v =  inflater.inflate(R.layout.fragment_podcast_feed_detail, container, false);
        TextView tvTitle = (TextView)v.findViewById(R.id.tv_title);
        mtvDesc = (TextView)v.findViewById(R.id.tv_description_pfdf);

        mBtnSubsription  = (Button)v.findViewById(R.id.btn_save_podcast);
        mProgress = (ProgressBar)v.findViewById(R.id.podcast_detail_progress);
        mBack = (ImageView)v.findViewById(R.id.iv_back);

        // Relies on mListener, which onAttach sets; for example, a fragment created with
        // MORE_EPISODES_TYPE asks the host to close the more-episodes screen.
        mBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(mType == MORE_EPISODES_TYPE){
                    mListener.onCloseMoreEpisodesFragment();
                }else {
                    mListener.onClosePodcastFeedDetailFragment();
                }
            }
        });
        // The progress bar stays visible until the RSS parse finishes and hides it on the UI
        // thread, or a request fails.
        showProgress(true);

        // The button starts blank and unclickable, so a click cannot act before getSavedStatus in
        // onViewCreated knows whether the podcast is already saved.
        if(mPodcast != null){
            mBtnSubsription.setTag(mPodcast);
            mBtnSubsription.setText("");
            mBtnSubsription.setClickable(false);
            mBtnSubsription.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if(mPodcast != null) {
                        // The isSubscribed flag decides the action: an unsaved podcast is saved
                        // and the label switches to the removal action, and the reverse happens
                        // for a saved one.
                        if (!mPodcast.isSubscribed()) {
                            saveToMyPodcasts(mPodcast, true);
                            mBtnSubsription.setText("Remove from My Podcasts");
                        } else {
                            removeFromMyPodcasts(mPodcast);
                            mBtnSubsription.setText("Save to My Podcasts");
                        }
                    }
                }
            });
        }
        ImageView nivArt = (ImageView)v.findViewById(R.id.niv_artwork);
        ImageView nivBack =  (ImageView)v.findViewById(R.id.niv_background);

        loadImage(nivArt,nivBack,mPodcast.getCoverArtUrl());

        tvTitle.setText(mPodcast.getTitle());
        // The screen name is the shared constant followed by the podcast title, so each podcast is
        // reported under its own screen name.
        mTracker.setScreenName(CommonConstants.PODCAST_EPISODES_SCREEN + mPodcast.getTitle());
        mTracker.send(new HitBuilders.ScreenViewBuilder().build());

        // Jsoup turns the HTML description into plain text, so "<p>News &amp; views</p>" is shown
        // as "News & views".
        mtvDesc.setText(Jsoup.parse(mPodcast.getDescription()).text());


        return v;
    }

    private void showProgress(boolean show){
        if(show){
            mProgress.setVisibility(View.VISIBLE);
        }else{
            mProgress.setVisibility(View.GONE);
        }
    }

    @Override
    public void activeDownloadClicked(int position, View v) {
        super.activeDownloadClicked(position, v);

    }

    /**
     * getSavedStatus needs the button that onCreateView found, and the adapter is attached before
     * the fetch starts so the callback that fills it always has a target.
     */
    @Override
    public void onViewCreated(View v, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(v, savedInstanceState);
        getSavedStatus(mPodcast);

        mEpisodeAdapter = new PodcastRVA(getActivity(),false,this);

        RecyclerView rv = (RecyclerView)v.findViewById(R.id.rv_podcast_episode_recycler);

        LinearLayoutManager lm = new LinearLayoutManager(getActivity());
        // With nested scrolling off, the list does not take part in nested scrolling with its
        // enclosing layout.
        rv.setNestedScrollingEnabled(false);
        rv.setLayoutManager(lm);
        rv.setAdapter(mEpisodeAdapter);
        getPodcastFeed(mPodcast.getEpisodeFeedUrl());

    }

    /**
     * The same URL fills both views: the artwork plainly and the background through BlurTransform.
     */
    private void loadImage(ImageView nivArt, ImageView nivBack, String artWorkUrl) {

        ImageUtil.loadImage(artWorkUrl, nivArt);
        ImageUtil.loadImageWithTransformation(artWorkUrl,nivBack,new BlurTransform(getContext()));
    
        Picasso.with(AycApplication.getAppContext()).load(artWorkUrl).into(nivArt);


    }

    /**
     * mListener is set here and cleared in onDetach; a host that does not implement the interface
     * makes attachment fail with a RuntimeException.
     */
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
     * Forwards the episode with mType so the host knows which screen the click came from.
     */
    @Override
    public void podcastEpisodeClicked(PodcastEpisode episode, int position, View v) {
        super.podcastEpisodeClicked(episode, position, v);
        mListener.onEpisodeClicked(episode,mType);

    }



    /**
     * The datasource is updated first, then the in-memory flag that the button handler reads on
     * its next click.
     */
    private void removeFromMyPodcasts(Podcast podcast) {
        mDatasource.removeFromMyPodcasts(podcast);
        this.mPodcast.setSubscribed(false);


    }

    /**
     * Stores the podcast with the given flag and mirrors that flag into mPodcast so the toggle
     * stays in step.
     */
    private void saveToMyPodcasts(Podcast podcast, boolean isSubscribed) {
        mDatasource.saveToMyPodcasts(isSubscribed,podcast);

        this.mPodcast.setSubscribed(isSubscribed);

    }



    /**
     * Callbacks the host activity must provide; onAttach enforces this.
     */
    public interface OnFragmentInteractionListener {
        void onEpisodeClicked(PodcastEpisode item, int type);

        void onClosePodcastFeedDetailFragment();

        void onCloseMoreEpisodesFragment();
    }

    /**
     * Runs an iTunes search whose JSON reply holds a "results" array, parses it on an AsyncTask
     * thread and copies each result's fields into mPodcast itself rather than into a new object. A
     * key missing from a result leaves the old value in place. For each result it then fetches the
     * RSS from mPodcast's feed URL and refreshes the saved status on the UI thread.
     */
    public void podcastSearch(String searchUrl) {
        RequestQueue rq = VolleySingleton.getInstance().getRequestQueue();
        JsonObjectRequest jor = new JsonObjectRequest(Request.Method.GET, searchUrl, null, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(final JSONObject response) {
                AsyncTask.execute(new Runnable() {
                    @Override
                    public void run() {
                        ArrayList<Podcast> items = new ArrayList<>();

                        JSONArray ja = null;
                        String blank = "";
                        try {
                            // A reply without "results" leaves ja null and is only logged.
                            ja = response.getJSONArray("results");
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        // A reply without "results" gives no podcast.
                        for (int i = 0; ja != null && i < ja.length(); i++) {
                            try {
                                JSONObject ijo = ja.getJSONObject(i);

                                if (ijo.has("artistName")) {
                                    mPodcast.setArtistName(ijo.optString("artistName",blank));
                                }
                                if (ijo.has("collectionName")) {
                                    mPodcast.setTitle(ijo.optString("collectionName", blank));
                                }
                                if (ijo.has("artworkUrl600")) {
                                    mPodcast.setCoverArtUrl(ijo.optString("artworkUrl600"));
                                }
                                if (ijo.has("feedUrl")) {
                                    mPodcast.setEpisodeFeedUrl(ijo.optString("feedUrl"));
                                }

                                // items holds the mPodcast reference once per parsed result, so
                                // its size sets how many times the loop below fetches the feed;
                                // getPodcastFeed asks for limit=1.
                                items.add(mPodcast);
                            } catch (JSONException ignored) {


                            }
                        }
                        // The fragment may have been detached while the request and parse ran, and
                        // getActivity would then not return the host.
                        if (isAdded()) {
                            for (int i = 0; i < items.size(); i++) {
                                getEpisodesFromRssFeedUrl(mPodcast.getEpisodeFeedUrl());
                                // getSavedStatus changes the button, so it has to run on the UI
                                // thread.
                                if(isAdded()) {
                                    getActivity().runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            getSavedStatus(mPodcast);
                                        }
                                    });
                                }
                            }
                        }
                    }

                });
            }

        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // No feed can be found: the progress bar goes.
                showProgress(false);
            }
        });
        rq.add(jor);

    }

    /**
     * Reads the stored state, writes it into the podcast, sets the label to the action the next
     * click would take, and only then makes the button clickable. It touches views, so callers run
     * it on the UI thread.
     */
    private void getSavedStatus(Podcast podcast) {
        boolean subscribed = mDatasource.isSavedToMyPodcasts(podcast);
        podcast.setSubscribed(subscribed);

        mBtnSubsription.setText(subscribed ?
                "Remove from My Podcasts" :
                "Save to My Podcasts");
        mBtnSubsription.setClickable(true);

    }

    /**
     * iTunes feeds are resolved through an iTunes search first; any other feed is parsed as RSS directly.
     * @param feedUrl
     */
    private void getPodcastFeed(String feedUrl){
        // Whitespace is removed before encoding, so a title "Tech Talk Daily" becomes the term
        // "TechTalkDaily"; limit=1 asks for a single result.
        if(feedUrl.contains(ITUNES)){
                // The title is encoded, so "&", "#", "%" or a letter such as "é" stays in the term.
                String url = "https://itunes.apple.com/search?term=" +
                        Uri.encode(mPodcast.getTitle().replaceAll("\\s", ""))
                        +"&entity=podcast&limit=1";
            podcastSearch(url);

        }else{
            // Any feed URL without the iTunes substring is fetched and parsed as RSS directly.
            getEpisodesFromRssFeedUrl(feedUrl);
        }
    }


    /**
     * Fetches the feed as text and pull-parses it on an AsyncTask thread into PodcastEpisode
     * objects. Back on the UI thread it hides the progress bar and hands the list to the adapter.
     * If parsing fails, the error is printed and the episodes completed before it are still shown.
     */
    private void getEpisodesFromRssFeedUrl(String feedUrl){

        RequestQueue rq = VolleySingleton.getInstance().getRequestQueue();
        StringRequest sr = new StringRequest(Request.Method.GET, feedUrl, new Response.Listener<String>() {
            @Override
            public void onResponse(final String response) {
                AsyncTask.execute(new Runnable() {
                    @Override
                    public void run() {
                        Log.d(PodcastDiscoveryFragment.TAG, "on main thread: "+
                                (Looper.myLooper() == Looper.getMainLooper()));

                        final ArrayList<PodcastEpisode> items = new ArrayList<>();

                        XmlPullParserFactory factory = null;
                        try {
                            factory = XmlPullParserFactory.newInstance();
                            // With namespaces off, a prefixed tag arrives under its full name such
                            // as "itunes:summary", which is the form the comparisons below use.
                            factory.setNamespaceAware(false);
                            XmlPullParser xpp = factory.newPullParser();
                            xpp.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES,false);
                            xpp.setInput( new StringReader(response));
                            int eventType = xpp.getEventType();

                            PodcastEpisode currentItem = null;
                            // Only the first description in the document, whichever element holds
                            // it, goes to checkUpdateText; the flag blocks any later one.
                            boolean parentDescSet = false;

                            while (eventType != XmlPullParser.END_DOCUMENT) {
                                switch(eventType){
                                    case XmlPullParser.START_TAG:
                                        String name = xpp.getName();
                                        if(name.equalsIgnoreCase("description")
                                                && !parentDescSet){
                                            String candidate = Jsoup.parse(xpp.nextText()).text();
                                            parentDescSet = true;
                                            checkUpdateText(candidate);
                                        }

                                        // Tags before the first item have no currentItem and are
                                        // skipped, except the first description. Each item starts
                                        // a fresh episode linked to the podcast and its cover art.
                                        if(name.equalsIgnoreCase("item")) {
                                            currentItem = new PodcastEpisode();
                                            currentItem.setOwnerPodcast(mPodcast);

                                            currentItem.setOwnerPodcastArtworkUrl(mPodcast.getCoverArtUrl());


                                        }else if(currentItem != null){
                                            // Start tags are matched ignoring case, and each field
                                            // takes the element's text through nextText.
                                            if ((name.equalsIgnoreCase("title"))){
                                                currentItem.setEpisodeTitle(xpp.nextText());
                                            }else if(name.equalsIgnoreCase("description")){
                                                currentItem.setEpisodeDescription(Jsoup.parse(xpp.nextText()).text());
                                            }else if (name.equalsIgnoreCase("itunes:summary")){
                                                currentItem.setEpisodeiTunesDescription(Jsoup.parse(xpp.nextText()).text());
                                            }else if (name.equalsIgnoreCase("itunes:author")){
                                                currentItem.setAuthor(xpp.nextText());
                                            }else if (name.equalsIgnoreCase("enclosure")){
                                                // The enclosure's url attribute gives the episode's
                                                // media URL, as the href attribute of itunes:image
                                                // gives its image.
                                                currentItem.setEpisodeUrl(xpp.getAttributeValue(null,"url"));
                                            }else if(name.equalsIgnoreCase("itunes:explicit")){
                                                // Boolean.valueOf yields true only for "true" in any
                                                // case, so values such as "yes" or "clean" give
                                                // false.
                                                currentItem.setExplicit(Boolean.valueOf(xpp.nextText()));
                                            }else if(name.equalsIgnoreCase("pubDate")){
                                                currentItem.setEpisodePubDate(xpp.nextText());
                                            }else if(name.equalsIgnoreCase("itunes:image")){
                                                currentItem.setEpisodeImageiTunes(xpp.getAttributeValue(null,"href"));
                                            }
                                        }


                                        break;
                                    case XmlPullParser.END_TAG:
                                        // An episode joins the list when a closing tag named
                                        // exactly "item" arrives while an episode is open.
                                        if(xpp.getName().equals("item") && currentItem != null){
                                            items.add(currentItem);
                                        }
                                        break;


                                }
                                eventType = xpp.next();
                            }
                        } catch (XmlPullParserException | IOException e) {
                            e.printStackTrace();
                        }
                        // The list is handed over only while the fragment is still added, since
                        // the activity supplies the UI thread.
                        if(isAdded())
                            getActivity().runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    showProgress(false);
                                    mEpisodeAdapter.setEpisodeList(items);
                                }
                            });

                    }
                });


            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // No episodes can come: the progress bar goes.
                showProgress(false);
            }
        });
        rq.add(sr);

    }


    /**
     * Keeps whichever description is longer: if the view shows 80 characters and the candidate has
     * 120, the candidate replaces the text and is also stored in mPodcast; a shorter candidate
     * changes nothing. The work is posted to the UI thread because it touches a view.
     */
    private void checkUpdateText(final String candidate) {
        if(isAdded())
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if(mtvDesc != null){
                        if(mtvDesc.getText().length() < candidate.length()){
                            mtvDesc.setText(candidate);
                            mPodcast.setDescription(candidate);
                        }
                    }
                }
            });
    }

    private void getiTunesPodcastFeed(String url) {
        RequestQueue rq = VolleySingleton.getInstance().getRequestQueue();
        StringRequest sr = new StringRequest(Request.Method.GET, url, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {

            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
            }
        });
        rq.add(sr);

    }

    private void getFeedBurnerPodcastFeed(String url) {
    }
}
