package com.renrofen.sholawatnabilengkap;

import android.app.Service;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.util.HashSet;
import java.util.Set;

/**
 * A started service that works on each request off the main thread, several at once, and
 * answers it with a local broadcast that carries the request's extras. A request still running
 * when the service is destroyed is answered CANCELLED. It stops itself when none is left.
 */
abstract class RequestService extends Service {
    private final String broadcastPrefix;
    private final int notificationId;
    private final Set<RequestTask> tasks = new HashSet<>();

    /**
     * A notification id other than 0 keeps the service in the foreground, on the channel that
     * AudioCacheService creates, as ContextCompat.startForegroundService requires.
     */
    RequestService(String broadcastPrefix, int notificationId) {
        this.broadcastPrefix = broadcastPrefix;
        this.notificationId = notificationId;
    }

    /**
     * This runs off the main thread and returns the request's answer, made by answer().
     */
    abstract Intent work(RequestTask task, Intent request);

    final Intent answer(Intent request, String name) {
        Intent broadcast = new Intent(this.broadcastPrefix + name);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtras(request);
        return broadcast;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (this.notificationId != 0) {
            this.startForeground(this.notificationId, new NotificationCompat.Builder(this, "audio_cache")
                    .setSmallIcon(android.R.drawable.stat_sys_download_done).build());
        }
        RequestTask task = new RequestTask(intent);
        this.tasks.add(task);
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        for (RequestTask task : this.tasks) {
            task.cancel(true);
        }
        super.onDestroy();
    }

    private void finish(RequestTask task, Intent broadcast) {
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
        this.tasks.remove(task);
        if (this.tasks.isEmpty()) {
            this.stopSelf();
        }
    }

    final class RequestTask extends AsyncTask<Void, Intent, Intent> {
        private final Intent request;

        RequestTask(Intent request) {
            this.request = request;
        }

        @Override
        protected Intent doInBackground(Void... none) {
            return RequestService.this.work(this, this.request);
        }

        /**
         * The broadcast is sent on the main thread, before the answer.
         */
        void progress(Intent broadcast) {
            this.publishProgress(broadcast);
        }

        @Override
        protected void onProgressUpdate(Intent... broadcasts) {
            LocalBroadcastManager.getInstance(RequestService.this).sendBroadcast(broadcasts[0]);
        }

        @Override
        protected void onPostExecute(Intent broadcast) {
            RequestService.this.finish(this, broadcast);
        }

        @Override
        protected void onCancelled() {
            RequestService.this.finish(this, RequestService.this.answer(this.request, "CANCELLED"));
        }
    }
}
