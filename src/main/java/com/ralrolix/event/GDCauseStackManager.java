package com.ralrolix.event;

import java.util.ArrayDeque;
import java.util.Deque;

/**
 * The causes of the changes under way, most recent first, such as the player whose click changes a
 * flag.
 */
public class GDCauseStackManager {

    private static final GDCauseStackManager INSTANCE = new GDCauseStackManager();

    private final Deque<Object> causes = new ArrayDeque<>();

    public static GDCauseStackManager getInstance() {
        return INSTANCE;
    }

    public GDCauseStackManager pushCause(Object cause) {
        this.causes.push(cause);
        return this;
    }

    public Object popCause() {
        return this.causes.poll();
    }
}
