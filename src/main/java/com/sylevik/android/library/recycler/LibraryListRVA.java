/*
 * Adapts a list of library items (audiobooks, podcast episodes, PDFs and ebooks) into RecyclerView
 * rows that show title, cover art, a download progress label, a now-playing marker and, in edit
 * mode, a remove button. All rows are backed by one list, mData, whose order equals adapter
 * position; every public mutator changes that list and then issues the matching RecyclerView
 * notification. Download progress arrives through updateDownloads, which copies DownloadInfo
 * fields onto matching items and redraws them. onBindViewHolder renders the shared state, then
 * dispatches by content kind; the audiobook path may read an embedded title from the local file
 * and store it in the database. Row clicks go back to the caller through ListItemListener, chosen
 * by the clicked view's id and the item's kind.
 */
package com.sylevik.android.library.recycler;

import android.app.DownloadManager;
import android.content.Context;
import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;
import android.os.FileObserver;
import android.os.Handler;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.sylevik.android.R;
import com.sylevik.android.application.AycApplication;
import com.sylevik.android.datas.Datasource;
import com.sylevik.android.download.model.DownloadInfo;
import com.sylevik.android.models.LibraryItem;
import com.sylevik.android.util.ImageUtil;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import wseemann.media.FFmpegMediaMetadataRetriever;

public class LibraryListRVA extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private static final String TAG = LibraryListRVA.class.getSimpleName();

    private static final int OTHER_VIEW_TYPE = 1;
    private static final int LIBRARY_VIEW_TYPE = 0;

    /**
     * Dot suffixes appended in turn to the "Downloading" label while a download's total size is
     * not yet known, giving a simple animation across successive binds.
     */
    private static final String[] mDownloadingProgress = new String[]{"", ".", "..", "..."};

    protected ListItemListener mListItemListener;

    private LayoutInflater mLayoutInflater;
    private Context mContext;
    /**
     * Backing list; an element's index is its adapter position, so every change here must be
     * followed by a notify call with the same indices.
     */
    private ArrayList<LibraryItem> mData = new ArrayList<>();
    private FrameLayout.LayoutParams editLps = null;
    /**
     * Filled from the first bound row's itemContent layout params; each bind path assigns it only
     * while it is still null.
     */
    private FrameLayout.LayoutParams regLps = null;

    private int mSelectedPosition = RecyclerView.NO_POSITION;
    /**
     * True between enterEditMode and exitEditMode; while set, every bound row shows its remove
     * frame.
     */
    private boolean dragSortMode;

    /**
     * Seeds numOfExampleItems identical placeholder items marked complete, each inserted at index
     * 0; with 3, notifyItemInserted(0) is issued three times.
     */
    public LibraryListRVA(Context context, int numOfExampleItems, ListItemListener itemClickListener) {
        mContext = context;
        mListItemListener = itemClickListener;

        mLayoutInflater = LayoutInflater.from(context);
        mData.clear();

        for (int i = 0; i < numOfExampleItems; i++) {
            LibraryItem li = new LibraryItem();
            li.author = "some author";
            li.title = "some book title";
            li.setComplete(true);
            addItem(li, 0);
        }
    }

    public LibraryListRVA(Context context, ListItemListener itemClickListener) {
        mContext = context;
        mListItemListener = itemClickListener;
        mLayoutInflater = LayoutInflater.from(context);
        mData.clear();
    }

    /**
     * Finds the item by equals and posts the change notification to a Handler on the calling
     * thread's looper, so it runs after the current call returns; the position is captured now, so
     * a list change before the post runs would redraw the old index.
     */
    public void refreshItem(LibraryItem item) {
        final int pos = mData.indexOf(item);
        if (pos != -1) {
            new Handler().post(new Runnable() {
                @Override
                public void run() {
                    notifyItemChanged(pos);
                }
            });
        }
    }

    public void clear() {
        mData.clear();
        notifyDataSetChanged();
    }

    /**
     * Swaps the two entries; for adjacent indices, as in a one-step drag, the swap gives the same
     * order that notifyItemMoved animates.
     */
    public void moveItem(int from, int to) {
        Collections.swap(mData, from, to);
        notifyItemMoved(from, to);
    }

    /**
     * Returns the live backing list, so changes a caller makes to it bypass all adapter
     * notifications.
     */
    public ArrayList getLibraryItems() {
        return mData;
    }

    /**
     * Copies the elements into the adapter's own list; the passed list is not kept.
     */
    public void setItemList(ArrayList<LibraryItem> dataList) {
        mData.clear();
        mData.addAll(dataList);
        notifyDataSetChanged();
    }

    /**
     * Matches each DownloadInfo to items by DownloadManager reference id, cost downloads times
     * items, copying status, text and byte counts onto every match.
     */
    public void updateDownloads(List<DownloadInfo> downloadInfos) {
        ArrayList<Integer> updatedPositions = new ArrayList<>();

        for (DownloadInfo dl: downloadInfos) {
            for (int i = 0; i < mData.size(); i++) {
                LibraryItem li = mData.get(i);
                if (dl.getId() == li.getDownloadManagerReferenceId()) {
                    li.setStatus(dl.getStatus());
                    li.setDownloadStatus(dl.getDownloadStatusText());
                    li.setTotalBytes(dl.getTotalBytes());
                    li.setCurrentBytes(dl.getCurrentBytes());

                    // Only unfinished items are queued for redraw; the "Complete" update still
                    // queues one last redraw, after which the latched flag stops further ones. Two
                    // infos with the same id queue the position twice.
                    if (!li.downloadCompleted) {
                        if (dl.getDownloadStatusText().equals("Complete")) {
                            li.downloadCompleted = true;
                        }
                        updatedPositions.add(i);
                    }


                }
            }
        }

        // Notifications come after all items are updated, so each redraw sees the final values of
        // this batch.
        for (Integer i: updatedPositions) {
            notifyItemChanged(i);
        }
    }

    /**
     * position must lie in 0..size or ArrayList.add throws IndexOutOfBoundsException.
     */
    public void addItem(LibraryItem item, int position) {
        mData.add(position, item);
        notifyItemInserted(position);
    }

    public void addItem(LibraryItem item) {
        int pos = mData.size();

        mData.add(pos, item);
        notifyItemInserted(pos);
    }

    /**
     * The index is read before removal so the notification names the row that disappeared; with
     * duplicate equal items only the first is removed.
     */
    public void removeItem(LibraryItem item) {
        if (mData.contains(item)) {
            final int pos = mData.indexOf(item);
            mData.remove(item);
            notifyItemRemoved(pos);
        }
    }

    /**
     * A full redraw is needed because every row's remove-frame visibility depends on dragSortMode.
     */
    public void enterEditMode() {
        dragSortMode = true;

        notifyDataSetChanged();
    }

    /**
     * Also clears each item's remove flag, because onClick ignores content clicks while that flag
     * is set.
     */
    public void exitEditMode() {
        dragSortMode = false;

        for (LibraryItem item: mData) {
            if (item.showRemoveOption()) {
                item.showRemoveOption(false);
            }
        }
        notifyDataSetChanged();
    }

    /**
     * Marks exactly the given item as current and clears all others; if the item is absent, flags
     * stay as they were but the whole range is still redrawn.
     */
    public void setPlayingStatus(LibraryItem item) {
        final int pos = mData.indexOf(item);
        if (pos != -1) {
            for (int i = 0; i < mData.size(); i++) {
                LibraryItem temp = mData.get(i);
                if (pos == i) {
                    temp.isCurrentItem(true);
                } else {
                    temp.isCurrentItem(false);
                }
            }

            notifyItemChanged(pos);
        }
        notifyItemRangeChanged(0, mData.size());
    }

    /**
     * Marks every item whose database id equals id and clears the rest, so an unknown id leaves no
     * current item; the redraw is posted to run after this call.
     */
    public void setPlayingStatus(long id) {
        for (LibraryItem item: mData) {
            if (item.getIdInDb() == id) {
                item.isCurrentItem(true);
            } else {
                item.isCurrentItem(false);
            }
        }

        new Handler().post(new Runnable() {
            @Override
            public void run () {
                notifyItemRangeChanged(0, mData.size());
            }
        });
    }

    /**
     * position must be a valid index into mData.
     */
    public void showDeleteOption(int position) {
        mData.get(position).showRemoveOption(true);
        notifyItemChanged(position);
    }

    public void hideDeleteOption(int position) {
        mData.get(position).showRemoveOption(false);
        notifyItemChanged(position);
    }

    @Override
    public int getItemViewType(int position) {
        Object item = mData.get(position);
        // Every non-null element is a LibraryItem and gets LIBRARY_VIEW_TYPE, the only type
        // onCreateViewHolder inflates.
        if (item instanceof LibraryItem) return LIBRARY_VIEW_TYPE;
        else return OTHER_VIEW_TYPE;
    }

    /**
     * Inflates item_library and wraps it in LibraryItemViewHolder, which looks up its child views
     * once per holder.
     */
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        RecyclerView.ViewHolder vh = null;

        switch(viewType) {
            case LIBRARY_VIEW_TYPE:
                View v = mLayoutInflater.inflate(R.layout.item_library, parent, false);
                vh = new LibraryItemViewHolder(v);
                break;
            default: break;
        }
        return vh;
    }

    /**
     * Chooses the bind path by the holder's view type as returned by getItemViewType.
     */
    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        if (holder.getItemViewType() == LIBRARY_VIEW_TYPE) {
            bindLibraryItemViewHolder((LibraryItemViewHolder) holder, position);
        } else if (holder.getItemViewType() == OTHER_VIEW_TYPE) {
            bindOtherViewHolder((LibraryItemViewHolder) holder, position);
        }
    }

    /**
     * Renders state common to all kinds, then dispatches to the kind-specific binder; clearing the
     * cover first stops a recycled row showing the previous item's art until the new image loads.
     */
    private void bindLibraryItemViewHolder(final LibraryItemViewHolder holder, final int position) {
        LibraryItem item = mData.get(position);

        holder.coverArt.setImageDrawable(null);

        if (item.isCurrentItem()) {
            holder.playingStatus.setVisibility(View.VISIBLE);
        } else {
            holder.playingStatus.setVisibility(View.INVISIBLE);
        }

        if (regLps == null) {
            regLps = (FrameLayout.LayoutParams) holder.itemContent.getLayoutParams();
        }
        if (dragSortMode) {
            holder.remove_frame.setVisibility(View.VISIBLE);
        } else {
            holder.remove_frame.setVisibility(View.GONE);
        }

        // The progress label is only shown for items whose download has not finished.
        if (!item.downloadCompleted) {
            holder.downloadingProgress.setVisibility(View.VISIBLE);
            // With no status text set the label is hidden, whatever the status code.
            if (item.downloadStatusText != null) {
                final int status = item.status;
                // Codes are DownloadManager status constants; failed, paused and pending show the
                // status text unchanged.
                switch (status) {
                    case DownloadManager.STATUS_FAILED:
                        holder.downloadingProgress.setText(item.downloadStatusText);
                        break;
                    case DownloadManager.STATUS_PAUSED:
                        holder.downloadingProgress.setText(item.downloadStatusText);
                        break;
                    case DownloadManager.STATUS_PENDING:
                        holder.downloadingProgress.setText(item.downloadStatusText);
                        break;
                    case DownloadManager.STATUS_RUNNING:
                        // Byte counts are taken as doubles so the division below is floating
                        // point.
                        double c = item.currentBytes;
                        double t = item.totalBytes;
                        // A total below 1 byte means the size is unknown, so the label cycles
                        // "Downloading", ".", "..", "..." then back; suffixes are tested longest
                        // first because "..." also contains ".." and "."; the final branch always
                        // matches, since every string contains "".
                        if (t < 1) {
                            String lastProgress = holder.downloadingProgress.getText().toString();
                            if (!lastProgress.contains("Downloading")) {
                                holder.downloadingProgress.setText("Downloading");
                            } else if (lastProgress.contains(mDownloadingProgress[3])) {
                                holder.downloadingProgress.setText("Downloading" + mDownloadingProgress[0]);
                            } else if (lastProgress.contains(mDownloadingProgress[2])) {
                                holder.downloadingProgress.setText("Downloading" + mDownloadingProgress[3]);
                            } else if (lastProgress.contains(mDownloadingProgress[1])) {
                                holder.downloadingProgress.setText("Downloading" + mDownloadingProgress[2]);
                            } else if (lastProgress.contains(mDownloadingProgress[0])) {
                                holder.downloadingProgress.setText("Downloading" + mDownloadingProgress[1]);
                            }
                        } else if (c > 0) {
                            double p = (c / t) * 100;

                            String s = Integer.toString((int) p);
                            String downloadPercentage = s + "%";
                            holder.downloadingProgress.setText(item.downloadStatusText + " " + downloadPercentage);
                        }
                        break;
                    // Setting the completed flag here makes the next bind take the hidden-label
                    // branch.
                    case DownloadManager.STATUS_SUCCESSFUL:
                        item.setDownloadCompleted(true);
                        holder.downloadingProgress.setText(item.downloadStatusText);
                        break;
                }
            } else {
                holder.downloadingProgress.setVisibility(View.INVISIBLE);
            }
        } else {
            holder.downloadingProgress.setVisibility(View.INVISIBLE);
            // Fires on every bind of position 0 while its download is complete, so the listener
            // can be called many times.
            if (position == 0) {
                Log.d(TAG, "first item download complete");
                mListItemListener.onFirstItemDownloadComplete();
            }
        }

        // Episodes are checked before audiobooks; every other item is classed by ".pdf" in
        // localUrl, which must be non-null here.
        if (item.isEpisode()) {
            bindEpisode(item, holder, position);
        } else if (item.isAudioBook()) {
            bindAudioBook(item, holder, position);
        } else {
            if (item.localUrl.contains(".pdf")) {
                bindPdf(item, holder, position);
            } else {
                bindEbook(item, holder, position);
            }
        }
    }

    /**
     * Binds title, remote cover art and the headphones indicator.
     */
    private void bindEpisode(LibraryItem item, LibraryItemViewHolder holder, int position) {
        if (item.isCurrentItem()) {
            holder.playingStatus.setVisibility(View.VISIBLE);
        } else {
            holder.playingStatus.setVisibility(View.INVISIBLE);
        }
        if (item.isEpisode()) {
            holder.title.setText(item.getTitle());
            ImageUtil.loadImage(item.getRemoteArtUrl(), holder.coverArt);
            holder.contentIndicator.setImageResource(R.drawable.ic_headphones);
        }
    }

    /**
     * Prefers the stored preferred title; while the item's title is not yet set and the file
     * exists, reads the embedded title with the platform retriever, then the optional FFmpeg
     * retriever, and stores a found title on the item and in the database so later binds skip the
     * file. This runs during binding, on the thread that binds rows.
     */
    private void bindAudioBook(LibraryItem item, LibraryItemViewHolder holder, int position) {
        holder.coverArt.setImageDrawable(null);
        if (regLps == null) {
            regLps = (FrameLayout.LayoutParams) holder.itemContent.getLayoutParams();
        }
        if (item.isCurrentItem()) {
            holder.playingStatus.setVisibility(View.VISIBLE);
        } else {
            holder.playingStatus.setVisibility(View.INVISIBLE);
        }

        if (item.isAudioBook()) {
            if (item.getPreferredTitle() != null) {
                holder.title.setText(item.getPreferredTitle());
                item.titleSet(true);
            } else {
                holder.title.setText(item.getTitle());
            }

            ImageUtil.loadImage(item.getRemoteArtUrl(), holder.coverArt);

            // Local files live under the app's internal storage directory, joined with the item's
            // relative local URL.
            String audioLocation = AycApplication.getInternalStorageDirectory() + "/" + item.getLocalUrl();
            File f = new File(audioLocation);

            if (f.exists() && !item.isTitleSet()) {
                MediaMetadataRetriever mmr = new MediaMetadataRetriever();
                try {
                    mmr.setDataSource(audioLocation);
                } catch (RuntimeException rex) {
                    releaseRetriever(mmr);
                    mmr = null;
                }

                if (mmr != null && !item.isTitleSet()) {

                    String title = mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);
                    // An empty title counts as missing and triggers the FFmpeg attempt.
                    if (title != null && !title.equals("")) {
                        holder.title.setText(title);
                        item.setTitle(title);
                        item.setPreferredTitle(title);

                        updateItemTitle(item, title);

                        item.titleSet(true);
                        releaseRetriever(mmr);
                    } else {
                        releaseRetriever(mmr);
                        try {
                            // Probes for the optional FFmpeg retriever; if absent, title keeps the
                            // platform result, null or empty, and the check below leaves the row
                            // as it is.
                            Class.forName("wseemann.media.FFmpegMediaMetadataRetriever");
                            FFmpegMediaMetadataRetriever ffmmr = new FFmpegMediaMetadataRetriever();
                            ffmmr.setDataSource(audioLocation);
                            title = ffmmr.extractMetadata(FFmpegMediaMetadataRetriever.METADATA_KEY_TITLE);
                            ffmmr.release();
                        } catch (ClassNotFoundException | LinkageError ignored) {
                            // FFmpeg isn't installed (no class or no native library), so do nothing.
                        }

                        if (title != null && !title.equals("")) {
                            holder.title.setText(title);
                            item.setTitle(title);
                            item.setPreferredTitle(title);

                            updateItemTitle(item, title);

                            item.titleSet(true);
                        }
                    }
                }
            }
            holder.contentIndicator.setImageResource(R.drawable.ic_headphones);
        }
    }

    /**
     * Persists the title through a new Datasource on each call.
     */
    private void updateItemTitle(LibraryItem item, String title) {
        Datasource d = new Datasource(mContext);
        d.updateTitleForLibraryItem(item, title);
    }

    /**
     * Shows the stored title, or else the last path segment of localUrl: "books/guide.pdf" gives
     * index 5 plus 1, so "guide.pdf"; with no slash, -1 plus 1 gives the whole string.
     */
    private void bindPdf(LibraryItem item, LibraryItemViewHolder holder, int position) {
        holder.coverArt.setImageDrawable(null);
        if (regLps == null) {
            regLps = (FrameLayout.LayoutParams) holder.itemContent.getLayoutParams();
        }
        if (item.isCurrentItem()) {
            holder.playingStatus.setVisibility(View.VISIBLE);
        } else {
            holder.playingStatus.setVisibility(View.INVISIBLE);
        }

        holder.title.setText(item.getTitle());
        if (item.localUrl.contains("pdf")) {
            holder.contentIndicator.setImageResource(R.drawable.ic_document);

            ImageUtil.loadImage(item.getRemoteArtUrl(), holder.coverArt);

            if (item.getTitle() != null && !item.getTitle().equals("")) {
                holder.title.setText(item.getTitle());
            } else {
                String s = item.getLocalUrl();
                int bs = s.lastIndexOf("/") + 1;
                String fileTitle = s.substring(bs);

                holder.title.setText(fileTitle);
            }
        }
    }


    /**
     * Binds title, remote cover art and the ebook indicator; no local file is read.
     */
    private void bindEbook(LibraryItem item, LibraryItemViewHolder holder, int position) {
        holder.coverArt.setImageDrawable(null);
        if (regLps == null) {
            regLps = (FrameLayout.LayoutParams) holder.itemContent.getLayoutParams();
        }
        if (item.isCurrentItem()) {
            holder.playingStatus.setVisibility(View.VISIBLE);
        } else {
            holder.playingStatus.setVisibility(View.INVISIBLE);
        }


        holder.contentIndicator.setImageResource(R.drawable.download_application_epub_zip);

        holder.title.setText(item.getTitle());

        ImageUtil.loadImage(item.getRemoteArtUrl(), holder.coverArt);
    }

    private void updateItem(int position) {
        notifyItemChanged(position);
    }

    /**
     * Binds only the title.
     */
    private void bindOtherViewHolder(LibraryItemViewHolder holder, int position) {
        LibraryItem item = mData.get(position);
        holder.title.setText(item.getTitle());
    }

    /**
     * Shows the bitmap, or the rounded-rectangle drawable when it is null.
     */
    private void loadImage(Bitmap bmp, ImageView imageView) {
        if (bmp != null) {
            imageView.setImageBitmap(bmp);
        } else {
            imageView.setImageDrawable(ContextCompat.getDrawable(AycApplication.getAppContext(), R.drawable.nav_button_rounded_rectangle));
        }
    }

    @Override
    public int getItemCount() {
        return mData != null ? mData.size() : 0;
    }


    //**************************
    // ViewHolder
    // *************************
    public class LibraryItemViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        private RelativeLayout itemContent;
        private ImageView contentIndicator;
        private ImageButton info_button;
        private TextView title;
        private TextView author;
        private ImageView coverArt;
        private TextView totalLength;
        private ImageView playingStatus;
        private FileObserver mFileObserver;
        private TextView sizeCount;
        private TextView downloadingProgress;
        private FrameLayout remove_frame;

        /**
         * Looks up child views once; the content area, remove frame and root view all report
         * clicks to this holder.
         */
        public LibraryItemViewHolder(View itemView) {
            super(itemView);

            itemContent = (RelativeLayout) itemView.findViewById(R.id.rl_item_content);

            contentIndicator = (ImageView) itemView.findViewById(R.id.iv_content_ind);
            title = (TextView) itemView.findViewById(R.id.tv_book_title);
            coverArt = (ImageView) itemView.findViewById(R.id.iv_cover_art);

            downloadingProgress = (TextView) itemView.findViewById(R.id.tv_downloading_progress);
            totalLength = (TextView) itemView.findViewById(R.id.tv_total_length);
            // Visible by default; each bind sets the real visibility.
            downloadingProgress.setVisibility(View.VISIBLE);

            playingStatus = (ImageView) itemView.findViewById(R.id.iv_playing_indicator);

            remove_frame = (FrameLayout) itemView.findViewById(R.id.fl_remove_left);
            remove_frame.setOnClickListener(this);

            itemContent.setOnClickListener(this);
            itemView.setOnClickListener(this);

        }

        @Override
        public void onClick(View v) {
            // The adapter position indexes mData even before the next layout pass. NO_POSITION
            // occurs while the row is being removed, and such clicks are dropped.
            int pos = getAdapterPosition();
            if (pos != RecyclerView.NO_POSITION) {
                LibraryItem item = mData.get(pos);

                // Only the content area and remove frame ids are handled; a click whose view has
                // any other id, such as the row root, matches no case.
                switch (v.getId()) {
                    case R.id.rl_item_content:
                        // While this row's remove option is shown, content clicks are ignored.
                        if (!mData.get(pos).showRemoveOption()) {
                            if (item.isAudioBook() || item.isEpisode()) {
                                mListItemListener.libraryItemClicked(item, pos, v);

                                // Shows this row's marker at once; other rows keep theirs until
                                // setPlayingStatus redraws them.
                                playingStatus.setVisibility(View.VISIBLE);
                            } else {
                                if (item.localUrl.contains(".pdf")) {
                                    mListItemListener.pdfItemClicked(item, pos, v);
                                } else {
                                    mListItemListener.ebookItemClicked(item, pos, v);
                                }
                            }
                        }
                        break;
                    // Only forwards the click; taking the item out of the list is left to the
                    // listener, for example through removeItem.
                    case R.id.fl_remove_left:
                        mListItemListener.removeItemClicked(mData.get(pos), pos, v);
                        break;
                }
            }
        }
    }

    /**
     * Newer platforms declare an IOException on release; there is nothing left to do with it.
     */
    private static void releaseRetriever(MediaMetadataRetriever mmr) {
        try {
            mmr.release();
        } catch (IOException ignored) {
        }
    }

    /**
     * Callbacks receive the item, its adapter position at click time and the clicked view.
     */
    public interface ListItemListener {
        void libraryItemClicked(LibraryItem item, int position, View view);
        void ebookItemClicked(LibraryItem item, int position, View view);
        void removeItemClicked(LibraryItem item, int position, View view);
        void pdfItemClicked(LibraryItem item, int position, View view);
        /**
         * Called from binding whenever position 0 is bound with a completed download, so it can
         * arrive repeatedly.
         */
        void onFirstItemDownloadComplete();
    }
}
