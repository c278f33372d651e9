/*
 * Shows podcast results for either a typed search or a chosen category, fetched over the network
 * with Volley and listed through a PodcastRVA. newInstance stores a PodcastSearch and a search
 * type as arguments. onCreate reads them back, onCreateView builds the label, list, back button
 * and search box, and onViewCreated starts the first request for that type. A string search
 * fetches JSON and a category search fetches XML; both parse on a background thread, wait one
 * second, then post Podcast rows to the adapter on the UI thread if the fragment is still added.
 * Row clicks and the back button are passed to the hosting activity, which must implement
 * OnFragmentInteractionListener.
 */
package com.sylevik.android.podcasts;

import android.content.Context;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.sylevik.android.R;
import com.sylevik.android.application.AycApplication;
import com.sylevik.android.application.VolleySingleton;
import com.sylevik.android.podcasts.models.Podcast;
import com.sylevik.android.podcasts.models.PodcastSearch;
import com.sylevik.android.util.CommonConstants;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.StringRequest;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

/**
 * Fragment displays the search result with unique search url, depending on the search type
 * the app will search for a podcast with a potentially custom search url or display
 * the results of the podcast category that was clicked
 */
public class PodcastSearchFragment extends PodcastFragmentBase {

    /**
     * Values for the search type argument; onViewCreated compares mSearchType with these two to
     * pick the first request.
     */
    public static final int TYPE_CATEGORY_SEARCH = 0;
    public static final int TYPE_STRING_SEARCH = 1;
    private static final String ARG_STARTING_SEARCH_TERM = "arg.startingSearchTerm";
    private static final String ARG_STARTING_SEARCH_URL = "arg.startingSearchUrl";
    private static final String ARG_SEARCH = "arg.podcast";

    /**
     * Key under which the int search type is stored in the arguments; it holds one of the TYPE_
     * constants above.
     */
    private static final String ARG_INT_SEARCH_TYPE = "arg.booleanCustomSearch";

    /**
     * Read from the arguments in onCreate and dereferenced in onCreateView and onViewCreated, so
     * the fragment needs to be built through newInstance with a non-null search.
     */
    private PodcastSearch mSearch;
    private int mSearchType;

    private ImageView mBack;

    private static final String TAG = PodcastSearchFragment.class.getSimpleName();

    private PodcastRVA mSearchAdapter;

    /**
     * Host activity, set in onAttach and set back to null in onDetach.
     */
    private OnFragmentInteractionListener mListener;


    private Tracker mTracker;

    private ProgressBar mProgress;

    /**
     * Stores the search and type as arguments, so a fragment recreated by the framework gets the
     * same values back in onCreate.
     */
    public static PodcastSearchFragment newInstance(PodcastSearch search, int searchType) {
        PodcastSearchFragment fragment = new PodcastSearchFragment();
        Bundle args = new Bundle();
        args.putParcelable(ARG_SEARCH, search);
        args.putInt(ARG_INT_SEARCH_TYPE, searchType);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            mSearch = getArguments().getParcelable(ARG_SEARCH);
            mSearchType = getArguments().getInt(ARG_INT_SEARCH_TYPE);
        }
        AycApplication application = AycApplication.getInstance();
        // Analytics tracker from the application, used for the screen views sent on each search.
        mTracker = application.getDefaultTracker();

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment

        View v = inflater.inflate(R.layout.fragment_podcast_search, container, false);
        final TextView tv = (TextView) v.findViewById(R.id.tv_showing_results_for);
        // Appends the quoted display term to the label's layout text, e.g. a term of Comedy adds a
        // space and "Comedy" in quotes after the existing words.
        tv.setText(tv.getText() + " \"" + mSearch.getSearchDisplayTerm() + "\"");

        // Passing false skips the built-in category list, so the adapter starts empty; the
        // fragment itself is given as the adapter's click listener.
        this.mSearchAdapter = new PodcastRVA(getActivity(),false, this);
        RecyclerView rv = (RecyclerView) v.findViewById(R.id.rv_podcast_search_recycler);
        rv.setLayoutManager(new LinearLayoutManager(getActivity()));
        rv.setAdapter(this.mSearchAdapter);

        this.mBack = (ImageView) v.findViewById(R.id.iv_back);
        mBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Closing the search is left to the host activity.
                mListener.onClosePodcastSearchFragment();
            }
        });

        this.mProgress = (ProgressBar) v.findViewById(R.id.search_progress);
        // Hidden again once the response has been parsed and posted, or the request failed.
        showProgress(true);

        // Setup search bar
        final EditText etSearch = (EditText) v.findViewById(R.id.et_psf_search_podcast);
        // The editor action listener is only installed when the box is tapped, and each tap
        // installs a fresh listener in place of the previous one.
        etSearch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                etSearch.setCursorVisible(true);
                etSearch.setFocusableInTouchMode(true);
                etSearch.setImeOptions(EditorInfo.IME_ACTION_SEARCH);
                etSearch.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                    @Override
                    public boolean onEditorAction(TextView textView, int actionId, KeyEvent keyEvent) {
                        boolean handled = false;
                        // The Done, Next and Search keyboard actions all count as submitting the
                        // search.
                        if ((actionId == EditorInfo.IME_ACTION_DONE) || (actionId == EditorInfo.IME_ACTION_NEXT) || (actionId == EditorInfo.IME_ACTION_SEARCH)) {
                            EditText search = (EditText) textView;
                            // Text made only of whitespace starts no search, yet the action is
                            // still reported as handled below.
                            if (search.getText().toString().replaceAll("\\s+", "").equals("")) {

                            } else {
                                String searchTerm = search.getText().toString();
                                // A typed search goes through podcastSearch, which clears the
                                // current rows before sending the new request.
                                String searchUrl = buildSearchUrl(searchTerm);
                                // The label is replaced outright here, not appended to as when the
                                // view was first built.
                                tv.setText("Showing results for \"" + searchTerm + "\"");
                                podcastSearch(searchUrl);
                                InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                                // Hides the keyboard once the search has been sent.
                                imm.hideSoftInputFromWindow(etSearch.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);

                                // Analytics tracking
                                mTracker.setScreenName(CommonConstants.PODCAST_SEARCH_SCREEN + searchTerm);
                                // The screen name is the search screen constant followed by the
                                // raw search term.
                                mTracker.send(new HitBuilders.ScreenViewBuilder().build());
                            }
                            // Returning true consumes the submit actions; any other action returns
                            // false and is left to the system.
                            handled = true;
                        }
                        return handled;
                    }
                });
            }
        });
        ImageView clearSearch = (ImageView) v.findViewById(R.id.iv_clear_search);
        clearSearch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Only empties the text and hides the keyboard; the rows already shown stay in the
                // list.
                etSearch.setText("");
                InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(etSearch.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
            }
        });

        return v;
    }

    /**
     * The directory's search url for a typed term, shared with PodcastDiscoveryFragment's box. The
     * term is encoded, so "&", "#" or "%" in it stays part of the term.
     */
    static String buildSearchUrl(String searchTerm) {
        // All whitespace is removed before encoding, so "the daily" is sent as "thedaily"; the
        // directory returns at most 100 podcasts.
        return "https://itunes.apple.com/search?term=" + Uri.encode(searchTerm.replaceAll("\\s", "")) + "&entity=podcast&limit=100";
    }

    /**
     * GONE rather than INVISIBLE, so the hidden bar takes no space in the layout.
     */
    private void showProgress(boolean show) {
        if (show) {
            mProgress.setVisibility(View.VISIBLE);
        } else {
            mProgress.setVisibility(View.GONE);
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host activity has to implement the listener; any other context throws at attach
        // time.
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
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // A string search uses the url already built into the search, a category search uses its
        // feed url; any other type value starts no request.
        if (this.mSearchType == TYPE_STRING_SEARCH) {
            podcastSearch(mSearch.searchUrl);
        } else if (this.mSearchType == TYPE_CATEGORY_SEARCH) {
            searchPodcastCategory(mSearch.iTunesCategoryFeedUrl);

            // Analytics tracking
            mTracker.setScreenName(CommonConstants.PODCAST_CATEGORY_SCREEN + mSearch.getSearchDisplayTerm());
            mTracker.send(new HitBuilders.ScreenViewBuilder().build());
        }
    }

    /**
     * Handle click event for podcast
     * @param item the podcast clicked
     * @param position the podcast's position in the recycler vew
     * @param v the view clicked
     */
    @Override
    public void podcastClicked(Podcast item, int position, View v) {
        // The base class handles the click first, then the host activity is told.
        super.podcastClicked(item, position, v);
        mListener.onPodcastClicked(item, position, v);
    }

    public interface OnFragmentInteractionListener {
        void onClosePodcastSearchFragment();
        void onPodcastClicked(Podcast item, int position, View v);
    }


    /**
     * Search for podcasts with the given iTunes search url and show the results
     *
     * @param searchUrl the search url built from the user's input in the search box
     */
    public void podcastSearch(String searchUrl) {
        // Old rows are removed at once, before the new response arrives.
        this.mSearchAdapter.clear();
        RequestQueue rq = VolleySingleton.getInstance().getRequestQueue();
        JsonObjectRequest jor = new JsonObjectRequest(Request.Method.GET, searchUrl, null, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(final JSONObject response) {
                // Volley delivers the response on the main thread, so the parsing is moved to a
                // background thread here.
                AsyncTask.execute(new Runnable() {
                    @Override
                    public void run() {
                        final ArrayList<Podcast> items = new ArrayList<>();

                        JSONArray ja = null;
                        String blank = "";

                        try {
                            // A response without a "results" array leaves ja null, so no rows are
                            // added and only the progress bar is hidden.
                            ja = response.getJSONArray("results");
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        if (ja != null) {
                            for (int i = 0; i < ja.length(); i++) {
                                try {
                                    JSONObject ijo = ja.getJSONObject(i);
                                    Podcast item = new Podcast();

                                    // collectionName goes to the title and artistName to the
                                    // description; absent fields stay unset on the Podcast.
                                    if (ijo.has("collectionName")) {
                                        // optString falls back to the empty string if the value is
                                        // null.
                                        item.setTitle(ijo.optString("collectionName", blank));
                                    }
                                    if (ijo.has("artistName")) {
                                        item.setDescription(ijo.optString("artistName", blank));
                                    }
                                    if (ijo.has("artworkUrl600")) {
                                        item.setCoverArtUrl(ijo.optString("artworkUrl600"));
                                    }

                                    if (ijo.has("feedUrl")) {
                                        item.setEpisodeFeedUrl(ijo.optString("feedUrl"));
                                    }
                                    // An entry with none of these fields still adds a Podcast with
                                    // nothing set.
                                    items.add(item);

                                } catch (JSONException e) {
                                    // Skip entries that cannot be read
                                }
                            }
                        }
                        try {
                            // Holds the background thread for one second before the rows are
                            // posted.
                            Thread.sleep(1000);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                        // isAdded is checked before getActivity, so a fragment that has left its
                        // activity posts nothing.
                        if (isAdded()) {
                            getActivity().runOnUiThread(new Runnable() {
                                public void run() {
                                    showProgress(false);
                                    for (int i = 0; i < items.size(); i++) {
                                        if (isAdded()) {
                                            // Each row is inserted at index i with its own insert
                                            // notification, so results keep the order they had in
                                            // the response.
                                            mSearchAdapter.addItem(items.get(i), i);
                                        }
                                    }
                                }
                            });

                        }
                    }
                });
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // A failed request shows no rows; the progress bar goes.
                showProgress(false);
            }
        });
        // Queues the request on the shared Volley queue; the response or error callback runs
        // later.
        rq.add(jor);
    }

    /**
     * Search podcast based on the category, the category list is already in its whole form so just
     * return a xml file and parse the data in that
     * @param url the url that returns the xml of each category
     */
    private void searchPodcastCategory(String url) {
        // Unlike podcastSearch, the adapter is not cleared here; this is only called from
        // onViewCreated, right after onCreateView made a fresh, empty adapter.
        RequestQueue rq = VolleySingleton.getInstance().getRequestQueue();

        // StringRequest without a method argument sends a GET and hands back the raw body for the
        // XML parser.
        StringRequest sr = new StringRequest(url, new Response.Listener<String>() {
            @Override
            public void onResponse(final String response) {
                AsyncTask.execute(new Runnable() {
                    @Override
                    public void run() {
                        final ArrayList<Podcast> items = new ArrayList<>();
                        try {
                            // create an instance of pull parser
                            XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
                            // enable namespace false, we dont have namespace so dont process
                            factory.setNamespaceAware(false);

                            // XmlPullParser, which is responsible for parsing and processing the xml
                            XmlPullParser xpp = factory.newPullParser();

                            // passes the xml data to parse
                            xpp.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
                            // The whole response body is already in memory and is read through a
                            // StringReader.
                            xpp.setInput(new StringReader(response));
                            int eventType = xpp.getEventType();

                            // local items for keeping track of the current item
                            Podcast currentItem = null;

                            // Depending whether you are at the end of an entry or the end of the document,
                            // start a new item or add the item to array list
                            while (eventType != XmlPullParser.END_DOCUMENT) {
                                switch (eventType) {
                                    case XmlPullParser.START_DOCUMENT: // Start of document

                                        break;
                                    case XmlPullParser.START_TAG: // Beginning of tag, get some data
                                        String name = xpp.getName();
                                        // An entry tag starts a new Podcast; other tags only count
                                        // once an entry has begun, so any before the first entry
                                        // are ignored.
                                        if (name.equalsIgnoreCase("entry")) {
                                            currentItem = new Podcast();
                                        } else if (currentItem != null) {
                                            // With namespace processing off, the prefix stays part
                                            // of the tag name, so im:name and im:image match as
                                            // written.
                                            if (name.equalsIgnoreCase("im:name")) {
                                                currentItem.setTitle(xpp.nextText());
                                            } else if (name.equalsIgnoreCase("summary")) {
                                                // The summary is parsed as HTML and only its text is
                                                // kept, which strips markup from the description.
                                                Document doc = Jsoup.parse(xpp.nextText());
                                                currentItem.setDescription(doc.text());
                                            } else if (name.equalsIgnoreCase("im:image")) {
                                                currentItem.setCoverArtUrl(xpp.nextText());
                                            } else if (name.equalsIgnoreCase("feedUrl")) {
                                                currentItem.setEpisodeFeedUrl(xpp.nextText());
                                            } else if (name.equalsIgnoreCase("id")) {
                                                // The attribute is read before nextText, which moves
                                                // the parser past the start tag; the id text also
                                                // sets the episode feed url, so whichever of id and
                                                // feedUrl comes later in an entry wins.
                                                currentItem.setiTunesId(xpp.getAttributeValue(null, "im:id"));
                                                currentItem.setEpisodeFeedUrl(xpp.nextText());
                                            }
                                        }
                                        break;
                                    case XmlPullParser.END_TAG: // End of tag
                                        String name2 = xpp.getName();
                                        // The end tag is matched case-sensitively, unlike the
                                        // start tag; a matching end adds the finished item to the
                                        // list.
                                        if (name2.equals("entry") && currentItem != null) {
                                            items.add(currentItem);

                                        }
                                }
                                // Advances to the next parse event; the loop ends at the end of
                                // the document.
                                eventType = xpp.next();
                            }
                        } catch (XmlPullParserException e) {
                            // A parse or read error ends the loop early, but the items gathered up
                            // to that point are still posted below.
                            e.printStackTrace();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }

                        try {
                            Thread.sleep(1000);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                        // Same guard as in podcastSearch: nothing is posted once the fragment is
                        // no longer added.
                        if (isAdded()) {
                            getActivity().runOnUiThread(new Runnable() {
                                public void run() {
                                    showProgress(false);
                                    for (int i = 0; i < items.size(); i++) {
                                        if (isAdded()) {
                                            mSearchAdapter.addItem(items.get(i), i);
                                        }
                                    }
                                }
                            });

                        }
                    }
                });

            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // A failed request shows no rows; the progress bar goes.
                showProgress(false);
            }
        });

        // Queues the request on the shared Volley queue; the parsing starts only when the response
        // arrives.
        rq.add(sr);
    }
}
