/*
 * Runs a chat window for coding agents. show starts discovery on a single background thread, and
 * the results fill the agent box on the event thread. The connect button either starts the chosen
 * agent or offers its saved sessions to resume. The client, session, pending turn and resuming id
 * are read and written only on the event thread. The agent listener forwards each callback there,
 * and updates are kept only for the current session or the one being resumed. Streamed chunks,
 * tool lines, images and notices are appended to one styled transcript document.
 */
package dev.calnolix.plugin.acp;

import dev.calnolix.sdk.i18n.PluginLocalization;
import dev.calnolix.sdk.json.Json;
import dev.calnolix.sdk.mcp.McpHttpConnection;
import dev.calnolix.sdk.ui.window.CalnolixWindowFactory;

import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.DefaultListCellRenderer;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextPane;
import javax.swing.SwingUtilities;
import javax.swing.Timer;
import javax.swing.WindowConstants;
import javax.swing.text.BadLocationException;
import javax.swing.text.Position;
import javax.swing.text.SimpleAttributeSet;
import javax.swing.text.StyleConstants;
import javax.swing.text.StyledDocument;
import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.GraphicsEnvironment;
import java.awt.Window;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Supplier;

/**
 * The chat window: finds the installed coding agents, starts the chosen one with the editor's MCP
 * server handed over, and shows the conversation as it streams. Permission and question requests
 * open dialogs; stopping a turn withdraws them. All Swing state is touched on the event thread only.
 */
final class AcpChatWindow {
    /**
     * Applied after pack, so the window is at least this large but never larger than its screen.
     */
    private static final Dimension MINIMUM_SIZE = new Dimension(520, 480);
    /**
     * Tool titles longer than this are cut to 159 characters plus an ellipsis, 160 in all.
     */
    private static final int MAX_TOOL_TEXT = 160;

    private final PluginLocalization localization;
    private final Path workDirectory;
    private final Supplier<Path> sessionDirectory;
    private final Supplier<Optional<McpHttpConnection>> mcp;
    /**
     * A single daemon thread runs agent start, close, cancel, listing and configuration in
     * submission order. So a close queued by disconnect always runs before a start queued right
     * after it. As a daemon, the thread does not keep the process alive.
     */
    private final ExecutorService background = Executors.newSingleThreadExecutor(task -> {
        var thread = new Thread(task, "calnolix-acp-window");
        thread.setDaemon(true);
        return thread;
    });
    private final JFrame frame;
    private final JComboBox<AgentAvailability.Detection> agents = new JComboBox<>();
    /**
     * Every detection in the box has an entry here, because discover fills both from the same
     * results. The renderer and connectSelected look profiles up without a null check.
     */
    private final Map<AgentAvailability.Detection, AgentProfile> profiles = new HashMap<>();
    private final JButton connect = new JButton();
    private final JLabel status = new JLabel(" ");
    private final JLabel meterLabel = new JLabel(" ");
    /**
     * The transcript gets a fresh document on every clear, so code that holds its document must
     * read it again afterwards.
     */
    final JTextPane transcript = new JTextPane();
    private final JPanel planPanel = new JPanel();
    private final AcpComposerPanel composer;
    private final AcpPlanTracker plan = new AcpPlanTracker();
    private final AcpTurnMeter meter = new AcpTurnMeter();
    /**
     * While a turn runs, the meter label refreshes every 500 ms; send starts the timer and
     * finished and dispose stop it.
     */
    private final Timer meterTimer = new Timer(500, ignored -> showMeter());
    /**
     * Keyed by tool call id. The entries hold Positions into the current document, so
     * clearTranscript empties this map.
     */
    private final Map<String, ToolLine> tools = new HashMap<>();

    /**
     * Non-null only between connected and disconnect. Callbacks compare against this reference to
     * drop work from an older connection.
     */
    private AcpClient client;
    private AcpClient.Session session;
    /**
     * Set by dispose, so an agent that finishes starting afterwards is closed in connected instead
     * of being adopted.
     */
    private boolean disposed;
    /**
     * Replaced at each send, so stop and finished withdraw only the current turn's permission and
     * question dialogs.
     */
    private AcpPermissionCancellation turnRequests = new AcpPermissionCancellation();
    /**
     * Non-null while a prompt is outstanding. send refuses a second prompt, and finished ignores
     * any future other than this one.
     */
    private CompletableFuture<String> turn;
    /**
     * Set to null by every non-streamed insertion, so the next chunk starts a new block below it
     * rather than extending text above.
     */
    private Block block;
    /** The session being resumed, whose replayed history is shown before the agent answers. */
    private String resuming;

    AcpChatWindow(PluginLocalization localization, Path workDirectory, Supplier<Path> sessionDirectory,
                  Supplier<Optional<McpHttpConnection>> mcp) {
        this.localization = Objects.requireNonNull(localization, "localization");
        this.workDirectory = Objects.requireNonNull(workDirectory, "workDirectory");
        this.sessionDirectory = Objects.requireNonNull(sessionDirectory, "sessionDirectory");
        this.mcp = Objects.requireNonNull(mcp, "mcp");
        frame = CalnolixWindowFactory.frame(localization.text("window.title"));
        // Closing hides the frame; the window listener in build also disconnects. Only dispose
        // destroys the frame.
        frame.setDefaultCloseOperation(WindowConstants.HIDE_ON_CLOSE);
        // The composer's buttons forward to this window's private handlers. The composer must
        // exist before build, which places it in the layout.
        composer = new AcpComposerPanel(localization, new AcpComposerPanel.Actions() {
            @Override
            public void send(String text, List<AcpAttachment> attachments) {
                AcpChatWindow.this.send(text, attachments);
            }

            @Override
            public void stop() {
                AcpChatWindow.this.stop();
            }

            @Override
            public void attach() {
                AcpChatWindow.this.attach();
            }

            @Override
            public void configure(String configId, String value) {
                AcpChatWindow.this.configure(configId, value);
            }
        });
        build();
    }

    /**
     * Grows the window to at least the given size, within the screen it is on.
     */
    static void ensureMinimumSize(Window window, Dimension minimum) {
        // Example: a 400x700 window with a 520x480 minimum becomes 520x700. On a 1280x600 screen,
        // the height is capped to 600.
        var size = window.getSize();
        int width = Math.max(size.width, minimum.width);
        int height = Math.max(size.height, minimum.height);
        // Headless environments and windows without a graphics configuration get the minimum
        // without any screen cap.
        if (!GraphicsEnvironment.isHeadless() && window.getGraphicsConfiguration() != null) {
            var screen = window.getGraphicsConfiguration().getBounds();
            width = Math.min(width, screen.width);
            height = Math.min(height, screen.height);
        }
        if (width != size.width || height != size.height) {
            window.setSize(width, height);
        }
    }

    private void build() {
        var root = new JPanel(new BorderLayout(0, 6));
        root.setBorder(BorderFactory.createEmptyBorder(8, 8, 8, 8));
        root.setBackground(AcpChatTheme.background());

        var top = new JPanel(new FlowLayout(FlowLayout.LEFT, 6, 0));
        top.setOpaque(false);
        // Each detection shows its profile's name, followed by the version when there is one. An
        // empty box renders a null value, which shows the "no agent" text.
        agents.setRenderer(new DefaultListCellRenderer() {
            @Override
            public Component getListCellRendererComponent(JList<?> list, Object value, int index, boolean selected,
                                                          boolean focus) {
                super.getListCellRendererComponent(list, value, index, selected, focus);
                if (value instanceof AgentAvailability.Detection detection) {
                    var profile = profiles.get(detection);
                    setText(profile.name() + (detection.version().isEmpty() ? "" : " " + detection.version()));
                    setIcon(AcpAgentIcons.icon(profile.id()));
                } else {
                    setText(localization.text("agent.none"));
                }
                return this;
            }
        });
        AcpThemeControls.styleComboBox(agents);
        connect.setText(localization.text("agent.connect"));
        AcpThemeControls.styleButton(connect, AcpThemeControls.ButtonVariant.SECONDARY);
        connect.addActionListener(ignored -> chooseSession());
        // The button stays disabled until discovery finds at least one agent.
        connect.setEnabled(false);
        status.setForeground(AcpChatTheme.muted());
        meterLabel.setForeground(AcpChatTheme.muted());
        top.add(agents);
        top.add(connect);
        top.add(status);
        top.add(meterLabel);

        // Set before any document is used, because clearTranscript later creates each new document
        // from this kit.
        transcript.setEditorKit(new AcpTranscriptEditorKit());
        transcript.setEditable(false);
        transcript.setBackground(AcpChatTheme.surface());
        transcript.setForeground(AcpChatTheme.foreground());
        var scroll = new JScrollPane(transcript);
        AcpThemeControls.configureScrollPane(scroll, false);

        planPanel.setLayout(new BoxLayout(planPanel, BoxLayout.Y_AXIS));
        planPanel.setOpaque(false);
        planPanel.setVisible(false);
        var bottom = new JPanel(new BorderLayout(0, 4));
        bottom.setOpaque(false);
        bottom.add(planPanel, BorderLayout.NORTH);
        bottom.add(composer, BorderLayout.CENTER);

        root.add(top, BorderLayout.NORTH);
        root.add(scroll, BorderLayout.CENTER);
        root.add(bottom, BorderLayout.SOUTH);
        frame.setContentPane(root);
        // pack sizes the window to its content first, and ensureMinimumSize can then only grow
        // that size.
        frame.pack();
        ensureMinimumSize(frame, MINIMUM_SIZE);
        frame.addWindowListener(new java.awt.event.WindowAdapter() {
            @Override
            public void windowClosing(java.awt.event.WindowEvent event) {
                disconnect();
            }
        });
    }

    /** Shows the window and looks for agents. */
    void show() {
        // The window is centred only when it is not already showing, so a window the user moved
        // stays where it is.
        if (!frame.isVisible()) {
            frame.setLocationRelativeTo(null);
        }
        frame.setVisible(true);
        frame.toFront();
        // Discovery runs only without a connection, so reopening a connected window does not
        // rescan.
        if (client == null) {
            discover();
        }
    }

    /** Closes the connection and disposes the window. */
    void dispose() {
        // Set first, so a connected call already queued on the event thread closes its client
        // instead of keeping it.
        disposed = true;
        // disconnect runs before shutdown, so its close job is still accepted by the executor.
        disconnect();
        meterTimer.stop();
        // Queued work, such as closing the agent, still runs; nothing new is accepted.
        background.shutdown();
        frame.dispose();
    }

    private void discover() {
        setStatus(localization.text("agent.searching"));
        connect.setEnabled(false);
        // Detection runs off the event thread. Results are collected in local lists and swapped
        // into the fields only on the event thread.
        background.execute(() -> {
            var found = new ArrayList<AgentAvailability.Detection>();
            var byDetection = new HashMap<AgentAvailability.Detection, AgentProfile>();
            for (var profile : AgentCatalog.profiles()) {
                // Progress reported during detection is ignored.
                var detection = AgentAvailability.discover(profile, ignored -> { });
                if (detection.available()) {
                    found.add(detection);
                    byDetection.put(detection, profile);
                }
            }
            SwingUtilities.invokeLater(() -> {
                // Profiles are replaced before items are added, so the renderer finds a profile
                // for every item it draws.
                profiles.clear();
                profiles.putAll(byDetection);
                agents.removeAllItems();
                found.forEach(agents::addItem);
                connect.setEnabled(!found.isEmpty());
                setStatus(localization.text(found.isEmpty() ? "agent.not-found" : "agent.found"));
            });
        });
    }

    private void connectSelected() {
        // Does nothing when no agent is selected.
        if (!(agents.getSelectedItem() instanceof AgentAvailability.Detection detection)) {
            return;
        }
        var profile = profiles.get(detection);
        // The old connection is torn down first. Its close is queued on the background thread
        // before this start, so both never run at once.
        disconnect();
        clearTranscript();
        connect.setEnabled(false);
        setStatus(localization.format("agent.connecting", profile.name()));
        var protocol = AgentProtocol.forExecutable(profile, detection.executable());
        var command = new ArrayList<String>();
        command.add(detection.executable().toString());
        // Profile arguments are passed only for the ACP protocol; any other protocol runs the bare
        // executable.
        if (protocol == AgentProtocol.ACP) {
            command.addAll(profile.arguments());
        }
        var launch = new AgentLaunchSpec(command, workDirectory, Map.of(), protocol);
        // The session directory is read on the event thread, before the job moves to the
        // background thread.
        var cwd = sessionDirectory.get();
        background.execute(() -> {
            AcpClient started = null;
            // The listener learns its client once the agent starts. closed can then tell whether
            // the failed connection is still the window's own.
            var listener = new Listener();
            try {
                Files.createDirectories(workDirectory);
                started = AcpClient.start(launch, listener);
                listener.client = started;
                var opened = openSession(started, cwd);
                var connected = started;
                // connected runs on the event thread, and the window adopts the client there.
                SwingUtilities.invokeLater(() -> connected(connected, opened, profile));
            } catch (IOException | AcpException | RuntimeException failure) {
                // An agent that started but whose session failed to open is closed here, so no
                // started client is left running.
                if (started != null) {
                    started.close();
                }
                SwingUtilities.invokeLater(() -> {
                    connect.setEnabled(true);
                    setStatus(localization.text("agent.failed"));
                    notice(localization.format("agent.failed-details", AcpClient.failureDetails(failure)), true);
                });
            }
        });
    }

    /**
     * Opens a session with the editor's MCP server, if the agent takes HTTP servers. When the agent
     * asks for sign-in and offers a method it runs itself, that method is used once.
     */
    private AcpClient.Session openSession(AcpClient started, Path cwd) throws IOException, AcpException {
        // The server list is built once and reused for the retry after sign-in.
        var servers = mcpServers(started);
        try {
            return started.newSession(cwd, servers);
        } catch (AcpException refused) {
            // Refusals that are not sign-in requests go straight to the caller.
            if (!refused.authRequired()) {
                throw refused;
            }
            var method = started.authMethods().stream()
                    .filter(candidate -> candidate.kind() == AcpAuthMethod.Kind.AGENT).findFirst();
            if (method.isEmpty()) {
                // No method the agent runs itself: the failure lists the offered method names and
                // keeps the original error code.
                throw new AcpException(localization.format("agent.sign-in", started.authMethods().stream()
                        .map(AcpAuthMethod::displayName).toList()), refused.code());
            }
            // Authenticates with the first agent-run method, then retries once; a second refusal
            // propagates.
            started.authenticate(method.get().id());
            return started.newSession(cwd, servers);
        }
    }

    private List<Map<String, Object>> mcpServers(AcpClient started) {
        var servers = new ArrayList<Map<String, Object>>();
        var connection = mcp.get();
        // Empty when there is no MCP connection or the agent does not take HTTP servers. Otherwise
        // it holds one HTTP entry with the endpoint and a bearer Authorization header.
        if (connection.isPresent() && started.mcpHttp()) {
            servers.add(Map.of("type", "http", "name", "calnolix", "url", connection.get().endpoint().toString(),
                    "headers", List.of(Map.of("name", "Authorization",
                            "value", "Bearer " + connection.get().bearerToken()))));
        }
        return servers;
    }

    /**
     * Connected to an agent that lists and resumes its sessions, the button offers its past
     * sessions besides a new one; otherwise it starts a new session at once.
     */
    private void chooseSession() {
        var current = client;
        // Falls back to a fresh connection when not connected, the agent cannot resume, a turn is
        // running, or a resume is already under way.
        if (current == null || !current.resumesSessions() || turn != null || resuming != null) {
            connectSelected();
            return;
        }
        var cwd = sessionDirectory.get();
        background.execute(() -> {
            try {
                var sessions = current.listSessions(cwd);
                SwingUtilities.invokeLater(() -> showSessions(current, cwd, sessions));
            } catch (IOException | AcpException failure) {
                SwingUtilities.invokeLater(() -> {
                    // A listing failure shows an empty list, which starts a new session through
                    // connectSelected. The notice is added after that clears the transcript, so it
                    // stays visible.
                    showSessions(current, cwd, List.of());
                    notice(AcpClient.failureDetails(failure), true);
                });
            }
        });
    }

    private void showSessions(AcpClient current, Path cwd, List<AcpSessionSummary> sessions) {
        // The list is dropped if the connection changed while it was loading.
        if (current != client) {
            return;
        }
        if (sessions.isEmpty()) {
            connectSelected();
            return;
        }
        var menu = new AcpThemeControls.ThemedPopupMenu(localization.text("composer.filter"));
        for (var summary : sessions) {
            // Each entry shows the session's title, or its id when the title is blank, and the
            // session already open is marked as chosen.
            menu.addChoice(summary.title().isBlank() ? summary.sessionId() : summary.title(), summary.updatedAt(),
                    session != null && session.sessionId().equals(summary.sessionId()), null,
                    () -> resume(current, cwd, summary));
        }
        menu.addFooterAction("new-session", localization.text("agent.new-session"), this::connectSelected);
        AcpThemeControls.showPopup(connect, menu.finish());
    }

    /** Resumes a past session on the running agent; the transcript shows what the agent replays. */
    private void resume(AcpClient current, Path cwd, AcpSessionSummary summary) {
        // The guards are repeated because the menu choice may fire after a turn or another resume
        // began.
        if (current != client || turn != null || resuming != null) {
            return;
        }
        // Set before the clear, so the replayed updates for this id pass the listener's session
        // filter and fill the new transcript.
        resuming = summary.sessionId();
        clearTranscript();
        composer.setConnected(false);
        var servers = mcpServers(current);
        background.execute(() -> {
            try {
                var resumed = current.resumeSession(summary.sessionId(), cwd, servers);
                SwingUtilities.invokeLater(() -> {
                    // resuming is cleared in both outcomes. The resumed session is adopted only if
                    // the same client is still connected.
                    resuming = null;
                    if (current == client) {
                        session = resumed;
                        composer.setOptions(resumed.configOptions());
                        composer.setConnected(true);
                    }
                });
            } catch (IOException | AcpException failure) {
                SwingUtilities.invokeLater(() -> {
                    resuming = null;
                    // On failure, the composer is re-enabled only if the client is unchanged, and
                    // session keeps its previous value.
                    composer.setConnected(current == client);
                    notice(AcpClient.failureDetails(failure), true);
                });
            }
        });
    }

    private void clearTranscript() {
        // A fresh document: an emptied one keeps its first paragraph's card attributes.
        transcript.setDocument(transcript.getEditorKit().createDefaultDocument());
        // Tool lines and the streamed block point into the old document, so they are reset with
        // it.
        tools.clear();
        block = null;
        plan.clear();
        showPlan();
    }

    private void connected(AcpClient started, AcpClient.Session opened, AgentProfile profile) {
        // The agent finished starting after dispose; it is closed rather than adopted.
        if (disposed) {
            started.close();
            return;
        }
        client = started;
        session = opened;
        connect.setEnabled(true);
        // The button is relabelled, because from now on chooseSession offers saved sessions or a
        // new one.
        connect.setText(localization.text("agent.new-session"));
        var title = started.agentTitle().isBlank() ? profile.name() : started.agentTitle();
        setStatus(localization.format("agent.connected", title));
        composer.setOptions(opened.configOptions());
        composer.setConnected(true);
        composer.input().requestFocusInWindow();
    }

    private void disconnect() {
        // Open dialogs of the current turn are withdrawn first.
        turnRequests.cancel();
        var current = client;
        // The fields are cleared before the close, so any callback still comparing against client
        // finds it gone.
        client = null;
        session = null;
        turn = null;
        composer.setRunning(false);
        composer.setConnected(false);
        composer.setOptions(List.of());
        connect.setText(localization.text("agent.connect"));
        if (current != null) {
            // After shutdown the executor rejects new tasks, so the close runs on the calling
            // thread instead.
            if (background.isShutdown()) {
                current.close();
            } else {
                background.execute(current::close);
            }
        }
    }

    private void send(String text, List<AcpAttachment> attachments) {
        // Sending needs an open session and no turn in progress; otherwise the call is ignored.
        if (client == null || session == null || turn != null) {
            return;
        }
        var blocks = new ArrayList<Map<String, Object>>();
        // Empty text adds no text block, so a prompt may consist of attachments only.
        if (!text.isEmpty()) {
            blocks.add(Map.of("type", "text", "text", text));
        }
        try {
            for (var attachment : attachments) {
                // An attachment the agent cannot take aborts the whole send before anything
                // reaches the transcript.
                blocks.add(attachment.promptBlock(client.promptImages(), client.promptEmbeddedContext()));
            }
        } catch (IllegalArgumentException unsupported) {
            notice(unsupported.getMessage(), true);
            return;
        }
        userMessage(text, attachments);
        // A fresh cancellation per turn, so dialogs from an earlier turn cannot be tied to this
        // one.
        turnRequests = new AcpPermissionCancellation();
        meter.startTurn();
        meterTimer.start();
        composer.setRunning(true);
        var current = client.prompt(session.sessionId(), blocks);
        turn = current;
        // Completion is handed to the event thread with the future itself, so finished can ignore
        // a turn that was already replaced.
        current.whenComplete((reason, failure) -> SwingUtilities.invokeLater(() -> finished(current, reason, failure)));
    }

    private void finished(CompletableFuture<String> ended, String reason, Throwable failure) {
        // A stale completion, such as one from before a disconnect, changes nothing.
        if (turn != ended) {
            return;
        }
        turn = null;
        turnRequests.cancel();
        meter.finishTurn();
        meterTimer.stop();
        // The meter shows its final figures once the timer has stopped.
        showMeter();
        composer.setRunning(false);
        // The next turn's first chunk starts a new block.
        block = null;
        if (failure != null) {
            notice(localization.format("turn.failed", AcpClient.failureDetails(failure)), true);
        } else if (!"end_turn".equals(reason)) {
            notice(localization.format("turn.stopped", reason), false);
        }
    }

    private void stop() {
        var current = client;
        if (current == null || session == null || turn == null) {
            return;
        }
        // Dialogs close at once. The cancel request goes out on the background thread, and turn
        // stays set until the prompt's future completes and finished runs.
        turnRequests.cancel();
        var sessionId = session.sessionId();
        background.execute(() -> {
            try {
                current.cancel(sessionId);
            } catch (IOException failure) {
                SwingUtilities.invokeLater(() -> notice(AcpClient.failureDetails(failure), true));
            }
        });
    }

    private void attach() {
        var chooser = new JFileChooser();
        chooser.setMultiSelectionEnabled(true);
        if (chooser.showOpenDialog(frame) != JFileChooser.APPROVE_OPTION) {
            return;
        }
        // Files are added in order. The first refusal reports the attachment limit and skips the
        // remaining files, while an unreadable file is reported and skipped.
        for (var file : chooser.getSelectedFiles()) {
            try {
                if (!composer.addAttachment(AcpAttachment.fromPath(file.toPath()))) {
                    notice(localization.format("composer.too-many", AcpAttachment.MAX_COUNT), true);
                    return;
                }
            } catch (IOException unreadable) {
                notice(unreadable.getMessage(), true);
            }
        }
    }

    private void configure(String configId, String value) {
        var current = client;
        var open = session;
        if (current == null || open == null) {
            return;
        }
        // The agent answers with its full option list, which replaces the composer's options.
        background.execute(() -> {
            try {
                var options = current.setConfigOption(open.sessionId(), configId, value);
                SwingUtilities.invokeLater(() -> composer.setOptions(options));
            } catch (IOException | AcpException failure) {
                SwingUtilities.invokeLater(() -> notice(AcpClient.failureDetails(failure), true));
            }
        });
    }

    // ---- transcript ---------------------------------------------------------------------------

    void update(Map<String, Object> update) {
        // Dispatches on the update kind; unknown kinds are ignored.
        switch (NativeAgentTransport.text(update.get("sessionUpdate"))) {
            case "agent_message_chunk" -> chunk(Block.Kind.AGENT, NativeAgentTransport.object(update.get("content")));
            case "agent_thought_chunk" -> chunk(Block.Kind.THOUGHT, NativeAgentTransport.object(update.get("content")));
            case "user_message_chunk" -> chunk(Block.Kind.USER, NativeAgentTransport.object(update.get("content")));
            case "tool_call", "tool_call_update" -> tool(update);
            case "plan" -> {
                // The plan panel is rebuilt only when the tracker reports a change.
                if (plan.applyPlanEntries(AcpPlanTracker.parseRawEntries(update.get("entries")))) {
                    showPlan();
                }
            }
            case "usage_update" -> {
                // A non-numeric token count is ignored.
                if (update.get("outputTokens") instanceof Number tokens) {
                    meter.recordUsageOutputTokens(tokens.longValue());
                }
            }
            case "config_option_update" -> composer.setOptions(
                    NativeAgentTransport.list(update.get("configOptions")).stream()
                            .map(NativeAgentTransport::object).toList());
            default -> {
            }
        }
    }

    private void chunk(Block.Kind kind, Map<String, Object> content) {
        var type = NativeAgentTransport.text(content.get("type"));
        // An image from any kind of chunk is shown as an image named "image".
        if ("image".equals(type)) {
            image(content, "image");
            return;
        }
        var text = NativeAgentTransport.text(content.get("text"));
        // Chunks with no text are skipped and do not start a block.
        if (text.isEmpty()) {
            return;
        }
        if (kind == Block.Kind.AGENT) {
            // Only agent message text counts toward the meter; thoughts and user text do not.
            meter.recordOutputChars(text.length());
        }
        if (kind == Block.Kind.USER) {
            // User chunks, such as those replayed on resume, become their own user cards rather
            // than a streamed block.
            userMessage(text, List.of());
            return;
        }
        appendStreamed(kind, text);
    }

    private void appendStreamed(Block.Kind kind, String text) {
        var document = transcript.getStyledDocument();
        var base = new SimpleAttributeSet();
        StyleConstants.setForeground(base, kind == Block.Kind.THOUGHT ? AcpChatTheme.muted() : AcpChatTheme.foreground());
        StyleConstants.setItalic(base, kind == Block.Kind.THOUGHT);
        try {
            // A chunk of another kind ends the current block. For example, a thought followed by
            // an agent chunk gives two blocks, each starting on its own line.
            if (block == null || block.kind != kind) {
                separate(document);
                block = new Block(kind, document.getLength());
                block.source.append(text);
                // The whole source is rendered, so a later rerender from block.start reproduces
                // what was streamed so far.
                block.render = AcpMessageRenderer.insert(document, block.start, block.source.toString(), base, true);
            } else {
                block.source.append(text);
                if (!AcpMessageRenderer.append(document, block.render, block.source, base, true, Map.of())) {
                    // The stream could not be extended in place: render the whole block again.
                    document.remove(block.start, document.getLength() - block.start);
                    block.render = AcpMessageRenderer.insert(document, block.start, block.source.toString(), base, true);
                }
            }
        } catch (BadLocationException broken) {
            // After a document error, the block is dropped and the next chunk starts a new one.
            block = null;
        }
        scrollToEnd();
    }

    private void userMessage(String text, List<AcpAttachment> attachments) {
        block = null;
        var document = transcript.getStyledDocument();
        var lines = new StringBuilder(text);
        for (var attachment : attachments) {
            // Each attachment name goes on its own line, with no leading newline when the text is
            // empty.
            lines.append(lines.isEmpty() ? "" : "\n").append("📎 ").append(attachment.name());
        }
        try {
            separate(document);
            int start = document.getLength();
            var style = new SimpleAttributeSet();
            StyleConstants.setForeground(style, AcpChatTheme.foreground());
            // The trailing newline makes the message end its own paragraph, so the card attributes
            // stop there.
            document.insertString(start, lines + "\n", style);
            var card = new SimpleAttributeSet();
            card.addAttribute(AcpTranscriptEditorKit.USER_BACKGROUND, AcpChatTheme.selectionBackground());
            card.addAttribute(AcpTranscriptEditorKit.USER_ACCENT, AcpChatTheme.accent());
            // Background and accent go on every paragraph of the message; the first and last also
            // get markers and spacing.
            document.setParagraphAttributes(start, document.getLength() - start, card, false);
            var first = new SimpleAttributeSet();
            first.addAttribute(AcpTranscriptEditorKit.USER_CARD_FIRST, true);
            // Room for the card's margins, which the kit takes out of the paragraph's own height.
            StyleConstants.setSpaceAbove(first, 8);
            document.setParagraphAttributes(start, 1, first, false);
            var last = new SimpleAttributeSet();
            last.addAttribute(AcpTranscriptEditorKit.USER_CARD_LAST, true);
            StyleConstants.setSpaceBelow(last, 6);
            // length minus 2 is the last character before the trailing newline. With empty text
            // and no attachments, only the newline is inserted, so the max falls back to start.
            document.setParagraphAttributes(Math.max(start, document.getLength() - 2), 1, last, false);
        } catch (BadLocationException ignored) {
            // The document only grows at its end, so offsets stay valid.
        }
        scrollToEnd();
    }

    private void tool(Map<String, Object> update) {
        var id = NativeAgentTransport.text(update.get("toolCallId"));
        var line = tools.get(id);
        if (line == null) {
            // A call seen for the first time gets a line. A missing title becomes "Tool", and
            // ToolLine also replaces a blank one.
            line = new ToolLine(NativeAgentTransport.text(update.getOrDefault("title", "Tool")));
            tools.put(id, line);
            // The raw input feeds the plan tracker only on a call's first update.
            if (update.get("rawInput") != null && plan.observeToolInput(line.title,
                    NativeAgentTransport.jsonValue(update.get("rawInput")))) {
                showPlan();
            }
        } else if (update.get("title") instanceof String title && !title.isBlank()) {
            line.title = title;
        }
        // Without a status, the previous one is kept; a new line starts as pending.
        if (update.get("status") instanceof String state) {
            line.status = state;
        }
        var document = transcript.getStyledDocument();
        var text = "⚙ " + shorten(line.title) + " · " + line.status + "\n";
        var style = new SimpleAttributeSet();
        // Failed lines are red, completed ones green, and any other status is muted.
        StyleConstants.setForeground(style, "failed".equals(line.status) ? AcpChatTheme.error()
                : "completed".equals(line.status) ? AcpChatTheme.success() : AcpChatTheme.muted());
        try {
            int at;
            // A new line ends the streamed block and goes at the end. A known line is removed at
            // its tracked position and rewritten there.
            if (line.start == null) {
                block = null;
                separate(document);
                at = document.getLength();
            } else {
                at = line.start.getOffset();
                document.remove(at, line.length);
            }
            document.insertString(at, text, style);
            // Made at the insertion offset once the text is in: a position made before the
            // insertion would move past the line.
            line.start = document.createPosition(at);
            // Only a block that begins after this line moves. For example, a 20-character line
            // rewritten as 25 characters shifts the block's start and render by 5.
            if (block != null && block.start > at) {
                block.start += text.length() - line.length;
                block.render.shift(text.length() - line.length);
            }
            line.length = text.length();
        } catch (BadLocationException ignored) {
            // With the position lost, the next update for this call appends a new line at the end.
            line.start = null;
        }
        // The content an update carries replaces the call's content; images not shown yet follow
        // the transcript.
        var contents = NativeAgentTransport.list(update.get("content"));
        int images = 0;
        for (int index = 0; index < contents.size(); index++) {
            var content = NativeAgentTransport.object(NativeAgentTransport.object(contents.get(index)).get("content"));
            // Only images beyond those already shown are added. For example, an update with one
            // image shows it, and a later update with two shows only the second.
            if ("image".equals(content.get("type")) && ++images > line.images) {
                line.images = images;
                image(content, AcpToolImageLabel.label(line.title, contents, index));
            }
        }
        scrollToEnd();
    }

    /**
     * Shows a received image block; a tool image gets its label beneath. The image's context menu
     * copies it or saves it to a file.
     */
    private void image(Map<String, Object> content, String name) {
        try {
            var received = AcpAttachment.receivedImage(NativeAgentTransport.text(content.get("mimeType")),
                    NativeAgentTransport.text(content.get("data")));
            var image = new AcpAttachment(name, received.mimeType(), "", received.data(), received.byteSize());
            var preview = image.preview();
            // The image starts on its own line and ends the streamed block.
            block = null;
            var document = transcript.getStyledDocument();
            separate(document);
            var view = new JLabel(preview);
            view.setToolTipText(name);
            view.addMouseListener(new MouseAdapter() {
                @Override
                public void mousePressed(MouseEvent event) {
                    mouseReleased(event);
                }

                // The popup trigger comes on press or on release, depending on the platform.
                @Override
                public void mouseReleased(MouseEvent event) {
                    if (event.isPopupTrigger()) {
                        var menu = new AcpThemeControls.ThemedPopupMenu();
                        menu.addChoice(localization.text("image.copy"), false, null, () -> copy(image, preview));
                        menu.addChoice(localization.text("image.save"), false, null, () -> save(image, preview));
                        AcpThemeControls.showPopupAt(view, menu.finish(), event.getX(), event.getY());
                    }
                }
            });
            var style = new SimpleAttributeSet();
            StyleConstants.setComponent(style, view);
            // The single space carries the component attribute, so the label is drawn in its
            // place. The newline after it keeps following text off the image's line.
            document.insertString(document.getLength(), " ", style);
            document.insertString(document.getLength(), "\n", new SimpleAttributeSet());
            // Only tool images get their label as a notice; plain received images get none.
            if (AcpToolImageLabel.isToolImageLabel(name)) {
                notice(name, false);
            }
        } catch (IllegalArgumentException | IOException | BadLocationException unreadable) {
            // Undecodable image data, or data that cannot be previewed, shows a notice instead.
            notice(localization.text("transcript.image-unavailable"), true);
        }
    }

    private void copy(AcpAttachment image, Icon preview) {
        try {
            AcpTranscriptImages.copyToSystemClipboard(AcpTranscriptImages.toBufferedImage(image, preview));
        } catch (IOException | IllegalStateException unavailable) {
            notice(AcpClient.failureDetails(unavailable), true);
        }
    }

    private void save(AcpAttachment image, Icon preview) {
        var chooser = new JFileChooser();
        chooser.setSelectedFile(new File(AcpTranscriptImages.suggestedFileName(image)));
        if (chooser.showSaveDialog(frame) != JFileChooser.APPROVE_OPTION) {
            return;
        }
        try {
            // The chosen path gets an extension that matches the image's MIME type.
            AcpTranscriptImages.saveToFile(image, preview, AcpTranscriptImages.ensureExtension(
                    chooser.getSelectedFile().toPath(), AcpTranscriptImages.extensionForMime(image.mimeType())));
        } catch (IOException failure) {
            notice(AcpClient.failureDetails(failure), true);
        }
    }

    private static String shorten(String text) {
        var single = text.replace('\n', ' ');
        // Newlines become spaces, so a tool line always stays on one transcript line.
        return single.length() <= MAX_TOOL_TEXT ? single : single.substring(0, MAX_TOOL_TEXT - 1) + "…";
    }

    private void notice(String text, boolean error) {
        block = null;
        var document = transcript.getStyledDocument();
        var style = new SimpleAttributeSet();
        StyleConstants.setForeground(style, error ? AcpChatTheme.error() : AcpChatTheme.muted());
        try {
            separate(document);
            document.insertString(document.getLength(), text + "\n", style);
        } catch (BadLocationException ignored) {
            // Appending at the end cannot fail.
        }
        scrollToEnd();
    }

    /** Ends the previous block with a newline, so every block starts on its own line. */
    private static void separate(StyledDocument document) throws BadLocationException {
        int length = document.getLength();
        // Nothing is inserted into an empty document or after a text that already ends in a
        // newline.
        if (length > 0 && !"\n".equals(document.getText(length - 1, 1))) {
            document.insertString(length, "\n", new SimpleAttributeSet());
        }
    }

    private void scrollToEnd() {
        // Moving the caret to the end scrolls the transcript to the newest text.
        transcript.setCaretPosition(transcript.getDocument().getLength());
    }

    private void showPlan() {
        planPanel.removeAll();
        for (var item : plan.items()) {
            var mark = switch (item.status()) {
                case COMPLETED -> "✓ ";
                case IN_PROGRESS -> "▸ ";
                case PENDING -> "○ ";
            };
            var label = new JLabel(mark + item.displayText());
            label.setForeground(item.status() == AcpPlanTracker.Status.COMPLETED ? AcpChatTheme.muted()
                    : AcpChatTheme.foreground());
            planPanel.add(label);
        }
        // The panel is hidden when the plan has no items.
        planPanel.setVisible(!plan.items().isEmpty());
        planPanel.revalidate();
        planPanel.repaint();
    }

    private void showMeter() {
        meterLabel.setText(meter.snapshot().pillText());
    }

    private void setStatus(String text) {
        status.setText(text);
    }

    // ---- agent requests -----------------------------------------------------------------------

    private CompletableFuture<Map<String, Object>> permission(Map<String, Object> params) {
        // The answer is completed at most once. After a button has completed it, the cancelled
        // answer given in finally has no effect.
        var answer = new CompletableFuture<Map<String, Object>>();
        var cancelled = Map.<String, Object>of("outcome", Map.of("outcome", "cancelled"));
        SwingUtilities.invokeLater(() -> {
            // The current turn's cancellation is captured, so stop or finished for this turn
            // withdraws the dialog.
            var requests = turnRequests;
            var dialog = CalnolixWindowFactory.dialog(frame, localization.text("permission.title"), true);
            // Without a dialog, or after the turn was already cancelled, the agent is answered
            // cancelled at once.
            if (dialog == null || requests.isCancelled()) {
                answer.complete(cancelled);
                return;
            }
            var toolCall = NativeAgentTransport.object(params.get("toolCall"));
            var body = new JPanel(new BorderLayout(0, 8));
            body.setBorder(BorderFactory.createEmptyBorder(12, 14, 10, 14));
            body.add(new JLabel(NativeAgentTransport.text(toolCall.getOrDefault("title", ""))), BorderLayout.NORTH);
            if (toolCall.get("rawInput") != null) {
                // Raw input is shown as JSON, cut to 3999 characters plus an ellipsis when longer
                // than 4000.
                var details = new JTextArea(shortenDetails(Json.stringify(toolCall.get("rawInput"))), 6, 48);
                details.setEditable(false);
                details.setLineWrap(true);
                body.add(new JScrollPane(details), BorderLayout.CENTER);
            }
            var buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT, 6, 0));
            for (var raw : NativeAgentTransport.list(params.get("options"))) {
                var option = NativeAgentTransport.object(raw);
                var button = new JButton(NativeAgentTransport.text(option.get("name")));
                // Options whose kind starts with "allow" get the primary style; all others are
                // secondary.
                AcpThemeControls.styleButton(button, NativeAgentTransport.text(option.get("kind")).startsWith("allow")
                        ? AcpThemeControls.ButtonVariant.PRIMARY : AcpThemeControls.ButtonVariant.SECONDARY);
                button.addActionListener(ignored -> {
                    answer.complete(Map.of("outcome", Map.of("outcome", "selected",
                            "optionId", NativeAgentTransport.text(option.get("optionId")))));
                    dialog.dispose();
                });
                buttons.add(button);
            }
            body.add(buttons, BorderLayout.SOUTH);
            dialog.setContentPane(body);
            dialog.pack();
            dialog.setLocationRelativeTo(frame);
            // Cancelling the turn disposes the dialog on the event thread. Closing it without a
            // choice then falls through to the cancelled answer.
            try (var registration = requests.onCancel(() -> SwingUtilities.invokeLater(dialog::dispose))) {
                // Time waiting for the user is marked on the meter; finally ends it however the
                // dialog closes.
                meter.beginUserWait();
                dialog.setVisible(true);
            } finally {
                meter.endUserWait();
                answer.complete(cancelled);
                dialog.dispose();
            }
        });
        return answer;
    }

    private static String shortenDetails(String json) {
        return json.length() <= 4000 ? json : json.substring(0, 3999) + "…";
    }

    private CompletableFuture<AcpQuestion.Response> question(AcpQuestion.Request request) {
        var answer = new CompletableFuture<AcpQuestion.Response>();
        SwingUtilities.invokeLater(() -> {
            var requests = turnRequests;
            // Cancelling the turn cancels the request's own cancellation. A failure in the dialog
            // answers CANCELLED.
            try (var registration = requests.onCancel(request.cancellation()::cancel)) {
                meter.beginUserWait();
                answer.complete(AcpQuestionDialog.show(frame, localization, request));
            } catch (RuntimeException failure) {
                answer.complete(AcpQuestion.Response.CANCELLED);
            } finally {
                meter.endUserWait();
            }
        });
        return answer;
    }

    /** Receives the connection's callbacks and hands them to the event thread. */
    private final class Listener implements AcpListener {
        /** The connection this listener belongs to, once it has started. */
        volatile AcpClient client;

        @Override
        public void sessionUpdate(String sessionId, Map<String, Object> update) {
            SwingUtilities.invokeLater(() -> {
                // Updates pass only for the open session or the one being resumed; && binds
                // tighter than ||.
                if (session != null && session.sessionId().equals(sessionId) || sessionId.equals(resuming)) {
                    update(update);
                }
            });
        }

        @Override
        public CompletableFuture<Map<String, Object>> requestPermission(String sessionId, Map<String, Object> params) {
            // Permission requests are not filtered by session id; the dialog is tied to the
            // window's current turn.
            return permission(params);
        }

        @Override
        public CompletableFuture<AcpQuestion.Response> requestQuestion(String sessionId, AcpQuestion.Request request) {
            return question(request);
        }

        @Override
        public void closed(Throwable failure) {
            // A normal close, with no failure, changes nothing in the window.
            if (failure != null) {
                SwingUtilities.invokeLater(() -> {
                    // Reacts only when this listener's connection is still the window's current
                    // one, so a replaced agent cannot disconnect its successor.
                    if (client != null && client == AcpChatWindow.this.client) {
                        notice(localization.format("agent.disconnected", AcpClient.failureDetails(failure)), true);
                        disconnect();
                    }
                });
            }
        }
    }

    /** The streamed message the transcript is currently extending. */
    private static final class Block {
        enum Kind { USER, AGENT, THOUGHT }

        final Kind kind;
        /** Moved when a tool line before the block is rewritten. */
        int start;
        /**
         * The raw streamed text so far, rendered again in full when the render cannot be extended
         * in place.
         */
        final StringBuilder source = new StringBuilder();
        AcpMessageRenderer.StreamRender render;

        Block(Kind kind, int start) {
            this.kind = kind;
            this.start = start;
        }
    }

    /** A tool call's line, rewritten in place as its status changes. */
    private static final class ToolLine {
        String title;
        String status = "pending";
        /**
         * A document Position, so its offset follows edits made before the line; it is null until
         * the line is first written.
         */
        Position start;
        /**
         * The length of the line as last written, used to remove it before a rewrite and to shift
         * a later block.
         */
        int length;
        /** How many of the call's images the transcript shows. */
        int images;

        ToolLine(String title) {
            this.title = title.isBlank() ? "Tool" : title;
        }
    }
}
