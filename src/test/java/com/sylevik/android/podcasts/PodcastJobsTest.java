/*
 * Drives the library activity's podcast screens under Robolectric: every test builds a fresh
 * activity that has been moved to the Podcasts tab, then acts by tapping RecyclerView rows picked
 * out by the text they show. The helpers find views through the last added fragment of a given
 * type, or through the activity when no type is given, so each call reads whichever screen of that
 * type is current. Loading happens off the test thread, so tests poll with TestUtil.waitFor until
 * the rows or visibility they expect appear. One test serves its own failing and empty replies
 * from a local HTTP server.
 */
package com.sylevik.android.podcasts;

import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import com.sylevik.android.R;
import com.sylevik.android.TestUtil;
import com.sylevik.android.library.NewLibraryActivity;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.sylevik.android.player.PlayerFragment;
import com.sylevik.android.podcasts.models.Podcast;
import com.sylevik.android.podcasts.models.PodcastSearch;
import com.sylevik.stubs.directory.DirectoryServer;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;

/**
 * The podcast screens, from the Podcasts tab of the library activity, against the stand-in directory
 * (DirectoryServer and its catalogue).
 */
@RunWith(RobolectricTestRunner.class)
public class PodcastJobsTest {

    /**
     * Rebuilt by setUp before each test, so no test sees screens or state left by another.
     */
    private NewLibraryActivity mActivity;

    @BeforeClass
    public static void startDirectory() throws Exception {
        // Runs once for the whole class and before any setUp, so every activity built later finds
        // the server already running.
        DirectoryServer.start();
    }

    @Before
    public void setUp() {
        // Singletons are reset before the activity is built, so state an earlier test left in them
        // never reaches this test's screens.
        TestUtil.resetSingletons();
        mActivity = Robolectric.buildActivity(NewLibraryActivity.class).setup().get();
        // Opens Discover and then its Podcasts button; the first test checks that these two clicks
        // leave the pager on page 2.
        mActivity.findViewById(R.id.button_discover_new).performClick();
        mActivity.findViewById(R.id.btn_podcasts).performClick();
        // Gives the category list time to load and bind before a test reads its rows.
        TestUtil.settle(300);
    }

    @Test
    public void tabListsCategoriesAndACategoryItsPodcasts() {
        assertEquals(2, ((ViewPager) mActivity.findViewById(R.id.container)).getCurrentItem());
        // Only bound children are read, so all five rows must be on screen, with "My Podcasts"
        // first and ahead of the categories.
        assertEquals(Arrays.asList("My Podcasts", "Arts", "Comedy", "Education", "Technology"),
                texts(list(PodcastDiscoveryFragment.class, R.id.rv_podcast_categories), R.id.tv_category_title));

        click(PodcastDiscoveryFragment.class, R.id.rv_podcast_categories, R.id.tv_category_title, "Education");
        // waitForRows only asks for these titles to be among the rows, so other rows may also show
        // and their order does not matter.
        waitForRows(PodcastSearchFragment.class, R.id.rv_podcast_search_recycler, R.id.tv_title_pfdf,
                "History Bites", "Math Minutes");
        assertEquals("Showing results for \"Education\"", text(PodcastSearchFragment.class, R.id.tv_showing_results_for));
        assertEquals(View.GONE, view(PodcastSearchFragment.class, R.id.search_progress).getVisibility());
    }

    @Test
    public void searchShowsTheMatchesAndNoMatchNoRows() {
        search("history bites");
        // The search rows show the podcast's name as the title and its artist below it.
        waitForRows(PodcastSearchFragment.class, R.id.rv_podcast_search_recycler, R.id.tv_title_pfdf,
                "History Bites");
        assertEquals("Showing results for \"history bites\"", text(PodcastSearchFragment.class, R.id.tv_showing_results_for));
        // The description view of the first bound row carries the artist.
        assertEquals("Ada Moss", texts(list(PodcastSearchFragment.class, R.id.rv_podcast_search_recycler),
                R.id.tv_podcast_description).get(0));

        // Back returns to the discovery fragment, whose search box search() types into.
        view(PodcastSearchFragment.class, R.id.iv_back).performClick();
        search("stage & screen");
        waitForRows(PodcastSearchFragment.class, R.id.rv_podcast_search_recycler, R.id.tv_title_pfdf,
                "Stage & Screen");
        // This exact match needs a single bound row, so a second podcast whose name starts the
        // same would fail the test.
        assertEquals(Arrays.asList("Stage & Screen"),
                texts(list(PodcastSearchFragment.class, R.id.rv_podcast_search_recycler), R.id.tv_title_pfdf));

        view(PodcastSearchFragment.class, R.id.iv_back).performClick();
        search("zebra");
        // A search with no matches gives no row to wait for, so the test waits for the spinner to
        // hide instead.
        TestUtil.waitFor("progress hidden", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return view(PodcastSearchFragment.class, R.id.search_progress).getVisibility() == View.GONE;
            }
        });
        // The adapter's count is checked rather than the bound children, so even an unbound row
        // would fail the test.
        assertEquals(0, list(PodcastSearchFragment.class, R.id.rv_podcast_search_recycler).getAdapter().getItemCount());
    }

    /**
     * A category podcast's feed url is its directory page, so its feed is found by a title search
     * first; the saved podcast keeps the feed's own url, which is read straight.
     */
    @Test
    public void feedShowsEpisodesAndSaveThenRemoveFlipsMyPodcasts() {
        click(PodcastDiscoveryFragment.class, R.id.rv_podcast_categories, R.id.tv_category_title, "Education");
        openFeed(PodcastSearchFragment.class, R.id.rv_podcast_search_recycler, "History Bites");
        TextView save = (TextView) view(PodcastFeedDetailFragment.class, R.id.btn_save_podcast);
        assertEquals("Save to My Podcasts", save.getText().toString());
        // The label flips in place, without leaving the feed screen.
        save.performClick();
        assertEquals("Remove from My Podcasts", save.getText().toString());
        view(PodcastFeedDetailFragment.class, R.id.iv_back).performClick();
        view(PodcastSearchFragment.class, R.id.iv_back).performClick();

        // Reaching the saved podcast through "My Podcasts" shows its button already reading
        // Remove.
        click(PodcastDiscoveryFragment.class, R.id.rv_podcast_categories, R.id.tv_category_title, "My Podcasts");
        openFeed(MySavedPodcastsFragment.class, R.id.rv_my_podcasts, "History Bites");
        save = (TextView) view(PodcastFeedDetailFragment.class, R.id.btn_save_podcast);
        assertEquals("Remove from My Podcasts", save.getText().toString());
        save.performClick();
        assertEquals("Save to My Podcasts", save.getText().toString());
        view(PodcastFeedDetailFragment.class, R.id.iv_back).performClick();
        view(MySavedPodcastsFragment.class, R.id.iv_back).performClick();

        click(PodcastDiscoveryFragment.class, R.id.rv_podcast_categories, R.id.tv_category_title, "My Podcasts");
        // A fixed settle is used here, since an empty list has no row to wait for.
        TestUtil.settle(300);
        assertEquals(0, list(MySavedPodcastsFragment.class, R.id.rv_my_podcasts).getAdapter().getItemCount());
    }

    /**
     * A category podcast whose name holds "&" is found by its whole name, so its own episodes
     * show, not those of a podcast whose name starts the same.
     */
    @Test
    public void categoryPodcastWithAnAmpersandShowsItsOwnFeed() {
        click(PodcastDiscoveryFragment.class, R.id.rv_podcast_categories, R.id.tv_category_title, "Arts");
        waitForRows(PodcastSearchFragment.class, R.id.rv_podcast_search_recycler, R.id.tv_title_pfdf, "Stage & Screen");
        click(PodcastSearchFragment.class, R.id.rv_podcast_search_recycler, R.id.tv_title_pfdf, "Stage & Screen");
        waitForRows(PodcastFeedDetailFragment.class, R.id.rv_podcast_episode_recycler, R.id.tv_episode_title,
                "Opening Scene", "Final Bow");
    }

    /**
     * A category, search or feed request that fails ends the spinner; a search reply without
     * results ends without a crash.
     */
    @Test
    public void failedRequestsEndTheSpinnerAndAReplyWithoutResultsDoesNotCrash() throws Exception {
        List<Throwable> thrown = TestUtil.recordUncaught();
        // Port 0 lets the system pick a free port, which is read back for the url.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                byte[] body = "{}".getBytes(StandardCharsets.UTF_8);
                // Only the path /empty gets 200, with "{}", a JSON object holding no results.
                // Every other path gets 500 with the same body, so url + "/fail" always fails.
                exchange.sendResponseHeaders(exchange.getRequestURI().getPath().equals("/empty") ? 200 : 500, body.length);
                exchange.getResponseBody().write(body);
                exchange.close();
            }
        });
        server.start();
        String url = "http://127.0.0.1:" + server.getAddress().getPort();
        try {
            // The activity's callbacks are called directly, so the failing url reaches the
            // category, search and feed requests without a row to tap.
            mActivity.onPodcastCategoryClicked(new PodcastSearch("Broken", url + "/fail"));
            waitForGone(PodcastSearchFragment.class, R.id.search_progress);
            view(PodcastSearchFragment.class, R.id.iv_back).performClick();
            PodcastSearch search = new PodcastSearch();
            search.searchTerm = "broken";
            search.searchUrl = url + "/fail";
            mActivity.onSearchPodcastClicked(search, true);
            waitForGone(PodcastSearchFragment.class, R.id.search_progress);

            Podcast podcast = new Podcast();
            podcast.setTitle("Broken");
            podcast.setDescription("");
            podcast.setEpisodeFeedUrl(url + "/fail");
            mActivity.onMyPodcastClicked(podcast);
            TestUtil.settle(300);
            ((PodcastFeedDetailFragment) fragment(PodcastFeedDetailFragment.class)).podcastSearch(url + "/empty");
            // Leaves time for any late failure on another thread to be recorded before the check.
            TestUtil.settle(1500);
            // Comparing with an empty list puts every recorded throwable into the failure message.
            assertEquals(new ArrayList<Throwable>(), thrown);
        } finally {
            // Stopping in finally frees the port even when an assertion fails.
            server.stop(0);
        }
    }

    private void waitForGone(final Class<? extends Fragment> type, final int id) {
        TestUtil.waitFor("gone", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // The view is looked up again on every poll, because the current fragment of the
                // type can change between polls.
                return view(type, id).getVisibility() == View.GONE;
            }
        });
    }

    /**
     * An episode's download lands in the library, then the player's more episodes (the podcast
     * that download saved) downloads another episode of the same podcast.
     */
    @Test
    public void episodeDownloadsIntoTheLibraryAndMoreEpisodesDownloadsAnother() throws Exception {
        search("history");
        openFeed(PodcastSearchFragment.class, R.id.rv_podcast_search_recycler, "History Bites");
        download("The First Map", "How a coastline was drawn from a boat.", "1005-1.wav.mp3");

        // Library rows bind only after the download finishes, so the tap is retried until it finds
        // the row and the player fragment appears. click returns false while the row is missing.
        TestUtil.waitFor("player", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return click(null, R.id.rv_library_recycler, R.id.tv_book_title, "The First Map")
                        && fragment(PlayerFragment.class) != null;
            }
        });
        // More episodes opens the feed of the podcast the first download saved, so a second
        // episode of that podcast is downloaded from it.
        view(PlayerFragment.class, R.id.tv_more_episodes).performClick();
        download("Paper Money", "Why people trusted a printed promise.", "1005-2.wav.mp3");
    }

    private void search(String term) {
        EditText box = (EditText) view(PodcastDiscoveryFragment.class, R.id.et_search_podcast);
        box.setText(term);
        box.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        // The settle is short, and callers wait for the rows they need afterwards.
        TestUtil.settle(100);
    }

    /** Taps the podcast row in the list; the feed detail shows the podcast's two episodes. */
    private void openFeed(Class<? extends Fragment> type, int listId, String title) {
        // The row is waited for first because click returns false, without failing, when the row
        // is not bound yet.
        waitForRows(type, listId, R.id.tv_title_pfdf, title);
        click(type, listId, R.id.tv_title_pfdf, title);
        waitForRows(PodcastFeedDetailFragment.class, R.id.rv_podcast_episode_recycler, R.id.tv_episode_title,
                "The First Map", "Paper Money");
        // Once the episodes are bound, the feed's spinner must already be hidden.
        assertEquals(View.GONE, view(PodcastFeedDetailFragment.class, R.id.podcast_detail_progress).getVisibility());
    }

    /**
     * Taps the episode in the feed list and Download in its detail: the app returns to the
     * library, the episode is a row there and its audio arrives in files/Podcasts.
     */
    private void download(final String title, String description, String name) throws Exception {
        waitForRows(PodcastFeedDetailFragment.class, R.id.rv_podcast_episode_recycler, R.id.tv_episode_title, title);
        click(PodcastFeedDetailFragment.class, R.id.rv_podcast_episode_recycler, R.id.tv_episode_title, title);
        TestUtil.settle(100);
        assertEquals(title, text(PodcastEpisodeDetailFragment.class, R.id.tv_episode_title));
        assertEquals(description, text(PodcastEpisodeDetailFragment.class, R.id.tv_episode_description));
        view(PodcastEpisodeDetailFragment.class, R.id.btn_download_episode).performClick();
        // Download switches the pager to page 0, the library.
        assertEquals(0, ((ViewPager) mActivity.findViewById(R.id.container)).getCurrentItem());
        final File file = new File(mActivity.getFilesDir(), "Podcasts/" + name);
        TestUtil.waitFor(title + " downloaded", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // Waits for the exact expected length, so a file that is still being written does
                // not pass, together with the title's library row.
                return file.length() == 32044
                        && texts(list(null, R.id.rv_library_recycler), R.id.tv_book_title).contains(title);
            }
        });
        // The content must start with a RIFF header, whatever the .mp3 in its name says.
        assertEquals("RIFF", new String(Files.readAllBytes(file.toPath()), 0, 4, StandardCharsets.US_ASCII));
    }

    private void waitForRows(final Class<? extends Fragment> type, final int listId, final int textId,
                             final String... texts) {
        // The expected texts form the wait's label, so a timeout names the rows that never
        // appeared.
        TestUtil.waitFor(Arrays.toString(texts), new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return texts(list(type, listId), textId).containsAll(Arrays.asList(texts));
            }
        });
    }

    /** Taps the bound row whose text view shows the text; false when no such row is bound. */
    private boolean click(Class<? extends Fragment> type, int listId, int textId, String text) {
        RecyclerView list = list(type, listId);
        // Only children that are bound now are searched, so a row outside the view is never found.
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            if (text.equals(((TextView) row.findViewById(textId)).getText().toString())) {
                (listId == R.id.rv_library_recycler ? row.findViewById(R.id.rl_item_content) : row).performClick();
                TestUtil.settle(100);
                return true;
            }
        }
        return false;
    }

    private List<String> texts(RecyclerView list, int textId) {
        List<String> texts = new ArrayList<>();
        // A null list gives an empty result, so a missing list reads as having no rows.
        for (int i = 0; list != null && i < list.getChildCount(); i++) {
            texts.add(((TextView) list.getChildAt(i).findViewById(textId)).getText().toString());
        }
        return texts;
    }

    private RecyclerView list(Class<? extends Fragment> type, int id) {
        return (RecyclerView) view(type, id);
    }

    private String text(Class<? extends Fragment> type, int id) {
        return ((TextView) view(type, id)).getText().toString();
    }

    /** The view in the last added fragment of the type, or in the activity for no type. */
    private View view(Class<? extends Fragment> type, int id) {
        // No type searches the activity's own tree, which is how the library recycler is reached.
        return type == null ? mActivity.findViewById(id) : fragment(type).getView().findViewById(id);
    }

    private Fragment fragment(Class<? extends Fragment> type) {
        Fragment last = null;
        for (Fragment fragment : mActivity.getSupportFragmentManager().getFragments()) {
            // Each match replaces the previous one, so the last of the type in the manager's list
            // is kept. With no match the result is null and view() fails on getView.
            last = type.isInstance(fragment) ? fragment : last;
        }
        return last;
    }
}
