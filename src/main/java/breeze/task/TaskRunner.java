/*
 * Runs a Task on an executor and relays messages from the worker thread to a MessageListener on
 * the main thread, through a handler created for each run. Cancelling marks that handler cancelled
 * so queued messages are dropped, interrupts the Future, and calls the CancelListener. The message
 * listener must be set before start, because start decides then whether to create a handler.
 */
package breeze.task;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

public class TaskRunner {
    /**
     * Static pools shared by every instance and created by the first constructor. The five-thread
     * pool is the default, and the single thread is for serial work via setExecutor.
     */
    public static ExecutorService serialExecutor;
    public static ExecutorService threadPool;
    private Object tag;
    private Task task;
    private MessageListener messageListener;
    private CancelListener cancelListener;
    private Future<?> future;
    private MainHandler handler;
    private ExecutorService executor;

    public TaskRunner() {
        if (threadPool == null) {
            threadPool = Executors.newFixedThreadPool(5);//默认是多线程操作
        }
        if (serialExecutor == null) {
            serialExecutor = Executors.newSingleThreadExecutor();//串行执行
        }
        executor = threadPool;
    }

    public TaskRunner setMessageListener(MessageListener listener) {
        messageListener = listener;
        return this;
    }

    public TaskRunner setCancelListener(CancelListener listener) {
        cancelListener = listener;
        return this;
    }

    public TaskRunner setTask(Task task) {
        this.task = task;
        return this;
    }

    public TaskRunner setTag(Object tag) {
        this.tag = tag;
        return this;
    }

    public TaskRunner setExecutor(ExecutorService executor) {
        this.executor = executor;
        return this;
    }

    public boolean isDone() {
        // True before start, after cancel, and once the task has finished.
        return future == null || future.isDone();
    }

    /**
     * Without a task nothing runs. Without a message listener no handler exists, so every
     * sendMessage from the task is ignored.
     */
    public void start(Object data) {
        if (task != null) {
            if (messageListener != null) {
                handler = new MainHandler();
                handler.listener = messageListener;
                handler.cancelled = false;
                handler.handled = false;
            }

            future = executor.submit(new Runnable() {
                @Override
                public void run() {
                    // With a message listener set, a run that begins after cancel, when the
                    // handler is gone or flagged, skips the task.
                    if (messageListener != null && (handler == null || handler.cancelled)) {
                        return;
                    }

                    try {
                        task.onTask(TaskRunner.this, data);
                    } catch (Exception e) {
                        e.printStackTrace();
                        // After a thrown exception the handler is flagged and dropped, so messages
                        // the task already queued are not delivered.
                        handler.cancelled = true;
                        handler = null;//防止任务突然抛异常崩溃
                    }
                }
            });
        }
    }

    public boolean isHandled() {
        // True once at least one message has reached the listener. It becomes false again after
        // cancel drops the handler.
        return handler != null && handler.handled;
    }

    public Object getTag() {
        return tag;
    }

    public void sendMessage(Object message) {
        if (handler != null && !handler.cancelled) {
            // The runner travels with the message so the listener knows which task sent it. The
            // task calls this from the worker thread, and the listener runs on the main thread.
            handler.sendMessage(handler.obtainMessage(0, new Object[]{TaskRunner.this, message}));
        }
    }

    public void start() {
        start(null);
    }

    public void cancel() {
        if (handler != null) {
            handler.cancelled = true;
            handler = null;
        }

        if (future != null) {
            // Passing true interrupts the worker thread if the task is running.
            future.cancel(true);
            future = null;
        }

        if (cancelListener != null) {
            // Called even if the task never started or has already finished.
            cancelListener.onCancel();
        }
    }

    public interface MessageListener {
        void onMessage(TaskRunner task, Object msg);
    }

    public interface Task {
        void onTask(TaskRunner task, Object data);
    }

    private static class MainHandler extends Handler {
        MessageListener listener;
        boolean handled;
        boolean cancelled;

        MainHandler() {
            super(Looper.getMainLooper());
        }

        @Override
        public void handleMessage(Message msg) {
            if (listener != null && !cancelled) {//防止取消后message、task已经加入消息队列依然执行
                Object[] o = (Object[]) msg.obj;
                listener.onMessage((TaskRunner) o[0], o[1]);
                // Set only after the listener returns, so isHandled stays false while the first
                // message is being handled.
                handled = true;
            }
        }
    }

    public interface CancelListener {
        void onCancel();
    }
}
