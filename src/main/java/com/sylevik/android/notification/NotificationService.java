/*
 * Runs the app's media playback notification as a foreground service, drawn from a custom
 * status-bar layout whose buttons send intents back to this same service. A start intent with
 * ACTION_MEDIA_NOFS stores the track's title, second line, local file, artwork URL and database id
 * in fields, then loads artwork (embedded in the local audiobook file, or fetched by Volley) and
 * posts the notification through showNotification. Later play, close and local-broadcast events
 * rebuild it through updatePlayStatus, which reads the same stored fields, so the info intent has
 * to arrive before the text can show. A registered receiver also answers queries for the playing
 * id and stops the service when that id is deleted.
 */
package com.sylevik.android.notification;

import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaMetadataRetriever;
import android.media.ThumbnailUtils;
import android.os.Bundle;
import android.os.IBinder;
import android.support.annotation.Nullable;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.view.View;
import android.widget.RemoteViews;

import com.sylevik.android.R;
import com.sylevik.android.application.AycApplication;
import com.sylevik.android.application.ExoPlayerSingleton;
import com.sylevik.android.application.VolleySingleton;
import com.sylevik.android.library.NewLibraryActivity;
import com.sylevik.android.util.CommonConstants;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageLoader;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;

public class NotificationService extends Service {
    private static final String TAG = NotificationService.class.getSimpleName();
    private static final boolean DEBUG = false;

    /**
     * Extras keys read from the ACTION_MEDIA_NOFS start intent; KEY_DB_ID is also the extra used
     * in the playing-id reply and in the deleting-id broadcast.
     */
    public static final String KEY_TITLE = "title";
    public static final String KEY_ART_URL = "artUrl";
    public static final String KEY_SECOND_LINE = "secondLine";
    public static final String KEY_IS_AUDIOBOOK = "isAudiobook";
    public static final String KEY_LOCAL_URL = "localurl";
    public static final String KEY_DB_ID = "idIndb";

    /**
     * One receiver instance is registered under four separate action filters and is replaced on
     * every start command.
     */
    private BroadcastReceiver mMessageReceiver;

    String mTitle;
    String mArtWork;
    String mSecondLine;
    boolean mIsAudiobook;
    String mLocalUrl;
    /**
     * Database id of the current track. It stays 0 until a track-info intent supplies one, or when
     * that intent lacks the key.
     */
    long mPlayingId;

    /**
     * Last notification built; each rebuild overwrites it.
     */
    Notification status;

    public NotificationService() {
    }

    /**
     * Returning null makes the service start-only, so it cannot be bound.
     */
    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onDestroy() {
        // Drops the receiver that the last onStartCommand registered, so it stops getting
        // broadcasts after the service ends.
        LocalBroadcastManager.getInstance(AycApplication.getAppContext()).unregisterReceiver(mMessageReceiver);
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Every start command, including button taps, builds a new receiver. Unregistering the old
        // one first keeps two receivers from running at once and handling each broadcast twice.
        if (mMessageReceiver != null) {
            LocalBroadcastManager.getInstance(AycApplication.getAppContext()).unregisterReceiver(mMessageReceiver);
        }
        setupMessageReceiver();
        LocalBroadcastManager.getInstance(AycApplication.getAppContext()).
                registerReceiver(mMessageReceiver,
                        new IntentFilter(getString(R.string.message_event_update_noti_pause)));
        LocalBroadcastManager.getInstance(AycApplication.getAppContext()).
                registerReceiver(mMessageReceiver,
                        new IntentFilter(getString(R.string.message_event_update_noti_play)));
        LocalBroadcastManager.getInstance(AycApplication.getAppContext()).
                registerReceiver(mMessageReceiver,
                        new IntentFilter(getString(R.string.get_playing_id)));
        LocalBroadcastManager.getInstance(AycApplication.getAppContext()).
                registerReceiver(mMessageReceiver,
                        new IntentFilter(getString(R.string.message_event_deleting_id)));

        // Receivers are registered even when the intent has no action; such an intent changes
        // nothing else.
        if (intent.getAction() != null) {
            if (intent.getAction().equals(Intent.ACTION_MEDIA_NOFS)) {
                Bundle info = intent.getExtras();
                // Title, artwork URL and second line default to empty strings, but the local path
                // has no default and is null when missing. The boolean and long default to false
                // and 0.
                mTitle = info.getString(KEY_TITLE, "");
                mArtWork = info.getString(KEY_ART_URL, "");
                mSecondLine = info.getString(KEY_SECOND_LINE, "");
                mIsAudiobook = info.getBoolean(KEY_IS_AUDIOBOOK);
                mLocalUrl = info.getString(KEY_LOCAL_URL);
                mPlayingId = info.getLong(KEY_DB_ID);
                getNotificationInfo();
            } else if (intent.getAction().equals("com.sylevik.android.action.prev")) {
                // previous is not handled
            } else if (intent.getAction().equals("com.sylevik.android.action.play")) {
                // isPlaying is the state before the toggle. For example, if playWhenReady was
                // true, the player is set to false, the paused event is broadcast, and
                // updatePlayStatus(true) shows the play arrow.
                boolean isPlaying = ExoPlayerSingleton.getInstance().getExoplayer().getPlayWhenReady();
                ExoPlayerSingleton.getInstance().getExoplayer().setPlayWhenReady(
                        !isPlaying);
                if (!isPlaying) {
                    LocalBroadcastManager.getInstance(AycApplication.getAppContext()).
                            sendBroadcast(
                                    new Intent(
                                            getString(R.string.message_event_exo_play)));
                } else {
                    LocalBroadcastManager.getInstance(AycApplication.getAppContext()).
                            sendBroadcast(
                                    new Intent(
                                            getString(R.string.message_event_exo_paused)));
                }
                // Passing the old state gives the icon for the new state, because true maps to the
                // play arrow.
                updatePlayStatus(isPlaying);
            } else if (intent.getAction().equals("com.sylevik.android.action.next")) {
                // next is not handled
            } else if (intent.getAction().equals("com.sylevik.android.action.stopforeground")) {
                // Closing pauses the player and announces the pause before it removes the
                // notification, so listeners see playback stop.
                ExoPlayerSingleton.getInstance().getExoplayer().setPlayWhenReady(false);
                LocalBroadcastManager.getInstance(AycApplication.getAppContext()).
                        sendBroadcast(
                                new Intent(
                                        getString(R.string.message_event_exo_paused)));
                // stopForeground(true) removes the notification, and stopSelf then ends the
                // service, which triggers onDestroy and unregisters the receiver.
                stopForeground(true);
                stopSelf();
            }
        }
        // The system will not recreate the service on its own after killing it.
        return START_NOT_STICKY;
    }

    private void setupMessageReceiver () {
        mMessageReceiver = new BroadcastReceiver () {
            @Override
            public void onReceive (Context context, Intent intent) {
                if (intent.getAction() != null) {
                    // The pause event passes true, which draws the play arrow, and the play event
                    // passes false, which draws the pause icon. This matches the mapping in
                    // updatePlayStatus.
                    if (intent.getAction().equals(getString(R.string.message_event_update_noti_pause))) {
                        updatePlayStatus(true);
                    } else if (intent.getAction().equals(getString(R.string.message_event_update_noti_play))) {
                        updatePlayStatus(false);
                    } else if (intent.getAction().equals(getString(R.string.get_playing_id))) {
                        // The id is answered on a different action, so this receiver does not
                        // catch its own reply.
                        Intent idIntent = new Intent(
                                getString(R.string.broadcast_playing_id));
                        Bundle info = new Bundle();
                        info.putLong(KEY_DB_ID, mPlayingId);
                        idIntent.putExtras(info);
                        LocalBroadcastManager.getInstance(AycApplication.getAppContext()).
                                sendBroadcast(idIntent);
                    } else if (intent.getAction().equals(getString(R.string.message_event_deleting_id))) {
                        if (intent.getExtras() != null) {
                            // A missing key reads as 0, so it can match a service that never
                            // received an id.
                            long idBeingDeleted = intent.getExtras().getLong(KEY_DB_ID);
                            // Only deleting the current track's id tears down the notification and
                            // the service. Any other id is ignored.
                            if (idBeingDeleted == mPlayingId) {
                                stopForeground(true);
                                stopSelf();
                            }
                        }
                    }
                }
            }
        };
    }

    /**
     * Fills the notification with artwork. A local audiobook file with embedded art uses that art,
     * decoded and shrunk. An audiobook without embedded art, and any non-audiobook, load the
     * artwork URL through Volley. If the audiobook file does not exist, nothing is posted.
     */
    public void getNotificationInfo() {
        if (mIsAudiobook) {
            MediaMetadataRetriever mdr = new MediaMetadataRetriever();
            String file = AycApplication.getInternalStorageDirectory()
                    + "/" + mLocalUrl;
            File fileCheck = new File(file);
            if (fileCheck.exists()) {
                try {
                    // A failed data source is only logged, and the code goes on to ask the
                    // retriever for a picture anyway.
                    mdr.setDataSource(file);
                } catch (RuntimeException e) {
                    Log.e(TAG, "nodatasource", e);
                }
                byte[] data = mdr.getEmbeddedPicture();
                try {
                    mdr.release();
                } catch (IOException ignored) {
                    // Newer platforms declare it; there is nothing left to release.
                }
                // A null or empty picture counts as no embedded art and falls back to the server
                // URL.
                if (data != null && data.length > 0) {
                    InputStream in = new ByteArrayInputStream(data);
                    Bitmap image = BitmapFactory.decodeStream(in);
                    if (image != null) {
                        // Scales and center-crops the decoded image to 200 wide by 300 high before
                        // it goes into the notification view.
                        image = ThumbnailUtils.extractThumbnail(image, 200, 300);
                        if (image != null) {
                            showNotification(image);
                        }
                    }
                } else {
                    // get from server
                    ImageLoader imageLoader = VolleySingleton.getInstance().
                            getImageLoader();
                    // Volley may call onResponse first with a null bitmap while the request is in
                    // flight. The null check skips that call and waits for the call that carries
                    // the image.
                    imageLoader.get(mArtWork, new ImageLoader.ImageListener() {
                        @Override
                        public void onResponse(ImageLoader.ImageContainer response, boolean isImmediate) {
                            Bitmap image = response.getBitmap();
                            if (image != null) {
                                showNotification(image);
                            }
                        }
                        @Override
                        public void onErrorResponse(VolleyError error) {
                            // On a failed download the notification is still posted, without
                            // artwork.
                            showNotification(null);
                        }
                    });
                }
            }
        } else {
            ImageLoader imageLoader = VolleySingleton.getInstance().
                    getImageLoader();
            // The non-audiobook path uses the same Volley flow: a null bitmap is skipped and an
            // error posts the notification without art.
            imageLoader.get(mArtWork, new ImageLoader.ImageListener() {
                @Override
                public void onResponse(ImageLoader.ImageContainer response, boolean isImmediate) {
                    Bitmap image = response.getBitmap();
                    if (image != null) {
                        showNotification(image);
                    }
                }
                @Override
                public void onErrorResponse(VolleyError error) {
                    showNotification(null);
                }
            });
        }
    }

    /**
     * Rebuilds the notification with only the play/pause icon chosen by the caller plus the stored
     * text. Its RemoteViews start fresh from the layout, so no artwork bitmap set earlier by
     * showNotification is carried over.
     */
    public void updatePlayStatus(boolean isPlaying) {
        RemoteViews views = new RemoteViews(getPackageName(), R.layout.status_bar);
        views.setViewVisibility(R.id.status_bar_icon, View.GONE);
        Intent notificationIntent = new Intent(this, NewLibraryActivity.class);
        notificationIntent.setAction("com.sylevik.android.action.main");
        notificationIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        // Every PendingIntent here uses request code 0 and flags 0. They stay distinct because
        // each Intent has its own action, and intents that differ in action are not treated as
        // equal.
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0,
                notificationIntent, 0);

        Intent previousIntent = new Intent(this, NotificationService.class);
        previousIntent.setAction("com.sylevik.android.action.prev");
        PendingIntent ppreviousIntent = PendingIntent.getService(this, 0,
                previousIntent, 0);

        Intent playIntent = new Intent(this, NotificationService.class);
        playIntent.setAction("com.sylevik.android.action.play");
        PendingIntent pplayIntent = PendingIntent.getService(this, 0,
                playIntent, 0);

        Intent nextIntent = new Intent(this, NotificationService.class);
        nextIntent.setAction("com.sylevik.android.action.next");
        PendingIntent pnextIntent = PendingIntent.getService(this, 0,
                nextIntent, 0);

        Intent closeIntent = new Intent(this, NotificationService.class);
        closeIntent.setAction("com.sylevik.android.action.stopforeground");
        PendingIntent pcloseIntent = PendingIntent.getService(this, 0,
                closeIntent, 0);

        // The prev and next buttons are wired, but onStartCommand does nothing for those actions.
        views.setOnClickPendingIntent(R.id.status_bar_play_pause, pplayIntent);
        views.setOnClickPendingIntent(R.id.status_bar_next, pnextIntent);
        views.setOnClickPendingIntent(R.id.status_bar_prev, ppreviousIntent);
        views.setOnClickPendingIntent(R.id.status_bar_collapse, pcloseIntent);

        // true selects the play arrow, so a paused player offers play, while false selects the
        // pause icon.
        int play_pause = isPlaying ?
                R.drawable.ic_play_arrow_black_24dp : R.drawable.ic_pause_black_24dp;
        views.setImageViewResource(R.id.status_bar_play_pause, play_pause);
        views.setTextViewText(R.id.status_bar_track_name, mTitle);
        views.setTextViewText(R.id.status_bar_artist_name, mSecondLine);

        // The builder output is changed through its public fields. Assigning flags replaces any
        // flags the builder set and makes the notification an ongoing event.
        status = new Notification.Builder(this).build();
        status.contentView = views;
        status.flags = Notification.FLAG_ONGOING_EVENT;
        status.icon = R.drawable.ic_notification;
        status.contentIntent = pendingIntent;
        // The same id as in showNotification, so each call replaces the one notification
        // rather than adding another.
        startForeground(CommonConstants.NOTIFICATION_ID.FOREGROUND_SERVICE, status);
    }

    /**
     * Builds the same layout and button wiring as updatePlayStatus, but makes the album-art view
     * visible and picks the play/pause icon from the player's live state instead of from a
     * parameter.
     */
    private void showNotification(Bitmap bitmap) {
        RemoteViews views = new RemoteViews(getPackageName(), R.layout.status_bar);
        views.setViewVisibility(R.id.status_bar_icon, View.GONE);
        // The art view is shown even when bitmap is null, in which case it keeps whatever the
        // layout defines.
        views.setViewVisibility(R.id.status_bar_album_art, View.VISIBLE);

        Intent notificationIntent = new Intent(this, NewLibraryActivity.class);
        notificationIntent.setAction("com.sylevik.android.action.main");
        notificationIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0,
                notificationIntent, 0);

        Intent previousIntent = new Intent(this, NotificationService.class);
        previousIntent.setAction("com.sylevik.android.action.prev");
        PendingIntent ppreviousIntent = PendingIntent.getService(this, 0,
                previousIntent, 0);

        Intent playIntent = new Intent(this, NotificationService.class);
        playIntent.setAction("com.sylevik.android.action.play");
        PendingIntent pplayIntent = PendingIntent.getService(this, 0,
                playIntent, 0);

        Intent nextIntent = new Intent(this, NotificationService.class);
        nextIntent.setAction("com.sylevik.android.action.next");
        PendingIntent pnextIntent = PendingIntent.getService(this, 0,
                nextIntent, 0);

        Intent closeIntent = new Intent(this, NotificationService.class);
        closeIntent.setAction("com.sylevik.android.action.stopforeground");
        PendingIntent pcloseIntent = PendingIntent.getService(this, 0,
                closeIntent, 0);

        views.setOnClickPendingIntent(R.id.status_bar_play_pause, pplayIntent);
        views.setOnClickPendingIntent(R.id.status_bar_next, pnextIntent);
        views.setOnClickPendingIntent(R.id.status_bar_prev, ppreviousIntent);
        views.setOnClickPendingIntent(R.id.status_bar_collapse, pcloseIntent);

        // Here a true value means playback is running, so the pause icon is drawn. This is the
        // opposite meaning of updatePlayStatus's parameter.
        boolean isPlaying = ExoPlayerSingleton.getInstance().getExoplayer().getPlayWhenReady();
        if (isPlaying) {
            views.setImageViewResource(
                    R.id.status_bar_play_pause, R.drawable.ic_pause_black_24dp);
        } else {
            views.setImageViewResource(
                    R.id.status_bar_play_pause, R.drawable.ic_play_arrow_black_24dp);
        }
        views.setTextViewText(R.id.status_bar_track_name, mTitle);
        views.setTextViewText(R.id.status_bar_artist_name, mSecondLine);

        // The bitmap is only set when artwork arrived, so a null leaves the art view without a
        // bitmap from this code.
        if (bitmap != null) {
            views.setImageViewBitmap(R.id.status_bar_album_art,
                    bitmap);
            views.setViewVisibility(R.id.status_bar_icon, View.GONE);
        }

        status = new Notification.Builder(this).build();
        status.contentView = views;
        status.flags = Notification.FLAG_ONGOING_EVENT;
        status.icon = R.drawable.ic_notification;
        status.contentIntent = pendingIntent;
        // Uses the same notification id as updatePlayStatus, so artwork updates and play-state
        // updates replace each other.
        startForeground(CommonConstants.NOTIFICATION_ID.FOREGROUND_SERVICE, status);
    }
}
