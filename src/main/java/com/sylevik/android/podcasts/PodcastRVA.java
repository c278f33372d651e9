package com.sylevik.android.podcasts;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.sylevik.android.R;
import com.sylevik.android.application.VolleySingleton;
import com.sylevik.android.podcasts.models.Podcast;
import com.sylevik.android.podcasts.models.PodcastEpisode;
import com.sylevik.android.podcasts.models.PodcastSearch;
import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.NetworkImageView;

import java.util.ArrayList;

/**
 * The PodcastRVA is a RecyclerView adapter which can populate a RecyclerView with
 * types, "Podcast," "PodcastSearch", and "PodcastEpisode"
 */
public class PodcastRVA extends RecyclerView.Adapter<RecyclerView.ViewHolder>{
    /**
     * View type ids returned by getItemViewType and switched on in onCreateViewHolder and
     * onBindViewHolder; each must stay distinct.
     */
    private static final int CATEGORY_VIEW_TYPE = 0;
    private static final int PODCAST_VIEW_TYPE = 1;

    private static final int PODCAST_EPISODE_VIEW_TYPE = 3;

    /**
     * Holds Podcast, PodcastEpisode and PodcastSearch items side by side. The view type of each
     * row comes from the runtime class of its entry, and the binders cast on that basis.
     */
    private ArrayList<Object> mData = new ArrayList<>();

    private Context mContext;
    protected RecyclerViewClickListener mItemClickListener;

    /**
     * Fetched again from VolleySingleton on every cover art bind.
     */
    private ImageLoader mImageLoader;
    private LayoutInflater mLayoutInflater;

    // Boolean to determine if it is in search mode or not, currently not used
    private boolean searchMode;



    /**
     * The RecyclerViewClickListener interface is used to communicate when a user press any of
     * the items contained in this recycler view, including podcasts, episodes, and search items
     */
    public interface RecyclerViewClickListener {
        void podcastClicked(Podcast item, int position, View v);
        void podcastEpisodeClicked(PodcastEpisode item, int position, View v);
        void saveToMyPodcastsClicked(Podcast item, int position, View v);
        void activeDownloadClicked(int position, View v);
        /**
         * Called for category rows whose feed url is anything but "LOCAL"; those rows go to
         * myPodcastsClicked instead.
         */
        void podcastCategoryClicked(PodcastSearch item, int position, View v);
        void myPodcastsClicked();
    }


    /**
     * PodcastRVA constructor
     * @param context the activity context
     * @param itemClickListener the RecyclerViewClickListener for all of the possible items
     * contained in the recycler view
     */
    public PodcastRVA(Context context, RecyclerViewClickListener itemClickListener) {
        this.mContext = context;
        this.mItemClickListener = itemClickListener;
        // The inflater is built once here and reused by every onCreateViewHolder call.
        this.mLayoutInflater = LayoutInflater.from(context);
        this.mData.clear();
    }


    /**
     * Constructor
     * @param context the activity context
     * @param categoryList whether to fill the adapter with the category list
     * @param itemClickListener the RecyclerViewClickListener for all of the possible items
     */
    public PodcastRVA(Context context, boolean categoryList, RecyclerViewClickListener itemClickListener) {
        this.mContext = context;
        this.mItemClickListener = itemClickListener;
        this.mLayoutInflater = LayoutInflater.from(context);
        this.mData.clear();
        // With categoryList true the rows are filled during construction, before any RecyclerView
        // is attached, so the insert notifications reach no observer.
        if (categoryList) {
            setupCategoryListAdapter();
        }
    }


    /**
     * Setup the category list adapter, add all of the categories from the iTunes category
     * name and url string arrays
     */
    private void setupCategoryListAdapter() {

        // Names and urls are paired by index. The url array must have at least as many entries as
        // the name array, or the loop throws ArrayIndexOutOfBoundsException.
        String[] categoryTypedArray = this.mContext.getResources().getStringArray(R.array.itunes_category_names);
        String[] categoryUrls = this.mContext.getResources().getStringArray(R.array.itunes_category_urls);
        if (categoryTypedArray != null) {
            for(int i = 0; i < categoryTypedArray.length; i++) {
                PodcastSearch item = new PodcastSearch(categoryTypedArray[i], categoryUrls[i]);
                // Positions run 0..n-1 on a list that starts empty, so this appends in resource
                // order.
                addItem(item, i);
            }
        }
    }


    /**
     * Set all of the podcasts in a arraylist of Podcast objects to be populated in the recycler
     * view
     */
    public void setItemList(ArrayList<Podcast> dataList) {
        // Replaces the whole contents. addAll copies the references, so later changes to dataList
        // itself do not reach the adapter.
        this.mData.clear();
        this.mData.addAll(dataList);
        notifyDataSetChanged();
    }


    /**
     * Clear the adapter data back to zero
     */
    public void clear() {
        this.mData.clear();
        notifyDataSetChanged();
    }


    /**
     * Set all of the podcast episodes in a arraylist of PodcastEpisode objects to be populated
     * in the recycler view
     */
    public void setEpisodeList(ArrayList<PodcastEpisode> dataList) {
        this.mData.clear();
        this.mData.addAll(dataList);
        notifyDataSetChanged();
    }


    // ====================Data Manipulation Methods=====================


    /**
     * Add a Podcast to the recycler view at a particular position, if you want to append
     * to the end of the recycler call addItem on this class with the parameter of just the Podcast
     * object
     * @param item the Podcast object to add
     * @param position the position to add the podcast to in the recycler view
     */
    public void addItem(Podcast item, int position) {
        // position must lie in 0..size(); ArrayList.add throws IndexOutOfBoundsException
        // otherwise.
        this.mData.add(position, item);
        notifyItemInserted(position);
    }


    /**
     * Add the podcast episode to the recycler view at a particular position
     * @param item the PodcastEpisode object to add
     * @param position the position to add the podcast episode to in the recycler view
     */
    public void addItem(PodcastEpisode item, int position) {
        this.mData.add(position, item);
        notifyItemInserted(position);
    }


    /**
     * Add a search category to the recycler view at a particular position
     * @param item the PodcastSearch object to add
     * @param position the position to add the category to in the recycler view
     */
    public void addItem(PodcastSearch item, int position) {
        this.mData.add(position, item);
        notifyItemInserted(position);
    }


    /**
     * Add a podcast to the next position in the recycler view
     * @param item the podcast to add
     */
    public void addItem(Podcast item) {
        // Appending at size() keeps the notified position equal to the new last index.
        int pos = this.mData.size();
        this.mData.add(pos, item);
        notifyItemInserted(pos);
    }


    /**
     * Remove the Podcast from the recycler view list only if it already exists
     * @param item
     */
    public void removeItem(Podcast item) {
        // Matches by equals(). The index is read before removal because notifyItemRemoved needs
        // the old position, and only the first equal entry is removed.
        if (this.mData.contains(item)) {
            int pos = this.mData.indexOf(item);
            this.mData.remove(item);
            notifyItemRemoved(pos);
        }
    }


    /**
     * Depending on the type of the object of an item in the adapter list at a certain
     * position, return the correct view type, either PodcastEpisode, Podcast, Category
     * @param position the position of the object you want to know the type of
     * @return the view type of the object at this position
     */
    @Override
    public int getItemViewType(int position) {
        // PodcastEpisode is tested before Podcast, so an object passing both checks is shown as an
        // episode.
        return (this.mData.get(position) instanceof PodcastEpisode) ? PODCAST_EPISODE_VIEW_TYPE :
                (this.mData.get(position) instanceof Podcast) ? PODCAST_VIEW_TYPE :
                        (this.mData.get(position) instanceof PodcastSearch) ? CATEGORY_VIEW_TYPE : -1;
    }


    /**
     * onCreateViewHolder inflates the view and creates the viewholders that populate the recycler
     * view depending on the correct view type determined by getItemViewType(int position)
     * @param parent the parent view group
     * @param viewType the viewtype of the recycler view
     * @return the view holder that will eventually be binded with data
     */
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        RecyclerView.ViewHolder vh = null;
        View v;

        switch (viewType) {
            case CATEGORY_VIEW_TYPE:
                v = this.mLayoutInflater.inflate(R.layout.item_discover_podcasts, parent, false);
                vh = new PodcastCategoryViewHolder(v);
                break;
            case PODCAST_VIEW_TYPE :
                v = this.mLayoutInflater.inflate(R.layout.item_podcast, parent, false);
                vh = new PodcastItemViewHolder(v);
                break;
            case PODCAST_EPISODE_VIEW_TYPE:
                v = this.mLayoutInflater.inflate(R.layout.item_podcast_episode, parent, false);
                vh = new PodcastEpisodeViewHolder(v);
                break;
        }
        return vh;
    }


    /**
     * onBindViewHolder depending on the type of viewholder the recycler view has
     * the viewholder will be binded with data
     * @param holder the viewholder type
     * @param position the position of data
     */
    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {

        // Dispatch uses the holder's view type, fixed when it was created, so each cast matches
        // the holder class made in onCreateViewHolder.
        if (holder.getItemViewType() == CATEGORY_VIEW_TYPE) {
            bindPodcastCategoryItemViewHolder((PodcastCategoryViewHolder) holder, position);
        } else if (holder.getItemViewType() == PODCAST_EPISODE_VIEW_TYPE) {
            bindEpisodeViewHolder((PodcastEpisodeViewHolder) holder, position);
        }
        else if (holder.getItemViewType() == PODCAST_VIEW_TYPE){
            bindPodcastItemViewHolder((PodcastItemViewHolder) holder, position);
        }
    }


    /**
     * Bind the viewholder of with data depending on holder type from the main data list
     * @param holder the podcast category viewholder to be bound with data
     * @param position the position of the data in the rva's data lsit
     */
    private void bindPodcastCategoryItemViewHolder(PodcastCategoryViewHolder holder, int position) {

            final PodcastSearch item = (PodcastSearch) this.mData.get(position);

            holder.title.setText(item.title);

    }


    /**
     * Bind the podcast episode viewholder of with data depending on holder type from the main data
     * list
     * @param holder the podcast episode viewholder to be bound with data
     * @param position the position of the data in the rva's data list
     */
    private void bindEpisodeViewHolder(PodcastEpisodeViewHolder holder, int position) {
        final PodcastEpisode episode = (PodcastEpisode) this.mData.get(position);

        // Prefix the description with the publication date
        String displayDescription = episode.getEpisodePubDisplayString() + " | " + episode.getEpisodeDescription();


        holder.title.setText(episode.getEpisodeTitle());
        holder.description.setText(displayDescription);

    }


    /**
     * Bind the podcast item list viewholder of with data depending on holder type from the main
     * data list
     * @param holder the podcast item list viewholder to be bound with data
     * @param position the position of the data in the rva's data lsit
     */
    private void bindPodcastItemViewHolder(PodcastItemViewHolder holder, int position) {
        final Podcast item = (Podcast) this.mData.get(position);

        holder.title.setText(item.getTitle());
        holder.description.setText(item.getDescription());

        // Called on every bind, so a recycled view is pointed at this row's url and not at the one
        // it showed before.
        loadImage(item.getCoverArtUrl(), holder.coverArt);
    }


    /**
     * Load the cover art image using Volley
     * @param url the url of the cover art
     * @param imageView the image view to be loaded
     */
    private void loadImage(String url, NetworkImageView imageView) {
        this.mImageLoader = VolleySingleton.getInstance().getImageLoader();
        imageView.setImageUrl(url, this.mImageLoader);
    }


    /**
     * Return the integer size of the the podcast list that is held by the rva
     * @return the podcast list's current size
     */
    public int getItemCount() {
        return this.mData.size();
    }



    /**
     * PODCAST VIEW HOLDER CLASSES
     */


    /**
     * The PodcastEpisodeViewHolder gets binded with PodcastEpisode items.
     */
    public class PodcastEpisodeViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        private TextView title;
        private TextView description;

        public PodcastEpisodeViewHolder(View itemView) {
            super(itemView);
            this.title = (TextView) itemView.findViewById(R.id.tv_episode_title);
            this.description = (TextView) itemView.findViewById(R.id.tv_episode_description);
            itemView.setOnClickListener(this);
        }

        public void onClick(View v) {
            // getLayoutPosition is -1 (RecyclerView.NO_POSITION) when the holder has no current
            // position, for example while it is being removed; such clicks are dropped.
            int pos = getLayoutPosition();
            if (pos != RecyclerView.NO_POSITION) {
                PodcastEpisode item = (PodcastEpisode) mData.get(pos);
                mItemClickListener.podcastEpisodeClicked(item, pos, v);
            }
        }
    }


    /**
     * The PodcastItemViewHolder gets attached to the Podcast objects.
     */
    public class PodcastItemViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        private TextView title;
        private TextView description;
        private NetworkImageView coverArt;

        public PodcastItemViewHolder(View itemView) {
            super(itemView);

            this.title = (TextView) itemView.findViewById(R.id.tv_title_pfdf);
            this.description = (TextView) itemView.findViewById(R.id.tv_podcast_description);
            this.coverArt = (NetworkImageView) itemView.findViewById(R.id.niv_podcast_art);

            itemView.setOnClickListener(this);
        }

        public void onClick(View v) {
            int pos = getLayoutPosition();
            if (pos != RecyclerView.NO_POSITION) {
                Podcast item = (Podcast) mData.get(pos);
                // The second getLayoutPosition read returns the same value as pos within this
                // call.
                mItemClickListener.podcastClicked(item, getLayoutPosition(), v);
            }
        }
    }


    /**
     * The PodcastCategoryViewHolder gets attached to a textview that is used as a button that holds
     * the Podcast category.
     */
    public class PodcastCategoryViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        private TextView title;

        public PodcastCategoryViewHolder(View itemView) {
            super(itemView);

            this.title = (TextView) itemView.findViewById(R.id.tv_category_title);

            itemView.setOnClickListener(this);
        }

        public void onClick(View v) {
            int pos = getLayoutPosition();
            if (pos != RecyclerView.NO_POSITION) {
                PodcastSearch item = (PodcastSearch) mData.get(pos);

                // A "LOCAL" feed url routes the click to myPodcastsClicked instead of starting a
                // category search.
                if (item.iTunesCategoryFeedUrl.equals("LOCAL")) {
                    mItemClickListener.myPodcastsClicked();
                } else {
                    mItemClickListener.podcastCategoryClicked(item, getLayoutPosition(), v);
                }
            }
        }
    }

}
