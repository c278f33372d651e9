/*
 * The library id given to newInstance is kept in the fragment's arguments, read back into
 * mLibraryId in onCreate, and used by onCreateView to load that item's bookmarks into a
 * RecyclerView adapter. The host activity becomes the listener in onAttach and is dropped in
 * onDetach. A tap goes from the adapter to this fragment, which passes the bookmark on to the
 * host.
 */
package com.sylevik.android.bookmark;

import android.content.Context;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.sylevik.android.FragmentBase;
import com.sylevik.android.R;
import com.sylevik.android.application.DatasourceSingleton;
import com.sylevik.android.models.Bookmark;

/**
 * Lists the bookmarks of one library item, read from the datasource when the view is created.
 * A tapped bookmark goes to the host; the layout's close control calls the host's
 * closeBookmarks.
 */
public class BookmarksFragment extends FragmentBase implements BookmarksRVA.RecyclerViewClickListener {
    public static final String TAG = BookmarksFragment.class.getSimpleName();
    private static final String ARG_LIBRARY_ID = "LIBRARY_ID";

    /**
     * Stays 0 if the fragment has no arguments bundle. It is set in onCreate, which runs before
     * onCreateView queries by it.
     */
    private long mLibraryId;

    private OnFragmentInteractionListener mListener;

    /**
     * @param libraryId the library row whose bookmarks are listed
     * @return A new instance of fragment BookmarksFragment.
     */
    public static BookmarksFragment newInstance(long libraryId) {
        BookmarksFragment fragment = new BookmarksFragment();
        // The id goes in the arguments bundle rather than straight into the field, so a fragment
        // the system recreates still gets it.
        Bundle args = new Bundle();
        args.putLong(ARG_LIBRARY_ID, libraryId);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            mLibraryId = getArguments().getLong(ARG_LIBRARY_ID);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_bookmarks, container, false);

        BookmarksRVA adapter = new BookmarksRVA(getActivity(), this);
        // The list is read once per view creation, so bookmarks saved later appear only when the
        // view is built again.
        adapter.setItemList(DatasourceSingleton.getInstance().getDatasource()
                .getBookMarksForLibraryId(mLibraryId));
        RecyclerView rv = (RecyclerView) root.findViewById(R.id.rv_bookmarks_recycler);
        rv.setLayoutManager(new LinearLayoutManager(getActivity()));
        rv.setAdapter(adapter);
        return root;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Failing at attach time means no tap is ever forwarded to a host that lacks the
        // interface.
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
    public void onBookmarkItemClicked(Bookmark item, int position, View sharedTransitionView) {
        // Only the bookmark goes to the host; the adapter's position and transition view are
        // ignored.
        mListener.onBookmarkSelected(item);
    }

    public interface OnFragmentInteractionListener {
        void onBookmarkSelected(Bookmark bookmark);
    }
}
