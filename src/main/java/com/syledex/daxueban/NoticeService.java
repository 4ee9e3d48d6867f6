/*
 * Fetches a notice text over HTTP and broadcasts it to the app while the app is not in the
 * background. Each start command first calls isBackground; if the app is in front, it replaces any
 * running worker with a new NoticeThread, otherwise it broadcasts an IsBackground tag at once. The
 * worker parses the XML reply, stores the text of the notice element in the shared notice field
 * and posts a message to mHandler. The handler then sends the Notice broadcast carrying that
 * field. Both broadcasts share one action and differ only by the TAG extra.
 */
package com.syledex.daxueban;

import android.app.ActivityManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.util.Xml;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class NoticeService extends Service {

    /**
     * Message code posted when parsing yields non-empty notice text.
     */
    private static final int Notice_Success = 1;

    /**
     * Message code for any failure; mHandler ignores it in its default branch.
     */
    private static final int NET_ERROR = -1;

    /**
     * Written by the worker thread in getInfo and read by mHandler when it builds the broadcast.
     */
    private String notice;

    /**
     * Current worker, kept so a new start or onDestroy can interrupt it.
     */
    private Thread noticeThread;

    public void NoticeService(){

    }

    @Override
    public IBinder onBind(Intent intent) {
        throw new UnsupportedOperationException("Not yet implemented");
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Every start request begins a fresh load attempt before returning the default start mode.
        loadNotice();
        return super.onStartCommand(intent, flags, startId);
    }

    /*
     * load data from the Notice_URL
     */
    private void loadNotice(){
        if(!NoticeService.isBackground(this)){
            // A previous worker is interrupted and dropped, so only the newest thread is
            // referenced.
            if(noticeThread != null){
                noticeThread.interrupt();
                noticeThread = null;
            }
            noticeThread = new Thread(new NoticeThread());
            noticeThread.start();
        }else{
            // Same action as the success broadcast; receivers tell the two apart by the TAG extra.
            Intent intent = new Intent("com.syledex.daxueban.notice");
            intent.putExtra("TAG","IsBackground");
            sendBroadcast(intent);
        }
    }

    class NoticeThread implements Runnable{

        @Override
        public void run() {
            URL url;
            HttpURLConnection conn = null;
            try {
                url = new URL(Constants.Notice_URL);
                conn = (HttpURLConnection) url.openConnection();
                // Two-second limits on connecting and reading; a timeout ends up in the
                // IOException branch.
                conn.setConnectTimeout(2000);
                conn.setReadTimeout(2000);
                InputStream is = conn.getInputStream();
                String result = getInfo(is);
                // Empty or absent notice text posts no message, so no broadcast follows.
                if(result == null || result.length() == 0){

                }else{
                    // Only the code is sent; the text reaches the handler through the notice
                    // field.
                    Message message = mHandler.obtainMessage();
                    message.what = Notice_Success;
                    mHandler.sendMessage(message);
                }
            } catch (MalformedURLException e) {
                Message message = mHandler.obtainMessage();
                message.what = NET_ERROR;
                mHandler.sendMessage(message);
            } catch (IOException e) {
                Message message = mHandler.obtainMessage();
                message.what = NET_ERROR;
                mHandler.sendMessage(message);
            } catch (Exception e) {
                Message message = mHandler.obtainMessage();
                message.what = NET_ERROR;
                mHandler.sendMessage(message);
            } finally {
                // conn stays null if building the URL or opening the connection failed.
                if(conn != null){
                    conn.disconnect();
                }
            }
        }

        /*
         * 解析xml格式的数据
         */
        public String getInfo(InputStream xml) throws XmlPullParserException, IOException {
            // Walks the pull events to the end of the document. Each notice start tag overwrites
            // the field with its text, so with two notice elements the second one wins. A document
            // with no notice element returns the empty string set at START_DOCUMENT.
            XmlPullParser pullParser = Xml.newPullParser();
            pullParser.setInput(xml, "utf-8");
            int event = pullParser.getEventType();
            while (event != XmlPullParser.END_DOCUMENT) {
                switch (event) {
                    case XmlPullParser.START_DOCUMENT:
                        notice = "";
                        break;
                    case XmlPullParser.END_DOCUMENT:
                        notice = null;
                        break;
                    case XmlPullParser.START_TAG:
                        if ("notice".equals(pullParser.getName())) {
                            notice = pullParser.nextText();
                        }
                        break;
                    case XmlPullParser.END_TAG:
                        break;
                    default:
                        break;
                }
                event = pullParser.next();
            }
            return notice;
        }

    }

    /**
     * Built on the thread that constructs the service, normally the main thread, so the broadcast
     * is sent from there rather than from the worker.
     */
    public Handler mHandler = new Handler(){
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case Notice_Success:
                    Intent intent = new Intent("com.syledex.daxueban.notice");
                    intent.putExtra("TAG", "Notice");
                    intent.putExtra("Notice", notice);
                    sendBroadcast(intent);
                    break;
                default:
                    break;
            }
        }
    };

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Stops the worker on shutdown and clears the reference.
        if(noticeThread != null){
            noticeThread.interrupt();
            noticeThread = null;
        }
    }

    /*
     * 判断application是否在后台运行
     */
    public static boolean isBackground(Context context) {
        // Starts as false, so a process missing from the list counts as foreground.
        boolean isBackground = false;
        ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> appProcesses = activityManager.getRunningAppProcesses();
        for (ActivityManager.RunningAppProcessInfo appProcess : appProcesses) {
            // Only the first process whose name equals the package name is checked, then the loop
            // stops.
            if (appProcess.processName.equals(context.getPackageName())) {
                // Only IMPORTANCE_BACKGROUND counts; any other importance level is treated as
                // foreground.
                if (appProcess.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_BACKGROUND) {
                    isBackground = true;
                } else {
                    isBackground = false;
                }
                break;
            }
        }
        return isBackground;
    }
}
