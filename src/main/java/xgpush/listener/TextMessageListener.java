/*
 * Callback that receives the text content of a pushed message.
 */
package xgpush.listener;

public interface TextMessageListener {
	void onMessage(String message);
}
