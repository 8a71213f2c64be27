package com.huawei.hiview;

/**
 * Stand-in for HiView's tracing (outside code): the trace id of the current thread.
 */
public final class HiTrace {
    private static final HiTraceId INVALID_ID = new HiTraceId(null);

    private static final ThreadLocal<HiTraceId> CURRENT_ID = new ThreadLocal<>();

    private HiTrace() {
    }

    public static void setId(HiTraceId id) {
        CURRENT_ID.set(id);
    }

    public static void clearId() {
        CURRENT_ID.remove();
    }

    /**
     * Never null: without an id set on this thread it is the invalid id (chain id 0).
     */
    public static HiTraceId getId() {
        HiTraceId id = CURRENT_ID.get();
        return id == null ? INVALID_ID : id;
    }
}
