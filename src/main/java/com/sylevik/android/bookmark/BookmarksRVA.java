/*
 * A RecyclerView adapter that shows bookmarks from its own list. setItemList replaces that list,
 * and addItem inserts one entry, each with the matching change notification. Every row uses the
 * single bookmark view type. It shows the title, the owner id and the stored position formatted as
 * minutes and seconds. A tap on a row maps its layout position back to the Bookmark and passes it,
 * with the row view, to the listener given at construction.
 */
package com.sylevik.android.bookmark;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.sylevik.android.R;
import com.sylevik.android.application.VolleySingleton;
import com.sylevik.android.models.Bookmark;
import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.NetworkImageView;

import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

public class BookmarksRVA extends RecyclerView.Adapter<RecyclerView.ViewHolder>{

    private static final int SAVED_BOOKMARK_VIEW_TYPE = 0;

    // The items to display in your RecyclerView
    private ArrayList<Bookmark> mData = new ArrayList<Bookmark>();

    private boolean searchMode;

    private Context mContext;

    private ImageLoader mImageLoader;
    private LayoutInflater mLayoutInflater;

    protected RecyclerViewClickListener mItemClickListener;

    /**
     * @param context the hosting context
     * @param recyclerViewClickListener notified when a bookmark is clicked
     */
    public BookmarksRVA(Context context, RecyclerViewClickListener recyclerViewClickListener) {
        this.mContext = context;
        this.mItemClickListener = recyclerViewClickListener;
        this.mLayoutInflater = LayoutInflater.from(context);

        this.mData.clear();
    }

    private void clearData() {
        mData.clear();
        notifyDataSetChanged();
    }

    /**
     * The entries are copied into the adapter's list, so later changes to dataList are not seen
     * until this is called again. A null dataList makes addAll throw.
     */
    public void setItemList(ArrayList<Bookmark> dataList) {
        mData.clear();
        mData.addAll(dataList);

        notifyDataSetChanged();
    }

    /**
     * layoutType is never read. position must be between 0 and getItemCount() inclusive, or
     * ArrayList.add throws IndexOutOfBoundsException.
     */
    public void addItem(Bookmark item, int position, int layoutType) {
        mData.add(position, item);
        notifyItemInserted(position);
    }

    @Override
    public int getItemViewType(int position) {

        // Any non-null entry passes this check and gets type 0. A null entry fails instanceof and
        // gets -1.
        if (mData.get(position) instanceof Bookmark) {
            return SAVED_BOOKMARK_VIEW_TYPE;
        }

        return -1;

    }

    /**
     * Create new views (invoked by the layout manager)
     */
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Only type 0 inflates item_saved_bookmark into a BookmarkViewHolder. For any other type,
        // null is returned.
        RecyclerView.ViewHolder vh = null;
        switch (viewType) {

            case SAVED_BOOKMARK_VIEW_TYPE: {
                View v = mLayoutInflater.inflate(R.layout.item_saved_bookmark, parent, false);
                vh = new BookmarkViewHolder(v);
                break;
            }

            default:
                break;

        }

        return vh;
    }

    /**
     * Replace the contents of a view (invoked by the layout manager)
     */
    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {

        // The view type is checked before the cast, so only holders built for type 0 are cast to
        // BookmarkViewHolder.
        if (holder.getItemViewType() == SAVED_BOOKMARK_VIEW_TYPE) {
            bindBookmarkViewHolder((BookmarkViewHolder) holder, position);
        }

    }

    private void bindBookmarkViewHolder(BookmarkViewHolder holder, int position) {

        Bookmark item = mData.get(position);
        long bookmarkPosition = item.getPosition();

        // The owner id is shown in the bookmarkCreatedAt field
        holder.bookmarkCreatedAt.setText(String.valueOf(item.getOwnerId()));
        holder.title.setText(item.getTitle());

        // Position is in milliseconds. For 125000: toMinutes gives 2 and toSeconds gives 125, and
        // 125 minus 120 leaves 5, so the text is "02:05". Hours are not split out, so 3725000
        // shows as "62:05".
        holder.bookmarkPosition.setText(String.format("%02d:%02d",
                TimeUnit.MILLISECONDS.toMinutes(bookmarkPosition),
                TimeUnit.MILLISECONDS.toSeconds(bookmarkPosition) -
                        TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(bookmarkPosition))));


    }

    private void loadImage(String url, NetworkImageView imageView) {
        // The loader is fetched from VolleySingleton on each call and kept in mImageLoader. The
        // NetworkImageView then loads the URL through it.
        mImageLoader = VolleySingleton.getInstance().getImageLoader();
        imageView.setImageUrl(url, mImageLoader);
    }

    /**
     * Return the size of your dataset (invoked by the layout manager)
     */
    @Override
    public int getItemCount() {

        return mData.size();
    }

    /**
     * The listener gets the tapped bookmark, its layout position and the row view that was
     * clicked.
     */
    public interface RecyclerViewClickListener {
        void onBookmarkItemClicked(Bookmark item, int position, View sharedTransitionView);
    }

    /**
     * A ViewHolder describes an item view and metadata about its place within the RecyclerView.
     */
    public class BookmarkViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        private TextView title;
        private TextView bookmarkCreatedAt;
        private TextView bookmarkPosition;

        public BookmarkViewHolder(View itemView) {
            super(itemView);

            title = (TextView) itemView.findViewById(R.id.tv_bookmark_title);

            bookmarkCreatedAt = (TextView) itemView.findViewById(R.id.tv_bookmark_created_at);

            bookmarkPosition = (TextView) itemView.findViewById(R.id.tv_bookmark_position);

            // The holder is the click listener for the whole row, so a tap anywhere on the item
            // reaches onClick.
            itemView.setOnClickListener(this);

        }

        @Override
        public void onClick(View v) {

            // getLayoutPosition returns NO_POSITION while the item has no laid-out position. Such
            // taps are dropped instead of indexing mData with -1.
            int pos = getLayoutPosition();
            if (pos != RecyclerView.NO_POSITION) {
                Bookmark item = mData.get(pos);

                //Notify the listener about the clicked bookmark and its view
                BookmarksRVA.this.mItemClickListener.onBookmarkItemClicked(item, getLayoutPosition(), v);
            }
        }


    }


}
