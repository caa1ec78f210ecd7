/*
 * Gives increasing ints, starting at 1, from one atomic counter shared by all threads.
 */
package com.ixlerel.dev6716.app753457;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Hands out request codes for PendingIntents. Each PendingIntent gets its own code, so the system
 * never hands back an older one with stale extras.
 */
public final class RequestCodes {

	private static final AtomicInteger lastCode = new AtomicInteger();

	private RequestCodes() {
	}

	public static int next() {
		// The counter lives only in memory, so a new process starts again at 1.
		return lastCode.incrementAndGet();
	}
}
