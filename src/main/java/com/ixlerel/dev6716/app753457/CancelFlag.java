/*
 * Implements CancelableTask with a volatile flag, so a cancel made on one thread is seen by
 * another.
 */
package com.ixlerel.dev6716.app753457;

public class CancelFlag implements CancelableTask {
	private volatile boolean cancelled;

	@Override
	public void cancel() {
		cancelled = true;
	}

	@Override
	public boolean isCancelled() {
		return cancelled;
	}
}
