/*
 * Counts holders under its own monitor: acquire raises the count, blocking while a nonzero limit
 * is reached, and release lowers it, blocking while it is zero. Each change wakes all waiters.
 */
package com.aldazo.mapper;

final class CountingGate {
	CountingGate() {
		super();
		this.count = 0;
		this.limit = 0;
	}

	CountingGate(int initialCount, int maxCount) {
		super();
		this.count = 0;
		this.limit = 0;
		this.count = initialCount >= 0 ? initialCount : 0;
		this.limit = maxCount >= 0 ? maxCount : 0;
	}

	final synchronized int acquire() {
		// A limit of 0 means no cap, so count 5 with limit 0 never blocks. An interrupt does not
		// end the wait; the loop waits again.
		while (this.limit != 0 && this.count >= this.limit) {
			try {
				this.wait();
			} catch (InterruptedException ignore) {
			}
		}

		this.notifyAll();
		return ++this.count;
	}

	final synchronized int release() {
		while (0 == this.count) {
			try {
				this.wait();
			} catch (InterruptedException ignore) {
			}
		}

		this.notifyAll();
		return --this.count;
	}

	final synchronized int getCount() {
		return this.count;
	}

	final synchronized void waitUntilIdle() {
		while (this.count != 0) {
			try {
				this.wait();
			} catch (InterruptedException ignore) {
			}
		}

	}

	final synchronized Object invokeWhenIdle(Invocable invocable, Object[] args) {
		while (this.count != 0) {
			try {
				this.wait();
			} catch (InterruptedException ignore) {
			}
		}

		// The monitor stays held during the call, so no acquire or release can run until it
		// returns.
		return invocable != null ? invocable.invoke(args) : null;
	}

	private int count;

	private int limit;
}
