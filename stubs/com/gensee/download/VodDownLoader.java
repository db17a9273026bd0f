// Stand-in for the video SDK's downloader, which no registry serves. It fetches each item from the base
// URL in the system property vod.download.source followed by the item's id (a folder's file: URL, or a
// server on this machine), one item at a time on a worker thread, into the app's external files, and
// keeps the download list in the app's files so that the next instance sees it.
package com.gensee.download;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

public class VodDownLoader
{
    /** The system property that holds the base URL each id is appended to. */
    public static final String SOURCE_PROPERTY = "vod.download.source";

    private static final String TAG = "VodDownLoader";
    private static final String LIST_FILE = "vod_download.list";
    private static final String DIR = "vod";
    private static final int ERROR_FETCH = -1;

    public interface OnDownloadListener
    {
        void onDLPrepare(String downLoadId);

        void onDLStart(String downLoadId);

        void onDLPosition(String downLoadId, int percent);

        void onDLFinish(String downLoadId, String localPath);

        void onDLStop(String downLoadId);

        void onDLError(String downLoadId, int errorCode);
    }

    private static VodDownLoader instance;

    private final Context context;
    private final OnDownloadListener listener;
    private final Handler handler;
    private final ArrayList<VodDownLoadEntity> list;
    private final LinkedList<String> queue = new LinkedList<>();
    private boolean autoDownloadNext;
    private volatile boolean released;
    private Thread worker;
    private String current;
    /** Set when the current item is stopped, deleted or released: the worker ends it at its next read. */
    private volatile boolean endCurrent;

    /**
     * Gives the one instance until it is released. Callbacks come through the handler, or on the main
     * thread when it is null.
     */
    public static synchronized VodDownLoader instance(Context context, OnDownloadListener listener, Handler handler) {
        if (instance == null) {
            instance = new VodDownLoader(context, listener, handler);
        }
        return instance;
    }

    private VodDownLoader(Context context, OnDownloadListener listener, Handler handler) {
        this.context = context;
        this.listener = listener;
        this.handler = handler != null ? handler : new Handler(Looper.getMainLooper());
        this.list = load();
    }

    public synchronized void setAutoDownloadNext(boolean autoDownloadNext) {
        this.autoDownloadNext = autoDownloadNext;
    }

    public synchronized List<VodDownLoadEntity> getDownloadList() {
        return new ArrayList<>(list);
    }

    /**
     * Queues one item. Returns 5 for an empty id, 1 when it is already queued or running, 6 when no
     * source is set, 3 when the download folder can't be made, and 0 when it is queued.
     */
    public synchronized int download(String id) {
        if (id == null || id.isEmpty()) {
            return 5;
        }
        if (id.equals(current) || queue.contains(id)) {
            return 1;
        }
        String source = System.getProperty(SOURCE_PROPERTY);
        if (source == null || source.isEmpty()) {
            return 6;
        }
        File dir = context.getExternalFilesDir(DIR);
        if (dir == null || !(dir.isDirectory() || dir.mkdirs())) {
            return 3;
        }
        VodDownLoadEntity entity = find(id);
        if (entity == null) {
            entity = new VodDownLoadEntity(id);
            list.add(entity);
        }
        entity.source = source;
        entity.nPercent = 0;
        entity.nStatus = VodDownLoadStatus.WAIT.getStatus();
        save();
        queue.add(id);
        if (worker == null) {
            worker = new Thread(this::work, TAG);
            worker.start();
        }
        return 0;
    }

    /** Ends the running item, or takes a waiting one out of the queue. */
    public synchronized void stop(String id) {
        if (id != null && id.equals(current)) {
            endCurrent = true;
        } else if (queue.remove(id)) {
            set(find(id), VodDownLoadStatus.STOP, () -> listener.onDLStop(id));
        }
    }

    /** Drops the items and their files. */
    public synchronized void delete(List<String> ids) {
        for (String id : ids) {
            list.remove(find(id));
            queue.remove(id);
            if (id.equals(current)) {
                endCurrent = true;
            }
            file(id).delete();
        }
        save();
    }

    /** Ends the work of this instance; each item keeps the status it has, for the next instance. */
    public void release() {
        synchronized (VodDownLoader.class) {
            if (instance == this) {
                instance = null;
            }
        }
        synchronized (this) {
            released = true;
            queue.clear();
            endCurrent = true;
        }
    }

    private void work() {
        VodDownLoadEntity entity;
        for (boolean first = true; (entity = next(first)) != null; first = false) {
            fetch(entity);
        }
    }

    /** Takes the next queued item, or ends the worker when there is none or auto-next is off. */
    private synchronized VodDownLoadEntity next(boolean first) {
        current = !released && (first || autoDownloadNext) ? queue.poll() : null;
        endCurrent = false;
        if (current == null) {
            worker = null;
            return null;
        }
        return find(current);
    }

    private void fetch(VodDownLoadEntity entity) {
        String id = entity.downLoadId;
        File file = file(id);
        set(entity, VodDownLoadStatus.BEGIN, () -> listener.onDLPrepare(id));
        IOException error = null;
        try {
            URLConnection c = new URL(entity.source + id).openConnection();
            try (InputStream in = c.getInputStream(); OutputStream out = new FileOutputStream(file)) {
                long length = c.getContentLengthLong();
                entity.nLength = Math.max(length, 0);
                set(entity, VodDownLoadStatus.START, () -> listener.onDLStart(id));
                byte[] buffer = new byte[8192];
                long done = 0;
                for (int n; !endCurrent && (n = in.read(buffer)) > 0; ) {
                    out.write(buffer, 0, n);
                    done += n;
                    int percent = length > 0 ? (int) (done * 100 / length) : 0;
                    if (percent != entity.nPercent) {
                        entity.nPercent = percent;
                        set(entity, VodDownLoadStatus.START, () -> listener.onDLPosition(id, percent));
                    }
                }
            }
        } catch (IOException e) {
            error = e;
        }
        end(entity, file, error);
    }

    private void end(VodDownLoadEntity entity, File file, IOException error) {
        String id = entity.downLoadId;
        if (endCurrent) {
            set(entity, VodDownLoadStatus.STOP, () -> listener.onDLStop(id));
        } else if (error != null) {
            Log.w(TAG, "download of " + id + " failed", error);
            set(entity, VodDownLoadStatus.FAILED, () -> listener.onDLError(id, ERROR_FETCH));
        } else {
            entity.nPercent = 100;
            entity.nLength = file.length();
            set(entity, VodDownLoadStatus.FINISH, () -> listener.onDLFinish(id, file.getPath()));
        }
    }

    /** Records the entity's status and reports it, unless the entity was deleted or this released. */
    private synchronized void set(VodDownLoadEntity entity, VodDownLoadStatus status, Runnable callback) {
        if (released || !list.contains(entity)) {
            return;
        }
        entity.nStatus = status.getStatus();
        save();
        handler.post(() -> {
            if (!released) {
                callback.run();
            }
        });
    }

    private VodDownLoadEntity find(String id) {
        for (VodDownLoadEntity entity : list) {
            if (entity.downLoadId.equals(id)) {
                return entity;
            }
        }
        return null;
    }

    private File file(String id) {
        return new File(context.getExternalFilesDir(DIR), id);
    }

    private File listFile() {
        return new File(context.getFilesDir(), LIST_FILE);
    }

    @SuppressWarnings("unchecked")
    private ArrayList<VodDownLoadEntity> load() {
        try (ObjectInputStream in = new ObjectInputStream(new FileInputStream(listFile()))) {
            return (ArrayList<VodDownLoadEntity>) in.readObject();
        } catch (IOException | ClassNotFoundException e) {
            return new ArrayList<>();
        }
    }

    private void save() {
        try (ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(listFile()))) {
            out.writeObject(list);
        } catch (IOException e) {
            Log.w(TAG, "download list not saved", e);
        }
    }
}
