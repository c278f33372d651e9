package com.sylevik.android.bookmark;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.sylevik.android.R;
import com.sylevik.android.models.Bookmark;

/**
 * Asks for a bookmark title. Save hands the host a Bookmark at the given position of the given
 * library item; Cancel only tells the host. Either way the dialog then dismisses itself.
 */
public class AddBookmarkDialogFragment extends DialogFragment implements View.OnClickListener {
    public static final String TAG = AddBookmarkDialogFragment.class.getSimpleName();
    private static final String ARG_LIBRARY_ID = "LIBRARY_ID";
    private static final String ARG_POSITION = "POSITION";

    private long mLibraryId;
    private long mPosition;

    private EditText mTitleEditText;

    private OnFragmentInteractionListener mListener;

    public AddBookmarkDialogFragment() {
        // Required empty public constructor
    }

    /**
     * @param libraryId the library row the bookmark belongs to
     * @param position  the playback position in milliseconds
     * @return A new instance of fragment AddBookmarkDialogFragment.
     */
    public static AddBookmarkDialogFragment newInstance(long libraryId, long position) {
        AddBookmarkDialogFragment fragment = new AddBookmarkDialogFragment();
        Bundle args = new Bundle();
        args.putLong(ARG_LIBRARY_ID, libraryId);
        args.putLong(ARG_POSITION, position);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            mLibraryId = getArguments().getLong(ARG_LIBRARY_ID);
            mPosition = getArguments().getLong(ARG_POSITION);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_add_bookmark, container, false);
        mTitleEditText = (EditText) root.findViewById(R.id.et_bookmark_title);
        root.findViewById(R.id.button_bookmark_save).setOnClickListener(this);
        root.findViewById(R.id.button_bookmark_cancel).setOnClickListener(this);
        return root;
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
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.button_bookmark_save:
                Bookmark bookmark = new Bookmark();
                bookmark.setOwnerId(mLibraryId);
                bookmark.setPosition(mPosition);
                bookmark.setTitle(mTitleEditText.getText().toString());
                mListener.onSaveClicked(bookmark);
                break;
            case R.id.button_bookmark_cancel:
                mListener.onCancelClicked();
                break;
        }
        // The host only stores the bookmark, so the dialog closes itself.
        dismiss();
    }

    /**
     * The hosting activity must implement this, as enforced in onAttach.
     */
    public interface OnFragmentInteractionListener {
        void onSaveClicked(Bookmark bookmark);

        void onCancelClicked();
    }
}
