package dev.calnolix.plugin.mcp;

/**
 * Runtime thread required around a raw tool handler.
 */
enum McpExecutionAffinity {
    /** Pure, read-only or MCP-domain operation that performs no Application mutation or UI wait. */
    DIRECT,

    /** Must inspect, read or mutate Application state on the UI thread. */
    UI_THREAD,

    /** Completion/asynchronous operation whose UI entry is owned and bounded by that operation. */
    COMPLETION_STAGE
}
