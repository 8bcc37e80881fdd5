/*
 * Keeps a per-thread flag for whether a tool ran: each thread starts false, markToolInvoked sets
 * true, reset sets false, and clear removes the thread's value.
 */
package com.selvenex.crosscursor.Agent.LLM.DocGen;

public final class DocGenAgentContext {

    private static final ThreadLocal<Boolean> TOOL_INVOKED = ThreadLocal.withInitial(() -> false);

    private DocGenAgentContext() {}

    public static void markToolInvoked() {
        TOOL_INVOKED.set(true);
    }

    public static boolean isToolInvoked() {
        return Boolean.TRUE.equals(TOOL_INVOKED.get());
    }

    public static void reset() {
        TOOL_INVOKED.set(false);
    }

    public static void clear() {
        TOOL_INVOKED.remove();
    }
}
