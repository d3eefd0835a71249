/*
 * A mutable per-message record: a label, input and output contexts and messages, an error position
 * and text, status flags, scheduling settings and a queue. clearContexts, resetError and configure
 * each reset or set one of these groups as a whole.
 */
package com.aldazo.mapper;

import com.aldazo.mapper.rimu.Context;
import com.aldazo.symphonia3.MessageElement;

import java.util.LinkedList;

final class MessageState {
    private LinkedList queue;

    String label;
    Context inputContext;
    Context outputContext;

    MessageElement inputMessage;
    MessageElement outputMessage;

    int index;
    String errorText;

    boolean aborted;
    boolean closed;
    boolean active;
    int priority;
    String tag;
    boolean enabled;
    int limit;

    MessageState() {
        this.queue = new LinkedList();
        this.index = -1;
        this.aborted = false;
        this.closed = false;
        this.priority = 0;
        this.enabled = true;
        this.active = true;
        this.limit = Integer.MAX_VALUE;
        this.closed = false;
    }

    final void clearContexts() {
        this.inputContext = null;
        this.outputContext = null;
        this.inputMessage = null;
        this.outputMessage = null;
    }

    final void configure(int priority, String tag, boolean enabled, int limit, boolean active) {
        this.priority = priority;
        this.tag = tag;
        this.enabled = enabled;
        this.limit = limit;
        this.active = active;
    }

    /**
     * Restores only the error and status fields to their constructor values; contexts, settings
     * and queue are left untouched.
     */
    final void resetError() {
        this.index = -1;
        this.errorText = null;
        this.closed = false;
        this.aborted = false;
    }

    final LinkedList getQueue() {
        return this.queue;
    }

    /**
     * A null argument is ignored, so the queue is never null after construction. getQueue returns
     * this same list, not a copy.
     */
    final void setQueue(LinkedList queue) {
        if (queue != null) {
            this.queue = queue;
        }
    }
}
