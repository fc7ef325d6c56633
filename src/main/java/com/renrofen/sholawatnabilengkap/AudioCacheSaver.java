package com.renrofen.sholawatnabilengkap;

import android.content.Intent;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Writes the map registered under FILENAME with AudioCacheService to that file in the app's
 * private files and broadcasts SAVED; no registered map or a failed write gives ERROR.
 */
public class AudioCacheSaver extends RequestService {
    public AudioCacheSaver() {
        super("com.renrofen.sholawatnabilengkap.AudioCacheSaver.broadcast.", R.id.audio_save_notification);
    }

    @Override
    Intent work(RequestTask task, Intent request) {
        String filename = request.getStringExtra("com.renrofen.sholawatnabilengkap.extra.FILENAME");
        AudioCacheMap map = AudioCacheService.getCacheMap(filename);
        if (map == null) {
            return this.answer(request, "ERROR");
        }
        try (OutputStream out = this.openFileOutput(filename, MODE_PRIVATE)) {
            map.write(out);
            return this.answer(request, "SAVED");
        } catch (IOException e) {
            return this.answer(request, "ERROR");
        }
    }
}
