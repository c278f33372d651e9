/*
 * Shows the user's library as a RecyclerView list, with a how-to panel for an empty library,
 * swipe-to-refresh, and a discover button gated by a storage-write permission. It is the view half
 * of a view/presenter pair: the presenter, set through setPresenter or built in onViewCreated,
 * drives the list through the LibraryFragmentContract.View methods, while taps go to the presenter
 * and to the host activity's OnFragmentInteractionListener. Between onResume and onPause a local
 * broadcast receiver marks the playing item and refreshes the list. Removing an item asks for
 * confirmation, then removes its download, files, list entry and database row.
 */
package com.sylevik.android.library;

import android.Manifest;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.sylevik.android.FragmentBase;
import com.sylevik.android.R;
import com.sylevik.android.application.AycApplication;
import com.sylevik.android.application.DatasourceSingleton;
import com.sylevik.android.application.ExoPlayerSingleton;
import com.sylevik.android.download.model.DownloadInfo;
import com.sylevik.android.library.recycler.LibraryListRVA;
import com.sylevik.android.models.LibraryItem;
import com.sylevik.android.util.CommonConstants;
import com.novoda.downloadmanager.DownloadManagerBuilder;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * A simple {@link Fragment} subclass.
 * Activities that contain this fragment must implement the
 * {@link OnFragmentInteractionListener} interface
 * to handle interaction events.
 * Use the {@link LibraryFragment#newInstance} factory method to
 * create an instance of this fragment.
 */
public class LibraryFragment extends FragmentBase implements LibraryFragmentContract.View, LibraryListRVA.ListItemListener {

    private static final boolean DEBUG = false;

    private static final String TAG = LibraryFragment.class.getSimpleName();

    /**
     * Created in setupListView, so it is null until the presenter calls that; most methods here
     * check for null before using it.
     */
    private LibraryListRVA mLibAdapter;
    private RecyclerView mLibraryRecycler;
    private Button mDiscoverNewButton;
    private FrameLayout mHowToLayout;
    private TextView mHowToStepsTextView;
    private ImageView mSettings;

    /**
     * Set in onAttach from the host activity and cleared in onDetach.
     */
    private OnFragmentInteractionListener mListener;
    /**
     * Set by setPresenter, or created in onViewCreated if still null.
     */
    private LibraryFragmentContract.Presenter mPresenter;

    /**
     * The cast throws ClassCastException if the presenter passed to setPresenter is some other
     * Presenter implementation.
     */
    public LibraryFragmentPresenter getPresenter(){
        return (LibraryFragmentPresenter)mPresenter;
    }
    public static final int DIALOG_REQ_CODE = 0;

    /**
     * Attaches an empty Bundle, so getArguments is non-null in onCreate.
     */
    public static LibraryFragment newInstance() {
        LibraryFragment fragment = new LibraryFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }

    public LibraryFragment() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {

        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_library, container, false);
        mHowToLayout = (FrameLayout) view.findViewById(R.id.included_howto_steps);
        mHowToStepsTextView = (TextView) view.findViewById(R.id.tv_how_to);
        // Fills the format argument of the howto_steps string with an emoji.
        mHowToStepsTextView.setText(String.format(getResources().getString(R.string.howto_steps), "😃"));
        // Hidden until the presenter calls showHowTo.
        mHowToLayout.setVisibility(View.GONE);

        mDiscoverNewButton = (Button) view.findViewById(R.id.button_discover_new);
        mDiscoverNewButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Skipped when the fragment is not attached, since checkPermissions needs
                // getActivity and requestPermissions.
                if(isAdded()) checkPermissions();
            }
        });
        mSettings = (ImageView) view.findViewById(R.id.iv_settings);
        mSettings.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mListener.openSettings();
            }
        });

        mLibraryRecycler = (RecyclerView) view.findViewById(R.id.rv_library_recycler);
        refreshLayout = (SwipeRefreshLayout) view.findViewById(R.id.refresh_layout);
        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // A zero wait refreshes at once when a presenter exists, and otherwise starts the
                // retry loop in refreshLibraryList.
                refreshLibraryList(0);
            }
        });

        return view;
    }

    /**
     * Proceeds to the discover actions only with write access to external storage. From API 23 the
     * permission is checked at runtime and, if it is missing, requested, with the answer arriving
     * in onRequestPermissionsResult. Below API 23 it is granted at install, so the check is
     * skipped.
     */
    private void checkPermissions() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (getActivity().checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
                // The presenter is told before the host, the same order used in
                // onRequestPermissionsResult.
                mPresenter.onDiscoverButtonClicked();
                mListener.onDiscoverClicked();
            } else {
                requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, CommonConstants.PERMISSION_REQUEST_CODE);
            }
        } else {
            mPresenter.onDiscoverButtonClicked();
            mListener.onDiscoverClicked();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // An empty result array means the request was interrupted. Index 0 is the only permission
        // checkPermissions asks for, and a denial does nothing.
        if (grantResults.length != 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            mPresenter.onDiscoverButtonClicked();
            mListener.onDiscoverClicked();
        }
    }

    // Handles the playing-id and refresh-library-list broadcasts.
    private BroadcastReceiver mMessageReceiver;

    private void setupMessageReceiver() {
        // Runs on the main thread, where LocalBroadcastManager delivers; an action matching
        // neither string is ignored.
        mMessageReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if (intent.getAction().equals(getString(R.string.broadcast_playing_id))) {
                    // The playing item's database id travels as the long extra idIndb, the same
                    // key removeItem uses.
                    long id = intent.getExtras().getLong("idIndb");
                    setNowPlaying(id);
                } else if (intent.getAction().equals(getString(R.string.broadcast_refresh_library_list))) {
                    refreshLibraryList(0);
                }
            }
        };
    }

    /**
     * Posting to the RecyclerView defers the update to its message queue. The adapter null check
     * runs at that later time, so a broadcast that arrives before setupListView is dropped.
     */
    private void setNowPlaying(final long id) {
        mLibraryRecycler.post(new Runnable() {
            @Override
            public void run() {
                if (mLibAdapter != null) {
                    mLibAdapter.setPlayingStatus(id);
                }
            }
        });
    }
    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        if (mPresenter == null) {
            // Created here when setPresenter was never called, as for a fragment the pager
            // restored after a rotation, so that its list is set up. The host must be a
            // NewLibraryActivity, or the cast throws.
            mPresenter = new LibraryFragmentPresenter((NewLibraryActivity) getActivity(), this, DatasourceSingleton.getInstance().getDatasource());
        }
        // mPresenter is non-null here in both paths.
        mPresenter.onViewCreated();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Fails at attach time, because later callbacks use mListener without checking its type.
        if (context instanceof OnFragmentInteractionListener) {
            mListener = (OnFragmentInteractionListener) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Created once per fragment instance and reused across resumes.
        if (mMessageReceiver == null) {
            setupMessageReceiver();
        }

        // The same receiver is registered under both actions that onReceive handles.
        LocalBroadcastManager.getInstance(AycApplication.getAppContext()).registerReceiver(mMessageReceiver, new IntentFilter(getString(R.string.broadcast_playing_id)));
        LocalBroadcastManager.getInstance(AycApplication.getAppContext()).registerReceiver(mMessageReceiver, new IntentFilter(getString(R.string.broadcast_refresh_library_list)));
        // Sent after registering, so a playing-id broadcast sent in reply is not missed.
        LocalBroadcastManager.getInstance(AycApplication.getAppContext()).sendBroadcast(new Intent(AycApplication.getAppContext().getString(R.string.get_playing_id)));

        // onViewCreated runs before onResume, so mPresenter is set by now.
        mPresenter.onViewResumed();

        // With a presenter this refreshes immediately; the 100 ms wait applies only to the retry
        // path.
        refreshLibraryList(100);
    }

    @Override
    public void onPause() {
        // One unregister call removes the receiver from every filter it was registered with.
        LocalBroadcastManager.getInstance(AycApplication.getAppContext()).unregisterReceiver(mMessageReceiver);
        if (mPresenter != null) {
            mPresenter.onViewPaused();
        }
        super.onPause();
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
    }

    @Override
    public void setPresenter(LibraryFragmentContract.Presenter presenter) {
        mPresenter = presenter;
    }

    @Override
    public boolean isActive() {
        return isAdded();
    }

    /**
     * A zero change duration turns off the change animation, so rows rebound by download progress
     * updates redraw without a cross-fade.
     */
    @Override
    public void setupListView() {
        RecyclerView.LayoutManager layoutManager = new LinearLayoutManager(getActivity());
        mLibraryRecycler.setLayoutManager(layoutManager);
        mLibAdapter = new LibraryListRVA(getActivity(), this);
        mLibraryRecycler.getItemAnimator().setChangeDuration(0);
        mLibraryRecycler.setAdapter(mLibAdapter);
    }

    @Override
    public void setLibraryItems(List<LibraryItem> list) {

        // Ends any swipe-refresh spinner once data arrives.
        refreshLayout.setRefreshing(false);

        // The cast throws ClassCastException unless the presenter passes an ArrayList.
        if (mLibAdapter != null)
            mLibAdapter.setItemList((ArrayList<LibraryItem>) list);

        // Each list load triggers a download query on the presenter.
        mPresenter.queryDownloads();

    }

    @Override
    public void showHowTo() {
        // An empty library also reports a count of 0 to the host, in addition to onLibraryEmpty.
        refreshLayout.setRefreshing(false);
        mListener.onLibraryEmpty();
        mHowToLayout.setVisibility(View.VISIBLE);
        mListener.onLibraryCount(0);
    }

    @Override
    public void hideHowTo() {
        // Reports the adapter's current count, and is skipped when either the host or the adapter
        // is missing.
        if (mListener != null && mLibAdapter != null)
            mListener.onLibraryCount(mLibAdapter.getItemCount());
        mHowToLayout.setVisibility(View.GONE);
    }
    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        Log.d(TAG, "setUserVisibleHint() called with: isVisibleToUser = [" + isVisibleToUser + "]");
        // Re-reports the item count each time this fragment becomes visible to the user.
        if (isVisibleToUser && mLibAdapter != null && mListener != null)
            mListener.onLibraryCount(mLibAdapter.getItemCount());
        super.setUserVisibleHint(isVisibleToUser);
    }

    @Override
    public boolean getUserVisibleHint() {
        Log.d(TAG, "getUserVisibleHint() called with: ");
        return super.getUserVisibleHint();
    }

    @Override
    public void removeItemClicked(LibraryItem item, int position, View v) {
        mPresenter.removeItemClicked(item, position, v);
    }

    @Override
    public void libraryItemClicked(LibraryItem item, int position, View v) {
        // The presenter is told before the host activity.
        mPresenter.libraryItemClicked(item, position, v);
        mListener.libraryItemClicked(item, position, v);

    }

    @Override
    public void ebookItemClicked(LibraryItem libraryItem, int position, View v) {
        mPresenter.ebookItemClicked(libraryItem);
    }


    @Override
    public void pdfItemClicked(LibraryItem item, int pos, View v) {
        mPresenter.pdfItemClicked(item);
    }

    @Override
    public void onFirstItemDownloadComplete() {
        mListener.onFirstItemDownloadCompleted();
    }

    /**
     * Opens the app with this package name if it is installed. Otherwise it falls back to that
     * app's store listing, first by a market URI and, if nothing handles that, by a web URL.
     */
    @Override
    public void openPlayReader() {
        String PLAY_BOOKS_PACKAGE_NAME = "com.google.android.apps.books";
        Context context = AycApplication.getAppContext();
        PackageManager pm = context.getPackageManager();
        Intent launchIntent = pm.getLaunchIntentForPackage(PLAY_BOOKS_PACKAGE_NAME);
        if (launchIntent != null) {
            startActivity(launchIntent);//null pointer check in case package name was not found
        } else {
            try {
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + PLAY_BOOKS_PACKAGE_NAME)));
            } catch (ActivityNotFoundException anfe) {
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + PLAY_BOOKS_PACKAGE_NAME)));
            }
        }
    }

    @Override
    public void onPdfItemClicked(LibraryItem item) {
    }

    /**
     * Overridden so that Fragment's public startActivity also serves as the startActivity method
     * declared in LibraryFragmentContract.View.
     */
    @Override
    public void startActivity(Intent intent) {
        super.startActivity(intent);
    }


    @Override
    public void enterEditMode(boolean enter) {
        // mLibAdapter must exist here, because it is used without a null check.
        if (enter)
            mLibAdapter.enterEditMode();
        else
            mLibAdapter.exitEditMode();
    }

    @Override
    public void setPlayingStatus(LibraryItem item) {
        mLibAdapter.setPlayingStatus(item);
    }

    /**
     * Asks for confirmation, and cancelling does nothing. On confirmation it broadcasts the item's
     * database id, removes its downloads, deletes any shared external copy, drops the item from
     * the adapter, stops playback, then deletes the internal file. Only when that file is absent
     * afterwards, whether deleted or never present, are the database row removed, edit mode ended
     * and the list refreshed.
     */
    @Override
    public void removeItem(final LibraryItem item) {
        new AlertDialog.Builder(getActivity())
                .setTitle(getString(R.string.remove) + " " + item.getTitle())
                .setMessage(getString(R.string.this_action_cannot_be_undone))
                .setIcon(android.R.drawable.ic_menu_delete)
                .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        Intent message = new Intent(getString(R.string.message_event_deleting_id));

                        Bundle extras = new Bundle();
                        extras.putLong("idIndb", item.getIdInDb());
                        message.putExtras(extras);

                        LocalBroadcastManager.getInstance(AycApplication.getAppContext()).sendBroadcast(message);
                        DownloadManagerBuilder.from(AycApplication.getAppContext()).build().removeDownloads(item.getDownloadManagerReferenceId());
                        deleteItemIfShared(item);
                        mLibAdapter.removeItem(item);

                        // Playback is stopped whichever item is removed.
                        ExoPlayerSingleton.getInstance().getExoplayer().stop();

                        Toast.makeText(getActivity(), item.title + " " + getString(R.string.removed), Toast.LENGTH_SHORT).show();
                        //delete file and db entry
                        File f = new File(AycApplication.getInternalStorageDirectory() + "/" + item.getLocalUrl());
                        if (f.exists())
                            f.delete();
                        // If the delete failed, the database row stays and the list is not
                        // refreshed, though the adapter has already dropped the item.
                        if (!f.exists()) {
                            DatasourceSingleton.getInstance().getDatasource().removeItem(item.getIdInDb());
                            mListener.onEndEditMode();
                            mPresenter.refreshList();
                        }

                    }})
                .setNegativeButton(android.R.string.no, null).show();
    }

    /**
     * Deletes the copy at the item's local URL under the external storage root, if both exist.
     * File(parent, child) resolves a child with a leading slash relative to the parent, so a local
     * URL of books/a.mp3 maps to the external root plus /books/a.mp3.
     */
    public void deleteItemIfShared(LibraryItem libraryItem) {
        File externalPath = Environment.getExternalStorageDirectory();
        if (externalPath.exists()) {
            File item = new File(externalPath, "/" + libraryItem.getLocalUrl());
            if (item.exists())
                item.delete();
        }
    }

    @Override
    public void updateDownloadingItems(List<DownloadInfo> infos) {
        if (mLibAdapter != null)
            mLibAdapter.updateDownloads(infos);
    }

    /**
     * Reports 0 before the list is set up and the adapter count after that; with no host attached,
     * nothing is reported.
     */
    @Override
    public void getLibraryListCount() {
        if (mLibAdapter == null && mListener != null)
            mListener.onLibraryCount(0);
        else if(mLibAdapter!=null && mListener!=null){
            int count = mLibAdapter.getItemCount();
            mListener.onLibraryCount(count);
        }
    }

    /**
     * Assigned in onCreateView; setLibraryItems and showHowTo stop its spinner.
     */
    private SwipeRefreshLayout refreshLayout;

    /**
     * This interface must be implemented by activities that contain this
     * fragment to allow an interaction in this fragment to be communicated
     * to the activity.
     */
    public interface OnFragmentInteractionListener {
        void onFirstItemDownloadCompleted();

        void onLibraryEmpty();

        void onDiscoverClicked();

        void openSettings();

        /**
         * Receives 0 from showHowTo and from getLibraryListCount before the list exists, and
         * otherwise the adapter's item count.
         */
        void onLibraryCount(int count);

        void onEndEditMode();

        void libraryItemClicked(LibraryItem item, int position, View v);
    }

    /**
     * When the presenter is null, waits for the given time and then keeps polling every 100 ms
     * until onViewCreated creates it. The Handler binds to the calling thread's Looper, so the
     * calling thread must have one.
     */
    public void refreshLibraryList(long wait) {
        // With a presenter, the wait is ignored and the refresh runs at once.
        if (mPresenter == null) {
            // Retry until the presenter has been created in onViewCreated
            new Handler().postDelayed(new Runnable(){
                @Override
                public void run() {
                    // Re-checked when the runnable runs, so each retry after the first uses a 100
                    // ms wait whatever the first wait was.
                    if (mPresenter == null)
                        refreshLibraryList(100);
                    else
                        mPresenter.refreshList();
                }
            }, wait);
        } else {
            mPresenter.refreshList();
        }
    }
}
