/*
 * Stand-in for b_2, the outer class of the Alipay security SDK internal c_2 (neither is served by
 * any registry): only the members c_2 uses, a queue of tasks that c_2 runs in order and the
 * accessor c_2 calls when the queue is drained, which has nothing to do here.
 */
package com.alipay.apmobilesecuritysdk.g;

import java.util.LinkedList;

final class b_2 {
	final LinkedList c = new LinkedList();

	static void access$1700(b_2 outer) {
	}
}
