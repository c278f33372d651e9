/*
 * Declares the two sides of the library screen's view/presenter pair. View holds the calls a
 * presenter makes on the screen, such as list setup, items, the how-to panel, edit mode and
 * download progress, and Presenter holds the user actions and lifecycle events the screen reports.
 * Both nested interfaces are package-private, so only code in this package can refer to them.
 */
package com.sylevik.android.library;

import android.content.Intent;

import com.sylevik.android.BasePresenter;
import com.sylevik.android.BaseView;
import com.sylevik.android.download.model.DownloadInfo;
import com.sylevik.android.models.LibraryItem;

import java.util.List;

public class LibraryFragmentContract {
    interface View extends BaseView<LibraryFragmentContract.Presenter>{
        void enterEditMode(boolean edit);

        void setupListView();

        /**
         * A presenter driving LibraryFragment must pass an ArrayList, because the fragment casts
         * the list to that type.
         */
        void setLibraryItems(List<LibraryItem> libraryItems);

        void showHowTo();

        void hideHowTo();

        void removeItem(LibraryItem item);

        void startActivity(Intent intent);

        void openPlayReader();

        void onPdfItemClicked(LibraryItem item);

        void setPlayingStatus(LibraryItem item);

        void updateDownloadingItems(List<DownloadInfo> infos);

        /**
         * Returns nothing; LibraryFragment's implementation pushes the count to its host instead.
         */
        void getLibraryListCount();
    }

    interface Presenter extends BasePresenter {
        void ebookItemClicked(LibraryItem item);

        void libraryItemClicked(LibraryItem item, int position, android.view.View v);

        void pdfItemClicked(LibraryItem item);

        void queryDownloads();

        void onDiscoverButtonClicked();

        void onLibraryCount(int count);

        void onEnterEditMode(boolean edit);

        void exportEbookItem(LibraryItem item);

        void removeItemClicked(LibraryItem item, int position, android.view.View v);

        void refreshList();

        void onItemAlreadyShared();

        void onViewResumed();

        void onViewCreated();

        void onViewPaused();
    }


}
