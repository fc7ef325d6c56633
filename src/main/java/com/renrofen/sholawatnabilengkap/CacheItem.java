package com.renrofen.sholawatnabilengkap;

/**
 * One cached uri: where its file lies, whether it is downloaded, its progress and status.
 */
public class CacheItem {
    public enum Status { READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR }

    public String filePath = "";
    public boolean downloaded = false;
    public int progress = 0;
    public Status status = Status.READY;

    public static CacheItem empty() {
        return new CacheItem();
    }
}
