/*
 * Shows a list of option rows, each row showing the title of one OptionItem, and passes row taps
 * to a listener. The adapter fills the list from a string-array resource chosen by an int menu
 * type: setMenuOptions picks a setup method, and that method calls addItem for each title in
 * order. After the last insert, addItem tells the listener that the options are ready to show.
 * setItemList can instead replace the whole list at once.
 */
package com.sylevik.android.options;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.sylevik.android.R;
import com.sylevik.android.application.VolleySingleton;
import com.sylevik.android.models.OptionItem;
import com.sylevik.android.podcasts.models.PodcastSearch;
import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.NetworkImageView;

import java.util.ArrayList;

public class OptionsMenuRVA extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    /**
     * The view type code is matched in onCreateViewHolder and onBindViewHolder. getItemViewType
     * returns it for every non-null entry.
     */
    private static final int OPTION_ITEM_VIEW_TYPE = 0;

    /**
     * This listener receives both row taps and the ready signal from addItem. It must be non-null
     * before any item is added or any row is clicked.
     */
    protected RecyclerViewClickListener mItemClickListener;

    private LayoutInflater mLayoutInflater;
    /**
     * The list is created here so that the constructors and setMenuOptions never find it null. Its
     * indices are the adapter positions.
     */
    private ArrayList<OptionItem> mData = new ArrayList<>();
    private ImageLoader mImageLoader;

    private Context mContext;
    private boolean searchMode;

    public OptionsMenuRVA(Context context,
                          int menuType,
                          RecyclerViewClickListener itemClickListener) {
        // The listener is assigned before setMenuOptions runs, because addItem calls
        // onOptionsReadyToShow while the list is being filled.
        mContext = context;
        mItemClickListener = itemClickListener;
        mLayoutInflater = LayoutInflater.from(context);
        mData.clear();
        setMenuOptions(menuType);
    }

    /**
     * This constructor leaves the list empty, so the caller fills it later with setMenuOptions or
     * setItemList.
     */
    public OptionsMenuRVA(Context context,
                          RecyclerViewClickListener itemClickListener) {
        mContext = context;
        mItemClickListener = itemClickListener;
        mLayoutInflater = LayoutInflater.from(context);
        mData.clear();
    }

    /**
     * Menu type 0 loads bookmarks, 1 loads the sleep timer and 3 loads the playback rate. Any
     * other value, such as 2, leaves the list empty after clearing.
     */
    public void setMenuOptions(int menuType) {
        if (mData != null && !mData.isEmpty()) {
            // The list is cleared first because the setup methods insert at index i from 0.
            // Leftover rows would shift those positions.
            clearData();
        }
        switch (menuType) {
            case 0: // bookmarks
                setUpBookmarksMenu();
                break;
            case 1: // sleep timer
                setupSleepMenu();
                break;
            case 3: // playback rate
                setupPlaybackSpeedMenu();
                break;
            default:
                break;
        }
    }

    private void clearData() {
    	// A full change notice makes RecyclerView drop the old rows before the new inserts arrive.
    	mData.clear();
    	notifyDataSetChanged();
    }

    /**
     * setup PlaybackRate UI menu items.
     */
    private void setupPlaybackSpeedMenu() {
        String[] optionTitleTypedArray;
        optionTitleTypedArray = mContext.getResources()
                .getStringArray(R.array.playback_rate_menu_item_names);
        if (optionTitleTypedArray != null) {
            int size = optionTitleTypedArray.length;
            for (int i=0; i<size; i++) {
                // Each item gets its title, the type code 3 and its array index. With four titles,
                // rows go to positions 0 to 3, and the ready callback fires at i == 3.
                OptionItem item = new OptionItem(optionTitleTypedArray[i],
                        3, i);
                addItem(item, i, size);
            }
        }
    }

    /**
     * setup sleep timer UI menu items.
     */
    private void setupSleepMenu() {
        String[] optionTitleTypedArray;
        optionTitleTypedArray = mContext.getResources()
                .getStringArray(R.array.sleep_timer_menu_item_names);
        if (optionTitleTypedArray != null) {
            int size = optionTitleTypedArray.length;
            for (int i=0; i<size; i++) {
                // Sleep timer items carry type code 1 and their array index.
                OptionItem item = new OptionItem(optionTitleTypedArray[i],
                        1, i);
                addItem(item, i, size);
            }
        }
    }

    /**
     * setup Bookmarks UI menu items.
     */
    private void setUpBookmarksMenu() {
        String[] optionTitleTypedArray;
        optionTitleTypedArray = mContext.getResources()
                .getStringArray(R.array.bookmarks_menu_item_names);
        if (optionTitleTypedArray != null) {
            int size = optionTitleTypedArray.length;
            for (int i=0; i<size; i++) {
                // Bookmark items carry type code 0 and their array index.
                OptionItem item = new OptionItem(optionTitleTypedArray[i],
                        0, i);
                addItem(item, i, size);
            }
        }
    }

    /**
     * category listed in strings.xml.
     */
    private void setupCategoryListAdapter() {
        String[] catergoryTypedArray;
        String[] categoryUrlTypeArray;

        catergoryTypedArray = mContext.getResources().getStringArray(R.array.itunes_category_names);
        categoryUrlTypeArray = mContext.getResources().getStringArray(R.array.itunes_category_urls);

        if (catergoryTypedArray != null) {
            // Names and URLs are paired by index, so the URL array must be at least as long as the
            // name array, or an ArrayIndexOutOfBoundsException is thrown.
            for (int i=0; i<catergoryTypedArray.length; i++) {
                new PodcastSearch(catergoryTypedArray[i],
                        categoryUrlTypeArray[i]);
            }
        }
    }

    /**
     * The list is replaced with the entries of dataList, and onOptionsReadyToShow is not called.
     */
    public void setItemList(ArrayList<OptionItem> dataList) {
    	mData.clear();
		mData.addAll(dataList);
		notifyDataSetChanged();
    }

    /**
     * The position must be between 0 and the current size, or an IndexOutOfBoundsException is
     * thrown. The ready callback fires only when position equals size - 1, so a batch of 3
     * triggers it at position 2.
     */
    public void addItem(OptionItem item, int position, int size) {
    	mData.add(position, item);
        notifyItemInserted(position);

        if (position == size-1) {
            mItemClickListener.onOptionsReadyToShow();
        }
    }

    public interface RecyclerViewClickListener {
        /**
         * option is the tapped row's layout position, and fab is the row view that was clicked.
         */
        void onOptionItemClicked(OptionItem item, int option, View fab);

        void onOptionsReadyToShow();
    }

    @Override
    public int getItemViewType(int position) {
        // A null entry fails the instanceof check and yields -1, which onCreateViewHolder does not
        // handle.
        return (mData.get(position) instanceof OptionItem) ? OPTION_ITEM_VIEW_TYPE : -1;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // For any view type other than OPTION_ITEM_VIEW_TYPE, the method returns null.
        RecyclerView.ViewHolder vh = null;
        View v;
        switch (viewType) {
        	case OPTION_ITEM_VIEW_TYPE:
                v = mLayoutInflater.inflate(R.layout.item_menu_option, parent, false);
                vh = new MenuOptionViewHolder(v);
                break;
        }

        return vh;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        switch (holder.getItemViewType()) {
        	case OPTION_ITEM_VIEW_TYPE:
                bindMenuOptionViewHolder((MenuOptionViewHolder) holder, position);
                break;
        }
        
    }

    private void bindMenuOptionViewHolder(final MenuOptionViewHolder holder, int position) {
    	OptionItem item = mData.get(position);
        // Only the title is bound, and the rest of the OptionItem is not shown.
        holder.title.setText(item.getTitle());
    }

    private void loadImage(String url, NetworkImageView imageView) {
        // The shared Volley ImageLoader is fetched again on every call and stored in the field
        // before the image URL is set.
        mImageLoader = VolleySingleton.getInstance().getImageLoader();
        imageView.setImageUrl(url, mImageLoader);
    }

    @Override
    public int getItemCount() {
        return mData.size();
    }

    /**
     * View Holder for menu option.
     */
    public class MenuOptionViewHolder extends RecyclerView.ViewHolder
            implements View.OnClickListener{
        private TextView title;

        public MenuOptionViewHolder(View itemView) {
            super(itemView);
            // The title view is looked up once here, so binding does not need to search the view
            // tree again.
            title = (TextView) itemView.findViewById(R.id.tv_menu_option_title);
            itemView.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            int pos = getLayoutPosition();
            // getLayoutPosition can return NO_POSITION while the layout is changing, and this
            // guard keeps mData.get from receiving -1.
            if (pos != RecyclerView.NO_POSITION) {
            	OptionItem item = mData.get(pos);
                // The layout position is read again here rather than reusing pos.
                mItemClickListener.onOptionItemClicked(item, getLayoutPosition(), v);
            }
        }
    }
}
