/*
 * Runs one HTTP job at a time per instance and reports results to a listener on the main thread.
 * download saves a single GET or POST response to a file on a shared two-thread pool. downloadAll
 * fetches several responses as strings, optionally replaying and storing them in an encrypted
 * cache keyed by the request. Both wrap the work in a TaskRunner whose messages carry status codes
 * or progress back to the listener. Each call first cancels whatever this instance was still
 * running.
 */
package breeze.task;

import android.content.Context;

import breeze.data.KeyValueMap;
import breeze.util.EncryptedPrefs;
import breeze.util.FileUtils;
import breeze.util.HttpUtil;
import breeze.util.MediaPathUtil;
import breeze.util.NetworkUtil;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 只能下载GET和POST请求
 */
public class HttpTaskManager {
    /**
     * Shared by all instances and created once, from the first constructor's context. It maps
     * request keys to JSON arrays of response strings.
     */
    public static EncryptedPrefs cache;
    private static ExecutorService executor;//下载
    private Context context;
    private HttpUtil.Downloader httpTask;
    /**
     * currentTask holds a downloadAll job and pendingTask a download job. Starting either clears
     * the other, so at most one is set.
     */
    private TaskRunner currentTask, pendingTask;
    private ExecutorService customExecutor;//自定义线程
    /**
     * Cache key whose stored results downloadAll last replayed, so repeating the same request
     * replays its cache only once in a row.
     */
    private String lastKey;
    private boolean cacheEnabled = false;//同步
    /**
     * True only while downloadAll reads and replays the cache on the calling thread.
     */
    private boolean syncing = false;//是否正在同步本地缓存

    public HttpTaskManager(Context context) {
        if (executor == null) {
            executor = Executors.newFixedThreadPool(2);
        }

        if (cache == null) {
            cache = new EncryptedPrefs(MediaPathUtil.getCacheParentDirectory(context) + "/data/httpTask.config", "");
        }

        // Without a context, both jobs skip the network check and simply try the request.
        if (context != null) {
            this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        }
    }

    /**
     * @return applicationContext
     */
    public Context getContext() {
        return context;
    }

    /**
     * @param url      地址
     * @param body     要发送的内容
     * @param headers  请求头，MAP结构
     * @param post     是否是POST请求，否则是GET请求
     * @param path     保存的文件路径
     * @param resume   是否使用断点续传
     * @param listener 事件通知
     */
    public void download(final String url, final String body, final KeyValueMap<String, String> headers, final boolean post, final String path, final boolean resume, final HttpListener listener) {
        // A null listener makes the call a no-op, and the running job is not cancelled.
        if (listener != null) {
            cancel();
            if (url == null || url.length() == 0) {
                // Reported synchronously on the caller's thread, and no task is started.
                listener.onStatus(-1);
            } else {
                currentTask = null;
                pendingTask = new TaskRunner();
                pendingTask.setExecutor(executor);
                pendingTask.setTask(new TaskRunner.Task() {
                    @Override
                    public void onTask(final TaskRunner runner, Object data) {
                        // Any existing file at path counts as finished, even when resume was
                        // requested, so no request is made.
                        if (FileUtils.exists(path)) {//直接使用本地文件
                            runner.sendMessage(1);
                        } else if (context != null && !NetworkUtil.isNetworkAvailable(context)) {
                            // 0 means no network. Statuses and progress go through the runner so
                            // they reach the listener on the main thread.
                            runner.sendMessage(0);
                        } else {
                            // Kept in a field so the cancel listener below can stop the transfer.
                            httpTask = HttpUtil.createDownloader(url, body, headers, post, path, resume, new HttpUtil.DownloadListener() {
                                // Holds the answer of the latest resume check, which decides the
                                // failure code.
                                boolean continued = false;

                                @Override
                                public void onProgress(int speed, long current, long total) {
                                    runner.sendMessage(new Object[]{speed, current, total});
                                }

                                @Override
                                public void onFinished(boolean success) {
                                    // A failure after the listener agreed to resume gives -1,
                                    // otherwise -2. For example, a resume check returning false
                                    // followed by a failure reports -2.
                                    runner.sendMessage(success ? 1 : (continued ? -1 : -2));
                                }

                                @Override
                                public boolean shouldContinue(String url, String path, int status, long location, long length) {
                                    return continued = listener.onResumeCheck(url, path, status, location, length);
                                }
                            });
                            httpTask.start();
                        }
                    }
                });
                pendingTask.setMessageListener(new TaskRunner.MessageListener() {
                    @Override
                    public void onMessage(TaskRunner task, Object msg) {
                        // An Integer is a status. An Object[] is a progress triple of speed, bytes
                        // so far and total bytes.
                        if (msg instanceof Integer) {
                            int status = (int) msg;
                            if (status == 0 || status == -1 || status == -2) {
                                listener.onStatus(status);
                            } else if (status == 1) {
                                listener.onSuccess(path);
                            }
                        } else if (msg instanceof Object[]) {
                            Object[] o = (Object[]) msg;
                            listener.onProgress((int) o[0], (long) o[1], (long) o[2]);
                        }
                    }
                });
                pendingTask.setCancelListener(new TaskRunner.CancelListener() {
                    @Override
                    public void onCancel() {
                        // Runs from TaskRunner.cancel, which drops the message handler first, so
                        // nothing queued afterwards reaches the listener.
                        if (httpTask != null) {
                            httpTask.stop();
                        }
                    }
                });
                pendingTask.start();
            }
        }
    }

    public void setCacheEnabled(boolean enabled) {
        cacheEnabled = enabled;
    }

    /**
     * @param urls     地址
     * @param bodies   要发送的内容
     * @param headers  请求头，MAP结构
     * @param post     是否是POST请求，否则是GET请求
     * @param charset  响应内容的字符集
     * @param maxLength 最多读取的字节数，不大于0时读取全部
     * @param listener 事件通知
     */
    public void downloadAll(final String[] urls, final String[] bodies, final KeyValueMap<String, String> headers, final boolean post, final String charset, final int maxLength, final TaskListener listener) {
        if (listener != null) {
            cancel();
            if (urls == null || urls.length <= 0) {
                listener.onStatus(-1);
            } else {
                if (cacheEnabled) {//同步本地缓存
                    // The key is all URLs followed by the non-null bodies: urls {"a","b"} with
                    // bodies {null,"x"} give "abx".
                    StringBuilder key = new StringBuilder();
                    for (String s : urls) {
                        key.append(s);
                    }
                    // bodies must be non-null and at least as long as urls, because the task reads
                    // bodies[i] for every URL. Null entries add nothing to the key.
                    for (String s : bodies) {
                        if (s != null) {
                            key.append(s);
                        }
                    }
                    // Replays only when the key differs from the previous call's, so repeating the
                    // same request does not deliver the cache again.
                    if (lastKey == null || !lastKey.equals(key.toString())) {//只同步一次
                        lastKey = key.toString();
                        syncing = true;
                        try {
                            JSONArray json = new JSONArray(cache.getString(key.toString(), "[]"));
                            String[] data = new String[json.length()];
                            for (int i = 0; i < json.length(); i++) {
                                data[i] = json.getString(i);
                            }
                            if (data.length != 0) {
                                // Cached strings go to onCache synchronously, before the fetch
                                // starts, with null maps because only strings are stored. An empty
                                // array is not delivered.
                                listener.onCache(data, null);
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        syncing = false;
                    }
                }

                pendingTask = null;
                currentTask = new TaskRunner();
                if (customExecutor != null) {
                    currentTask.setExecutor(customExecutor);
                }
                currentTask.setTask(new TaskRunner.Task() {
                    @Override
                    public void onTask(TaskRunner runner, Object data) {
                        // Checked once on the worker before any request is made, giving status -2.
                        if (listener.isCancelled()) {
                            runner.sendMessage(new Object[]{-2});
                        } else if (context != null && !NetworkUtil.isNetworkAvailable(context)) {
                            runner.sendMessage(new Object[]{0});
                        } else {
                            KeyValueMap<String, String>[] maps = new KeyValueMap[urls.length];
                            int i = 0;
                            for (String url : urls) {
                                maps[i] = HttpUtil.fetchData(url, bodies[i], headers, post, charset, maxLength, -1);
                                i++;
                            }
                            String[] result = new String[urls.length];
                            i = 0;
                            for (KeyValueMap<String, String> o : maps) {
                                // One failed fetch, meaning a null map or one without "data",
                                // fails the whole batch with -1 and stores nothing in the cache.
                                if (o == null || !o.containsKey("data")) {
                                    runner.sendMessage(new Object[]{-1});
                                    return;
                                } else {
                                    result[i] = o.getString("data", "");
                                }
                                i++;
                            }
                            if (cacheEnabled) {
                                // Once the cache length reaches 512, up to 32 keys from the front
                                // of getJson's key iteration are dropped before the new entry is
                                // written.
                                if (cache.length() >= 512L) {
                                    JSONObject json = cache.getJson();
                                    Iterator<String> iterator = json.keys();
                                    // Keys are gathered first and removed afterwards, so the JSON
                                    // object is not changed while its key iterator is in use.
                                    List<String> keys = new ArrayList<>();
                                    int rmv = 0;
                                    while (iterator.hasNext() && rmv != 32) {
                                        keys.add(iterator.next());
                                        rmv++;
                                    }
                                    for (String key : keys) {
                                        json.remove(key);
                                    }
                                }
                                // Built the same way as the replay key, so the next call with
                                // identical urls and bodies finds this entry.
                                StringBuilder key = new StringBuilder();
                                for (String s : urls) {
                                    key.append(s);
                                }
                                for (String s : bodies) {
                                    if (s != null) {
                                        key.append(s);
                                    }
                                }
                                JSONArray json = new JSONArray();
                                for (String o : result) {
                                    json.put(o);
                                }
                                cache.putString(key.toString(), json.toString());
                            }
                            // onSuccess runs on the worker thread. The same result then reaches
                            // onCache on the main thread through the message below, this time with
                            // the response maps.
                            listener.onSuccess(result, maps);
                            runner.sendMessage(new Object[]{1, result, maps});
                        }
                    }
                });
                currentTask.setMessageListener(new TaskRunner.MessageListener() {
                    @Override
                    public void onMessage(TaskRunner task, Object msg) {
                        Object[] data = (Object[]) msg;
                        int status = (int) data[0];
                        if (status == 0 || status == -1 || status == -2) {
                            listener.onStatus(status);
                        } else if (status == 1) {
                            listener.onCache((String[]) data[1], (KeyValueMap[]) data[2]);
                        }
                    }
                });
                currentTask.start();
            }
        }
    }

    /**
     * Cancelling a TaskRunner also fires its cancel listener, which for download stops the HTTP
     * transfer.
     */
    public void cancel() {
        if (currentTask != null) {
            currentTask.cancel();
            currentTask = null;
        }

        if (pendingTask != null) {
            pendingTask.cancel();
            pendingTask = null;
        }
    }

    public boolean isRunning() {
        // currentTask is checked first. A task counts as running until its Future completes or it
        // is cancelled.
        return currentTask != null ? !currentTask.isDone() : pendingTask != null && !pendingTask.isDone();
    }

    /**
     * @return 是否正在同步本地缓存
     */
    public boolean isSyncing() {
        return syncing;
    }

    public interface HttpListener {
        /**
         * @param progress 进度
         * @param start    已下载大小
         * @param length   总大小
         */
        void onProgress(int progress, long start, long length);

        /**
         * 完成后回调
         *
         * @param path 本地文件地址
         */
        void onSuccess(String path);

        /**
         * 断点续传判断
         *
         * @param url    原始地址
         * @param path   文件路径
         * @param status HTTP状态
         * @param start  已下载大小
         * @param length 总大小
         * @return 是否继续下载
         */
        boolean onResumeCheck(String url, String path, int status, long start, long length);

        /**
         * Receives -1 for an empty URL or a failure after a resume was accepted, 0 when offline,
         * and -2 for a failure without resume.
         */
        void onStatus(int code);
    }

    public interface TaskListener {
        void onSuccess(String[] result, KeyValueMap<String, String>[] maps);

        /**
         * Receives -1 for no URLs or a failed fetch, 0 when offline, and -2 when isCancelled was
         * true.
         */
        void onStatus(int status);

        /**
         * Called with null maps when replaying the cache, and with the fetched maps after success.
         */
        void onCache(String[] result, KeyValueMap<String, String>[] maps);

        /**
         * Polled once on the worker thread before the requests start.
         */
        boolean isCancelled();
    }
}
