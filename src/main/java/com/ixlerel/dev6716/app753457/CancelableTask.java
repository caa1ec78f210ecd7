/*
 * Two-method contract for stoppable work; CancelFlag implements it.
 */
package com.ixlerel.dev6716.app753457;

/**
 * Work that another thread may ask to stop; the work checks isCancelled() as it goes.
 */
public interface CancelableTask {
	void cancel();

	boolean isCancelled();
}
