/*
 * Subscribers join the EventBus when constructed and stay until remove() is called.
 */
package breeze.events;

/**
 * 允许动态添加、删除订阅者
 */
public abstract class EventSubscriber {
    public EventSubscriber() {
        EventBus.register(this);
    }

    public abstract String getCode();

    public abstract void onEvent(Object data);

    public void remove() {
        EventBus.unregister(this);
    }
}
