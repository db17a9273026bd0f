/*
 * Runs the video download queue of the VodDownLoader in the background and mirrors its progress
 * into the local database and out to the UI. On creation it resumes unfinished downloads and
 * registers a receiver whose add, delete, begin, stop and refresh broadcasts drive the downloader.
 * The downloader calls back the OnDownloadListener methods, which rewrite the stored LiveVod
 * status for that download id. Most state changes end in notifyData, which snapshots the whole
 * downloader list and broadcasts it. mVodDownLoader is shared by all of these and is released in
 * onDestroy.
 */
package com.solvito.tiku.service;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.IBinder;
import android.util.Log;
import android.widget.Toast;

import com.solvito.tiku.db.DatabaseUtil;
import com.solvito.tiku.json.LiveVod;
import com.solvito.tiku.live.vod.VodDownEntity;
import com.gensee.download.VodDownLoadEntity;
import com.gensee.download.VodDownLoadStatus;
import com.gensee.download.VodDownLoader;
import com.gensee.rtlib.ChatResource;
import com.gensee.utils.GenseeLog;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class LiveDownloadService extends Service implements VodDownLoader.OnDownloadListener
{
    private static final String TAG = "DownloadService";
    private static final int DURTIME = 2000;
    /**
     * Static, so the counter keeps rising across service instances in the same process; each
     * notifyData broadcast carries the current value and then increments it.
     */
    private static int index = 0;

    private VodDownLoader mVodDownLoader;
    private String currentVodId;
    private DatabaseUtil baseUtil;

    private LiveReceiver receiver;
    private IntentFilter filter;

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        baseUtil = new DatabaseUtil(LiveDownloadService.this);//数据库工具类

        ChatResource.initChatResource(this);
        // 直播点播下载类VodDownLoader
        // 第一个参数为Context
        // 第二个参数为下载状态监听器
        // 第三个参数为Handle
        mVodDownLoader = VodDownLoader.instance(this, this, null);
        // Turned on here and again in download(), so it already holds before any queued item is
        // started.
        mVodDownLoader.setAutoDownloadNext(true);
        // 获取点播下载列表
        List<VodDownLoadEntity> downloadList = mVodDownLoader.getDownloadList();
        // 重新开始未下载完成的点播
        for (int i = 0; i < downloadList.size(); i++) {
            // Entries left in START, BEGIN, WAIT or DENY are handed back to download(); an entry
            // with any other status is left untouched.
            if (downloadList.get(i).getnStatus() == VodDownLoadStatus.START.getStatus()) {
                mVodDownLoader.download(downloadList.get(i).getDownLoadId());
            } else if (downloadList.get(i).getnStatus() == VodDownLoadStatus.BEGIN.getStatus()) {
                mVodDownLoader.download(downloadList.get(i).getDownLoadId());
            } else if (downloadList.get(i).getnStatus() == VodDownLoadStatus.WAIT.getStatus()) {
                mVodDownLoader.download(downloadList.get(i).getDownLoadId());
            } else if (downloadList.get(i).getnStatus() == VodDownLoadStatus.DENY.getStatus()) {
                mVodDownLoader.download(downloadList.get(i).getDownLoadId());
            }
        }


        // The receiver is registered only after the downloader exists, because every branch of
        // LiveReceiver uses mVodDownLoader. On API 33 and later it is registered as not exported,
        // so broadcasts from other apps don't reach it.
        receiver = new LiveReceiver();
        filter = new IntentFilter();
        filter.addAction("com.solvito.WNKtwojian.tiku.live.vod.add");
        filter.addAction("com.solvito.WNKtwojian.tiku.live.vod.delete");
        filter.addAction("com.solvito.WNKtwojian.tiku.live.vod.begin");
        filter.addAction("com.solvito.WNKtwojian.tiku.live.vod.stop");
        filter.addAction("com.solvito.WNKtwojian.tiku.live.vod.notifylist.service");
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(receiver, filter);
        }
    }

    /**
     * Marks the row FINISH and stores the file's local path, then refreshes with tag 5, the only
     * tag for which notifyData also logs the queue.
     */
    @Override
    public void onDLFinish(String downLoadId, String localPath) {
        LiveVod vodBean = baseUtil.queryByVodId(downLoadId); //本地视频数据实体类
        vodBean.status = "" + VodDownLoadStatus.FINISH.getStatus(); //新的状态
        vodBean.localPath = localPath; //添加本地视频地址
        baseUtil.UpdateVodId(vodBean, downLoadId); //更新数据库

        notifyData(5);
        Log.v("LiveLoad", "vodBean.status -- " + vodBean.status + ", localPath= " + localPath);
    }

    @Override
    public void onDLPosition(String downLoadId, int percent) {//percent 已经下载的百分比
        // Progress does not touch the database; the percent reaches the UI because notifyData
        // reads getnPercent from the downloader list, so each progress step rebroadcasts the whole
        // list.
        notifyData(6);
    }

    /**
     * Remembers the id in currentVodId and writes the literal status "100", not a
     * VodDownLoadStatus value, before refreshing with tag 7.
     */
    @Override
    public void onDLPrepare(String downLoadId) {//准备下载
        GenseeLog.i(TAG, "onDLPrepare downLoadId = " + downLoadId);
        currentVodId = downLoadId;
        LiveVod vodBean = baseUtil.queryByVodId(downLoadId);//本地视频数据实体类
        vodBean.status = "100";  //新的状态
        baseUtil.UpdateVodId(vodBean, downLoadId); //更新数据库

        notifyData(7);
    }

    @Override
    public void onDLStart(String downLoadId) {
        GenseeLog.i(TAG, "onDLStart downLoadId = " + downLoadId);
        LiveVod vodBean = baseUtil.queryByVodId(downLoadId); //本地视频数据实体类
        vodBean.status = "" + VodDownLoadStatus.START.getStatus(); //新的状态
        baseUtil.UpdateVodId(vodBean, downLoadId); //更新数据库

        notifyData(8);
    }

    /**
     * Only a row with a non-empty status is moved to STOP and broadcast; an empty status leaves
     * both the row and the UI list unchanged.
     */
    @Override
    public void onDLStop(String downLoadId) {
        LiveVod vodBean = baseUtil.queryByVodId(downLoadId); //本地视频数据实体类
        if (!"".equals(vodBean.status)) {
            vodBean.status = "" + VodDownLoadStatus.STOP.getStatus(); //新的状态
            baseUtil.UpdateVodId(vodBean, downLoadId); //更新数据库

            notifyData(9);
        }
    }

    /**
     * errorCode is not stored; any error turns the row into FAILED.
     */
    @Override
    public void onDLError(String downLoadId, int errorCode) {
        LiveVod vodBean = baseUtil.queryByVodId(downLoadId); //本地视频数据实体类
        vodBean.status = "" + VodDownLoadStatus.FAILED.getStatus(); //新的状态
        baseUtil.UpdateVodId(vodBean, downLoadId); //更新数据库

        notifyData(10);
    }

    @Override
    public void onDestroy() {
        // Unregistering first means no broadcast can reach the receiver after mVodDownLoader has
        // been set to null.
        unregisterReceiver(receiver);//注销广播
        mVodDownLoader.release();
        mVodDownLoader = null;
        super.onDestroy();

    }

    /**
     * Enqueues one video for the add action and shows a toast for the downloader's result code:
     * codes 1 and 3 to 6 each show their own message, while 2 and any other value show nothing.
     * Unlike the other actions this path sends no notifyData; the list refresh comes later from
     * the listener callbacks.
     */
    private void download(String vodId) {
        mVodDownLoader.setAutoDownloadNext(true);
        // The lock serializes calls through this method only; the begin branch calls the
        // downloader directly without it.
        synchronized (this) {
            int ret = mVodDownLoader.download(vodId);
            switch (ret) {
                case 1:
                    Toast.makeText(LiveDownloadService.this, "录制件已在下载队列中", DURTIME).show();
                    break;
                case 2:
                    break;
                case 3:
                    Toast.makeText(LiveDownloadService.this, "SD卡异常", DURTIME).show();
                    break;
                case 4:
                    Toast.makeText(LiveDownloadService.this, "目标不存在", DURTIME).show();
                    break;
                case 5:
                    Toast.makeText(LiveDownloadService.this, "传入参数为空", DURTIME).show();
                    break;
                case 6:
                    Toast.makeText(LiveDownloadService.this, "下载地址为空", DURTIME).show();
                    break;
            }
        }
    }

    /**
     * Copies status, subject, percent, download id and length of every downloader entry into a
     * fresh VodDownEntity list and broadcasts it as the vodentity extra; an empty queue still
     * sends an empty list. Apart from the extra logging for 5, tag does not change the result.
     */
    private void notifyData(int tag) {
        // 获取点播下载列表
        List<VodDownLoadEntity> downloadList = mVodDownLoader.getDownloadList();
        List<VodDownEntity> downlist = new ArrayList<VodDownEntity>();
        if (tag == 5) {
            Log.v("LiveLoad", "downloadList : " + downloadList.size());
            for (int i = 0; i < downloadList.size(); i++) {
                Log.v("LiveLoadDownload", "downloadList : " + downloadList.get(i).getNickName());
            }
        }
        for (int i = 0; i < downloadList.size(); i++) {

            VodDownEntity entity = new VodDownEntity();
            entity.getnStatus = downloadList.get(i).getnStatus();
            entity.getVodSubject = downloadList.get(i).getVodSubject();
            entity.getnPercent = downloadList.get(i).getnPercent();
            entity.getDownloadId = downloadList.get(i).getDownLoadId();
            entity.getnLength = downloadList.get(i).getnLength();
            downlist.add(entity);
        }
        Intent intent = new Intent("com.solvito.WNKtwojian.tiku.live.vod.notifyWTKlist");
        // ArrayList implements Serializable, so the cast selects the Serializable overload of
        // putExtra.
        intent.putExtra("vodentity", (Serializable) downlist);
        intent.putExtra("index", index++);
        sendBroadcast(intent);
    }

    /**
     * Maps the five registered actions onto downloader calls, taking vodId or vodlist from the
     * extras; every branch except add ends in a list refresh tagged 1 to 4.
     */
    protected class LiveReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            Log.v("LiveLoad", "action: " + action);

            if ("com.solvito.WNKtwojian.tiku.live.vod.add".equals(action)) { //点播添加到下载队列进行下载

                String vodId = intent.getStringExtra("vodId");
                download(vodId);
            } else if ("com.solvito.WNKtwojian.tiku.live.vod.delete".equals(action)) { //点播删除
                mVodDownLoader.delete(intent.getStringArrayListExtra("vodlist"));
                notifyData(1);
            } else if ("com.solvito.WNKtwojian.tiku.live.vod.begin".equals(action)) {//点播添加到下载列表后开始下载
                mVodDownLoader.download(intent.getStringExtra("vodId"));
                notifyData(2);
            } else if ("com.solvito.WNKtwojian.tiku.live.vod.stop".equals(action)) {//停止下载
                mVodDownLoader.stop(intent.getStringExtra("vodId"));
                notifyData(3);
            } else if ("com.solvito.WNKtwojian.tiku.live.vod.notifylist.service".equals(action)) {
                notifyData(4);
            }
        }

    }
}
