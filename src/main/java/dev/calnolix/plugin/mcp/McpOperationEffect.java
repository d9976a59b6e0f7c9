/*
 * Kinds of effect an MCP operation is classified as having.
 */
package dev.calnolix.plugin.mcp;

enum McpOperationEffect {
    READ, UNDOABLE_WRITE, HISTORY_CONTROL, EXTERNAL_SIDE_EFFECT, TRANSACTION_CONTROL
}
