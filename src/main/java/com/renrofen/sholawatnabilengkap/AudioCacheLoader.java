package com.renrofen.sholawatnabilengkap;

import android.content.Intent;

import java.io.IOException;
import java.io.InputStream;

/**
 * Reads the cache file FILENAME from the app's private files, registers its map with
 * AudioCacheService and broadcasts LOADED. A missing file, or a merge source flagged not found,
 * gives FILE_NOT_FOUND, and a file it cannot read gives ERROR.
 */
public class AudioCacheLoader extends RequestService {
    public AudioCacheLoader() {
        super("com.renrofen.sholawatnabilengkap.AudioCacheLoader.broadcast.", 0);
    }

    @Override
    Intent work(RequestTask task, Intent request) {
        String filename = request.getStringExtra("com.renrofen.sholawatnabilengkap.extra.FILENAME");
        if (!this.getFileStreamPath(filename).exists()
                || request.getBooleanExtra("com.renrofen.sholawatnabilengkap.extra.MERGE_AND_DELETE", false)
                && AudioCacheService.isNotFound(this, filename)) {
            return this.answer(request, "FILE_NOT_FOUND");
        }
        AudioCacheMap map = new AudioCacheMap(null);
        try (InputStream in = this.openFileInput(filename)) {
            map.read(in);
        } catch (IOException | RuntimeException e) {
            return this.answer(request, "ERROR");
        }
        AudioCacheService.putCacheMap(filename, map);
        return this.answer(request, "LOADED");
    }
}
