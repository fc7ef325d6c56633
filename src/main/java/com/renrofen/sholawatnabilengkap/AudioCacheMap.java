/*
 * Keeps the per-uri cache state in a ConcurrentHashMap and moves it to and from a byte stream.
 * Every setter, createFilePath, merge, write and read holds the instance lock. The plain lookups
 * read the map without the lock. Setters create a blank item on first use through obtain, so
 * hasEntry reports any key that has been set once. write and read use the same field order, so a
 * written stream reads back into items with the same fields.
 */
package com.renrofen.sholawatnabilengkap;

import android.net.Uri;
import android.os.Environment;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The cached items by uri. The service changes it on the main thread while the saver and the
 * updater write it on theirs, so every change and every write holds the map's lock.
 */
public class AudioCacheMap {
    /**
     * Called after setFilePath deletes a replaced file, with the result of File.delete, which is
     * false when the file could not be deleted.
     */
    public interface DeleteListener {
        void onDeleteResult(String uri, String pathname, boolean deleted);
    }

    static final AudioCacheMap EMPTY = new AudioCacheMap(null);

    /**
     * ConcurrentHashMap rejects null keys, which is why get checks for null first; the setters
     * pass their key through obtain unchecked, so they must be given a non-null key.
     */
    private final Map<String, CacheItem> items = new ConcurrentHashMap<>();
    CacheListener.ItemStatusListener statusListener = null;
    DeleteListener deleteListener;

    public AudioCacheMap(DeleteListener deleteListener) {
        this.deleteListener = deleteListener;
    }

    private CacheItem get(String key) {
        return key == null ? null : this.items.get(key);
    }

    /**
     * Only synchronized methods call this, so the check and the put cannot race with another
     * writer of this map.
     */
    private CacheItem obtain(String key) {
        CacheItem item = this.items.get(key);
        if (item == null) {
            item = CacheItem.empty();
            this.items.put(key, item);
        }
        return item;
    }

    /**
     * The listener runs inside the lock, on whatever thread called this.
     */
    public synchronized void setStatus(String key, CacheItem.Status newStatus) {
        this.obtain(key).status = newStatus;
        if (this.statusListener != null) {
            this.statusListener.onStatusChanged(key, newStatus);
        }
    }

    public synchronized void setProgress(String key, int progress) {
        this.obtain(key).progress = progress;
    }

    public synchronized void setDownloaded(String key, boolean isDownloaded) {
        this.obtain(key).downloaded = isDownloaded;
    }

    /**
     * A new path for an item whose file lies elsewhere deletes that file, and tells
     * deleteListener.
     */
    public synchronized void setFilePath(String key, String pathname) {
        CacheItem item = this.obtain(key);
        String oldPathname = item.filePath;
        item.filePath = pathname;
        // An empty old path means no file was recorded, and an equal path means nothing moved.
        // Example: an item at Music/a.mp3 set to Music/a-1.mp3 deletes a.mp3 and reports (key,
        // that old path, true).
        if (oldPathname.length() > 0 && !oldPathname.equals(pathname)) {
            File oldFile = new File(oldPathname);
            if (oldFile.exists()) {
                boolean deleted = oldFile.delete();
                if (this.deleteListener != null) {
                    this.deleteListener.onDeleteResult(key, oldPathname, deleted);
                }
            }
        }
    }

    public CacheItem getItem(String key) {
        CacheItem item = this.get(key);
        return item != null ? item : CacheItem.empty();
    }

    public boolean hasEntry(String uri) {
        return this.get(uri) != null;
    }

    public boolean isCached(String uri) {
        CacheItem item = this.get(uri);
        return item != null && item.downloaded;
    }

    public String getFilePath(String uri) {
        CacheItem item = this.get(uri);
        return item != null ? item.filePath : "";
    }

    public String getDirectory() {
        return Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC).getAbsolutePath();
    }

    /**
     * The file is named after the uri's last path segment, and numbered while that name is taken
     * by a file or by another item.
     */
    public synchronized String createFilePath(String uri) {
        String name = Uri.parse(uri).getLastPathSegment();
        if (name == null || name.length() == 0) {
            name = "audio";
        }
        // Example: a uri ending in a.mp3 gives base a and extension .mp3, so a.mp3, a-1.mp3 and
        // a-2.mp3 are tried in turn. Because dot > 0 is required, a name like .hidden stays whole
        // with no extension.
        int dot = name.lastIndexOf('.');
        String base = dot > 0 ? name.substring(0, dot) : name;
        String extension = dot > 0 ? name.substring(dot) : "";
        File file = new File(this.getDirectory(), name);
        for (int number = 1; file.exists() || this.isTaken(file.getPath()); number++) {
            file = new File(this.getDirectory(), base + "-" + number + extension);
        }
        return file.getPath();
    }

    private boolean isTaken(String pathname) {
        for (CacheItem item : this.items.values()) {
            if (pathname.equals(item.filePath)) {
                return true;
            }
        }
        return false;
    }

    /**
     * putAll shares the other map's CacheItem objects instead of copying them, and an entry from
     * other replaces this map's entry for the same uri.
     */
    public synchronized void merge(AudioCacheMap other) {
        this.items.putAll(other.items);
    }

    /**
     * Layout: the item count, then for each item the uri, path, downloaded flag, progress and
     * status name. The stream is flushed but left open for the caller to close.
     */
    public synchronized void write(OutputStream stream) throws IOException {
        DataOutputStream out = new DataOutputStream(new BufferedOutputStream(stream));
        out.writeInt(this.items.size());
        for (Map.Entry<String, CacheItem> entry : this.items.entrySet()) {
            CacheItem item = entry.getValue();
            out.writeUTF(entry.getKey());
            out.writeUTF(item.filePath);
            out.writeBoolean(item.downloaded);
            out.writeInt(item.progress);
            out.writeUTF(item.status.name());
        }
        out.flush();
    }

    /**
     * Items are added on top of those already held. A status name that is not an enum constant
     * makes valueOf throw IllegalArgumentException, and a stream that ends early gives
     * EOFException; items read before the failure stay in the map.
     */
    public synchronized void read(InputStream stream) throws IOException {
        DataInputStream in = new DataInputStream(new BufferedInputStream(stream));
        for (int count = in.readInt(); count > 0; count--) {
            String key = in.readUTF();
            CacheItem item = CacheItem.empty();
            item.filePath = in.readUTF();
            item.downloaded = in.readBoolean();
            item.progress = in.readInt();
            item.status = CacheItem.Status.valueOf(in.readUTF());
            this.items.put(key, item);
        }
    }
}
