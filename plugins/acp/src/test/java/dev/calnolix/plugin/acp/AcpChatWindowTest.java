/*
 * Builds an AcpChatWindow on the Swing thread, feeds it session update maps, and reads back the
 * transcript text. Messages come from the plugin's own descriptor, loaded for English. The tests
 * check that a tool call line is replaced by its final status while message chunks keep appending,
 * and that an image returned by a tool is listed with a label built from the JSON metadata beside
 * it. Without a display, each test is skipped.
 */
package dev.calnolix.plugin.acp;

import dev.calnolix.core.descriptor.PluginDescriptorParser;
import dev.calnolix.i18n.RuntimePluginLocalization;
import dev.calnolix.sdk.i18n.PluginLocalization;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import javax.imageio.ImageIO;
import javax.swing.SwingUtilities;
import java.awt.GraphicsEnvironment;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeFalse;

/** The transcript as the chat window writes it from the agent's session updates. */
class AcpChatWindowTest {
    @TempDir
    Path work;

    @Test
    void toolLineTurnsToItsFinalStateWhileTheAnswerStreamsOn() throws Exception {
        // Both tool updates share toolCallId t1, so only one line remains and it reads
        // "completed"; the two chunks join into "Rendering done" on the next line.
        var text = transcript(
                tool("tool_call", "t1", "in_progress", List.of()),
                Map.of("sessionUpdate", "agent_message_chunk", "content", Map.of("type", "text", "text", "Rendering")),
                tool("tool_call_update", "t1", "completed", List.of()),
                Map.of("sessionUpdate", "agent_message_chunk", "content", Map.of("type", "text", "text", " done")));
        assertEquals("⚙ calnolix.render.capture · completed\nRendering done", text.strip());
    }

    @Test
    void toolResultImageIsShownWithItsLabel() throws Exception {
        // The 2 by 1 image matches the width and height in the metadata, so the label's "2×1"
        // holds whichever source the window reads it from.
        var png = new ByteArrayOutputStream();
        ImageIO.write(new BufferedImage(2, 1, BufferedImage.TYPE_INT_ARGB), "png", png);
        var metadata = "{\"ok\":true,\"captureId\":\"c1\",\"width\":2,\"height\":1,"
                + "\"state\":{\"documentId\":\"d1\",\"modelId\":\"m1\",\"historyRevision\":3}}";
        var text = transcript(tool("tool_call", "t1", "completed", List.of(
                Map.of("type", "content", "content", Map.of("type", "text", "text", metadata)),
                Map.of("type", "content", "content", Map.of("type", "image", "mimeType", "image/png",
                        "data", Base64.getEncoder().encodeToString(png.toByteArray()))))));
        // The label takes capture from captureId, doc from state.documentId, model from
        // state.modelId and revision from state.historyRevision.
        assertTrue(text.contains("\n \nTool image · calnolix.render.capture · reported: capture=c1 · doc=d1 · model=m1"
                + " · revision=3 · 2×1\n"), text);
    }

    /**
     * tool builds one update with a fixed tool title; content holds the tool's result parts and is
     * empty for plain status changes.
     */
    private static Map<String, Object> tool(String kind, String id, String status, List<Object> content) {
        return Map.of("sessionUpdate", kind, "toolCallId", id, "title", "calnolix.render.capture", "status", status,
                "content", content);
    }

    @SafeVarargs
    private String transcript(Map<String, Object>... updates) throws Exception {
        // assumeFalse marks the test as skipped rather than failed on a headless machine.
        assumeFalse(GraphicsEnvironment.isHeadless(), "the chat window needs a display");
        PluginLocalization messages;
        try (var descriptor = getClass().getResourceAsStream("/META-INF/calnolix/plugin.json")) {
            messages = RuntimePluginLocalization.load(new PluginDescriptorParser().parse(descriptor),
                    getClass().getClassLoader(), Locale.ENGLISH, diagnostic -> { });
        }
        var text = new ArrayList<String>();
        // The window is built, fed, read and disposed on the EDT, and the text is passed out
        // through a list because the lambda cannot assign a local variable.
        SwingUtilities.invokeAndWait(() -> {
            var window = new AcpChatWindow(messages, work, () -> work, Optional::empty);
            for (var update : updates) {
                window.update(update);
            }
            text.add(window.transcript.getText());
            window.dispose();
        });
        return text.get(0);
    }
}
