package com.renrofen.sholawatnabilengkap;

import android.content.Intent;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Records a download in the cache file it was queued for, AUDIO_CACHE_FILENAME: KEY is marked
 * downloaded at PATH in that file's registered map, else in the file as read from the app's
 * private files (a missing file starts empty), and the file is written. It broadcasts SAVED, or
 * ERROR when the file cannot be read or written.
 */
public class AudioCacheUpdater extends RequestService {
    public AudioCacheUpdater() {
        super("com.renrofen.sholawatnabilengkap.AudioCacheUpdater.broadcast.", R.id.audio_update_notification);
    }

    @Override
    Intent work(RequestTask task, Intent request) {
        String filename = request.getStringExtra("com.renrofen.sholawatnabilengkap.extra.AUDIO_CACHE_FILENAME");
        String key = request.getStringExtra("com.renrofen.sholawatnabilengkap.extra.KEY");
        AudioCacheMap map = AudioCacheService.getCacheMap(filename);
        try {
            if (map == null) {
                map = new AudioCacheMap(null);
                if (this.getFileStreamPath(filename).exists()) {
                    try (InputStream in = this.openFileInput(filename)) {
                        map.read(in);
                    }
                }
            }
            map.setDownloaded(key, true);
            map.setFilePath(key, request.getStringExtra("com.renrofen.sholawatnabilengkap.extra.PATH"));
            try (OutputStream out = this.openFileOutput(filename, MODE_PRIVATE)) {
                map.write(out);
            }
            return this.answer(request, "SAVED");
        } catch (IOException | RuntimeException e) {
            return this.answer(request, "ERROR");
        }
    }
}
