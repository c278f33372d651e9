/*
 * Turns any observed settings change into a volume callback only when the music stream volume
 * moved. The three-argument constructor records the starting volume; each onChange reads the
 * volume again, stores it, and calls the listener if it differs from the stored value.
 */
package com.sylevik.android.player;

import android.content.Context;
import android.database.ContentObserver;
import android.media.AudioManager;
import android.os.Handler;

public class SettingsContentObserver extends ContentObserver {
    /**
     * Last music volume seen; it is overwritten on every onChange.
     */
    int previousVolume;
    Context mContext;
    ChangeListener mListener;

    /**
     * Leaves context and listener unset; only the three-argument constructor sets up what onChange
     * reads.
     */
    public SettingsContentObserver(Handler handler) {
        super(handler);
    }

    public SettingsContentObserver( Context c, Handler handler , ChangeListener listener) {
        super(handler);
        mContext = c;
        mListener = listener;

        AudioManager audio = (AudioManager) mContext.getSystemService(Context.AUDIO_SERVICE);
        previousVolume = audio.getStreamVolume(AudioManager.STREAM_MUSIC);
    }

    @Override
    public boolean deliverSelfNotifications() {
        return super.deliverSelfNotifications();
    }

    @Override
    public void onChange(boolean selfChange) {
        super.onChange(selfChange);
        AudioManager audio = (AudioManager) mContext.getSystemService(Context.AUDIO_SERVICE);
        int currentVolume = audio.getStreamVolume(AudioManager.STREAM_MUSIC);

        int delta=previousVolume-currentVolume;

        previousVolume=currentVolume;

        // Example: volume 7 to 5 gives delta 2 and one callback; unrelated settings changes give
        // delta 0 and none.
        if(delta!=0){
            mListener.onVolumeChanged();
        }
    }

    public interface ChangeListener {
        void onVolumeChanged();
    }

}
