/*
 * Stand-in for the Tencent push SDK (not served by any registry): a text message delivered to
 * the push receiver.
 */
package com.tencent.android.tpush;

public class XGPushTextMessage {
	private final String content;

	public XGPushTextMessage(String content) {
		this.content = content;
	}

	public String getContent() {
		return content;
	}
}
