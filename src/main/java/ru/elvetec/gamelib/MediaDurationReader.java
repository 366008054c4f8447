/*
 * Returns a media item's duration in milliseconds by preparing a throwaway MediaPlayer on it.
 * Returns 0 when the source cannot be opened or prepared. The finally block releases the player in
 * every case.
 */
package ru.elvetec.gamelib;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;

import java.io.File;

class MediaDurationReader {

    static long getMediaDuration(Context context, Object rawMedia) {
        MediaPlayer mp = new MediaPlayer();
        int res = 0;
        try {
            // Accepts a raw resource id, a path string or a File. Any other type leaves no data
            // source, so prepare fails and 0 is returned.
            if (rawMedia.getClass() == Integer.class) {
                AssetFileDescriptor afd = context.getResources().openRawResourceFd((Integer) rawMedia);
                mp.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
                afd.close();
            } else if (rawMedia.getClass() == String.class) {
                mp.setDataSource((String) rawMedia);
            } else if (rawMedia.getClass() == File.class) {
                mp.setDataSource(((File) rawMedia).getAbsolutePath());
            }
            mp.prepare();
            res = mp.getDuration();

        } catch (Exception e) {
        } finally {
            mp.release();
        }
        return res;
    }
}
