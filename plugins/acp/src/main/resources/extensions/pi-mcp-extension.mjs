// Pi extension bundled with the Calnolix agent chat. Pi has no MCP client of its own, so this
// extension reads the MCP servers Calnolix hands over (a JSON file named by the
// CALNOLIX_PI_MCP_CONFIG environment variable, {"mcpServers": {name: {type, url, headers}}}),
// lists each HTTP server's tools and registers them as Pi tools named <server>__<tool>.
// Once every server answered it registers the command calnolix-mcp-ready, which Calnolix checks
// for before it uses the session.
import { readFile } from "node:fs/promises";

const PROTOCOL_VERSION = "2025-06-18";

class McpHttpClient {
  constructor(url, headers) {
    this.url = url;
    this.headers = headers ?? {};
    this.sessionId = null;
    this.nextId = 1;
  }

  async post(message) {
    const headers = {
      ...this.headers,
      "Content-Type": "application/json",
      Accept: "application/json, text/event-stream",
    };
    if (this.sessionId) headers["Mcp-Session-Id"] = this.sessionId;
    const response = await fetch(this.url, { method: "POST", headers, body: JSON.stringify(message) });
    const session = response.headers.get("mcp-session-id");
    if (session) this.sessionId = session;
    if (response.status === 202) return null;
    if (!response.ok) throw new Error(`MCP server answered HTTP ${response.status}`);
    const text = await response.text();
    // A server may answer with an event stream; the response is its last data line.
    const body = (response.headers.get("content-type") ?? "").includes("text/event-stream")
      ? text.split("\n").filter((line) => line.startsWith("data:")).map((line) => line.slice(5).trim()).pop()
      : text;
    return body ? JSON.parse(body) : null;
  }

  async request(method, params) {
    const reply = await this.post({ jsonrpc: "2.0", id: this.nextId++, method, params });
    if (!reply) throw new Error(`MCP server sent no reply to ${method}`);
    if (reply.error) throw new Error(reply.error.message ?? `MCP ${method} failed`);
    return reply.result;
  }

  async connect() {
    await this.request("initialize", {
      protocolVersion: PROTOCOL_VERSION,
      capabilities: {},
      clientInfo: { name: "calnolix-pi-mcp", version: "1.0.0" },
    });
    await this.post({ jsonrpc: "2.0", method: "notifications/initialized" });
  }
}

function piContent(result) {
  const content = [];
  for (const block of result?.content ?? []) {
    if (block.type === "text") content.push({ type: "text", text: block.text });
    else if (block.type === "image") content.push({ type: "image", data: block.data, mimeType: block.mimeType });
  }
  if (content.length === 0) content.push({ type: "text", text: JSON.stringify(result?.structuredContent ?? {}) });
  return content;
}

export default async function calnolixMcp(pi) {
  const configPath = process.env.CALNOLIX_PI_MCP_CONFIG;
  const config = configPath ? JSON.parse(await readFile(configPath, "utf8")) : { mcpServers: {} };
  let registered = 0;
  for (const [server, entry] of Object.entries(config.mcpServers ?? {})) {
    if (!entry.url) continue;
    const client = new McpHttpClient(entry.url, entry.headers);
    await client.connect();
    const { tools } = await client.request("tools/list", {});
    for (const tool of tools ?? []) {
      pi.registerTool({
        name: `${server}__${tool.name}`.replace(/[^A-Za-z0-9_-]/g, "_"),
        label: tool.title ?? tool.name,
        description: tool.description ?? tool.name,
        parameters: tool.inputSchema ?? { type: "object", properties: {} },
        async execute(_toolCallId, params) {
          const result = await client.request("tools/call", { name: tool.name, arguments: params ?? {} });
          return { content: piContent(result), details: result?.structuredContent ?? {}, isError: result?.isError === true };
        },
      });
      registered++;
    }
  }
  pi.registerCommand("calnolix-mcp-ready", {
    description: `Calnolix MCP tools loaded (${registered})`,
    handler: async () => {},
  });
}
