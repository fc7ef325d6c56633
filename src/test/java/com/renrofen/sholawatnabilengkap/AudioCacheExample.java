package com.renrofen.sholawatnabilengkap;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The start: runs AudioCacheService under Robolectric, which plays Android's part. It starts and
 * binds the service, switches to the cache file -Dcache (audio.cache), downloads each uri of
 * -Duris (comma-separated), saves the cache, and prints every AudioCache broadcast received.
 * The normal test run leaves it out: mvn test -Dtest=AudioCacheExample -Duris=...
 */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheExample {
    @Test
    public void run() throws Exception {
        AndroidHost host = new AndroidHost();
        AudioCacheService service = host.bind();
        service.switchCurrentFile(System.getProperty("cache", "audio.cache"), false);
        host.runUntil(() -> host.count("LOADED") + host.count("ERROR") > 0);

        int ended = host.count("DOWNLOADED") + host.count("ALREADY_IN_CACHE") + host.count("ERROR");
        for (String uri : System.getProperty("uris", "").split(",")) {
            if (service.startDownload(uri.trim())) {
                ended++;
            }
        }
        final int expected = ended;
        host.runUntil(() -> host.count("DOWNLOADED") + host.count("ALREADY_IN_CACHE") + host.count("ERROR") >= expected);

        int saved = host.count("SAVED");
        host.start(host.intent("SAVE_CACHE"));
        host.runUntil(() -> host.count("SAVED") > saved);
        for (Intent broadcast : host.broadcasts) {
            StringBuilder line = new StringBuilder(broadcast.getAction().substring(AndroidHost.BROADCAST.length()));
            for (String key : broadcast.getExtras().keySet()) {
                line.append(' ').append(key.substring(AndroidHost.EXTRA.length())).append('=').append(broadcast.getExtras().get(key));
            }
            System.out.println(line);
        }
        host.close();
    }
}
