/*
 * A process-wide publish/subscribe registry. Subscribers add themselves to one static list.
 * Posting calls onEvent synchronously, on the posting thread, for each subscriber whose code
 * equals the posted code.
 */
package breeze.events;

import breeze.app.CrashHandler;

import java.util.ArrayList;
import java.util.List;

public class EventBus {
    private static List<EventSubscriber> subscribers = new ArrayList<>();

    protected static void register(EventSubscriber subscriber) {
        subscribers.add(subscriber);

        if (CrashHandler.logEnabled) {
            CrashHandler.logError("EventBus", "add code: " + subscriber.getCode() + "  EventSize: " + subscribers.size());
        }
    }

    /**
     * 推送不带数据的事件
     *
     * @param code 事件标识
     */
    public static void post(String code) {
        postWithData(code, null);
    }

    /**
     * 推送携带对象实例的事件
     *
     * @param code 事件标识
     * @param data 任意对象实例
     */
    public static void postWithData(String code, Object data) {
        // Walks from the end toward index 0. The first index equals the size, so the guard skips
        // it. The guard also skips indexes left past the end when a subscriber removes itself
        // during dispatch: with 3 subscribers, if index 2 removes itself, indexes 1 and 0 are
        // still valid.
        for (int count = subscribers.size(), i = count; i >= 0; i--) {
            if (i < subscribers.size()) {//防止post期间subscribers的数量发生变化
                EventSubscriber subscriber = subscribers.get(i);
                if (subscriber.getCode().equals(code)) {
                    subscriber.onEvent(data);
                }
            }
        }
    }

    protected static void unregister(EventSubscriber subscriber) {
        subscribers.remove(subscriber);

        if (CrashHandler.logEnabled) {
            CrashHandler.logError("EventBus", "remove code: " + subscriber.getCode() + "  EventSize: " + subscribers.size());
        }
    }
}
