package dev.calnolix.plugin.acp;

import dev.calnolix.sdk.json.Json;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;

final class AcpPlanTracker {

    /**
     * Caps both the visible items and the incremental task map.
     */
    static final int MAX_ITEMS = 64;
    private static final int MAX_TEXT_LENGTH = 512;
    private static final String ACTION_CREATE = "create";
    private static final String ACTION_UPDATE = "update";
    private static final String ACTION_DELETE = "delete";
    private static final String ACTION_CLEAR = "clear";
    private static final String STATUS_IN_PROGRESS = "in_progress";
    private static final String STATUS_COMPLETED = "completed";
    private static final String STATUS_DELETED = "deleted";

    /**
     * Insertion order is kept, so items follow creation order; an update that puts an existing id
     * back keeps its position.
     */
    private final Map<Integer, IndexedTask> incrementalTasks = new LinkedHashMap<>();
    /**
     * Ids start at 1 and are never reused after a delete; only clear resets the counter.
     */
    private int nextIncrementalId = 1;
    private List<Item> items = List.of();

    enum Status {
        PENDING,
        IN_PROGRESS,
        COMPLETED;

        /**
         * Trims and lowercases the input, so " Done " gives COMPLETED; null and unknown values
         * give PENDING.
         */
        static Status parse(String raw) {
            if (raw == null) {
                return PENDING;
            }
            String normalized = raw.strip().toLowerCase(Locale.ROOT);
            if ("completed".equals(normalized) || "done".equals(normalized)) {
                return COMPLETED;
            }
            if ("in_progress".equals(normalized) || "active".equals(normalized) || "running".equals(normalized)) {
                return IN_PROGRESS;
            }
            return PENDING;
        }
    }

    record Item(String content, String activeLabel, Status status) {
        /**
         * Nulls become empty text or PENDING, and both texts are stripped and then bounded to
         * MAX_TEXT_LENGTH.
         */
        Item {
            content = bound(Objects.requireNonNullElse(content, "").strip());
            activeLabel = bound(Objects.requireNonNullElse(activeLabel, "").strip());
            status = Objects.requireNonNullElse(status, Status.PENDING);
        }

        /**
         * An in-progress item shows its active label when it has one; otherwise it shows its
         * content.
         */
        String displayText() {
            return status == Status.IN_PROGRESS && !activeLabel.isEmpty() ? activeLabel : content;
        }
    }

    private record IndexedTask(int id, String subject, String activeForm, Status status) {}

    synchronized void clear() {
        incrementalTasks.clear();
        nextIncrementalId = 1;
        items = List.of();
    }

    synchronized List<Item> items() {
        return items;
    }

    /**
     * Drops entries whose content is empty and keeps at most MAX_ITEMS. A changed plan also
     * discards every incremental task, but it keeps the id counter.
     */
    synchronized boolean applyPlanEntries(List<Item> updated) {
        List<Item> cleaned = updated.stream()
                .filter(item -> !item.content().isEmpty())
                .limit(MAX_ITEMS)
                .toList();
        // Record equality compares every field, so an identical plan reports no change.
        if (cleaned.equals(items)) {
            return false;
        }
        incrementalTasks.clear();
        items = List.copyOf(cleaned);
        return true;
    }

    synchronized boolean observeToolInput(String toolTitle, String rawJsonInput) {
        if (rawJsonInput == null || rawJsonInput.isBlank()) {
            return false;
        }
        String normalizedTitle = Objects.requireNonNullElse(toolTitle, "").strip().toLowerCase(Locale.ROOT);
        if (!isTodoToolName(normalizedTitle)) {
            return false;
        }
        Map<String, Object> parsed;
        try {
            Object root = Json.parseObject(rawJsonInput.getBytes(StandardCharsets.UTF_8));
            parsed = asObject(root);
        } catch (RuntimeException invalid) {
            return false;
        }
        if (parsed.containsKey("todos") && parsed.get("todos") instanceof List<?> todos) {
            return applyClaudeTodos(todos);
        }
        if (parsed.containsKey("plan") && parsed.get("plan") instanceof List<?> steps) {
            return applyCodexPlan(steps);
        }
        if (parsed.containsKey("action")) {
            return applyPiTodoAction(parsed);
        }
        return false;
    }

    private static boolean isTodoToolName(String lowerTitle) {
        return lowerTitle.equals("todo")
                || lowerTitle.equals("todowrite")
                || lowerTitle.equals("todo_write")
                || lowerTitle.equals("update_plan")
                || lowerTitle.endsWith(": todo")
                || lowerTitle.endsWith(": todowrite")
                || lowerTitle.endsWith(": update_plan");
    }

    /**
     * Entries without non-blank content are skipped, and collection stops once MAX_ITEMS entries
     * are gathered.
     */
    private boolean applyClaudeTodos(List<?> rawTodos) {
        List<Item> next = new ArrayList<>();
        for (Object raw : rawTodos) {
            Map<String, Object> entry = asObject(raw);
            String content = text(entry.get("content"));
            if (content.isBlank()) {
                continue;
            }
            next.add(new Item(
                    content,
                    text(entry.get("activeForm")),
                    Status.parse(text(entry.get("status")))));
            if (next.size() >= MAX_ITEMS) {
                break;
            }
        }
        return applyPlanEntries(next);
    }

    private boolean applyCodexPlan(List<?> rawSteps) {
        List<Item> next = new ArrayList<>();
        for (Object raw : rawSteps) {
            Map<String, Object> entry = asObject(raw);
            // "step" wins over "content" here, and these steps carry no active label.
            String content = text(entry.containsKey("step") ? entry.get("step") : entry.get("content"));
            if (content.isBlank()) {
                continue;
            }
            next.add(new Item(content, "", Status.parse(text(entry.get("status")))));
            if (next.size() >= MAX_ITEMS) {
                break;
            }
        }
        return applyPlanEntries(next);
    }

    private boolean applyPiTodoAction(Map<String, Object> payload) {
        String action = text(payload.get("action")).toLowerCase(Locale.ROOT);
        switch (action) {
            case ACTION_CLEAR -> {
                // Clearing also resets the id counter; the result reports whether any items were
                // visible.
                boolean hadItems = !items.isEmpty();
                clear();
                return hadItems;
            }
            case ACTION_CREATE -> {
                // A "tasks" list creates each of its entries; otherwise the payload itself is the
                // single task.
                if (payload.get("tasks") instanceof List<?> batch) {
                    for (Object raw : batch) {
                        addIncrementalTask(asObject(raw));
                    }
                } else {
                    addIncrementalTask(payload);
                }
                return rebuildFromIncremental();
            }
            case ACTION_UPDATE -> {
                // A missing or unreadable id becomes -1, and ids start at 1, so such an update
                // finds nothing and returns false.
                int id = intValue(payload.get("id"));
                IndexedTask existing = incrementalTasks.get(id);
                if (existing == null) {
                    return false;
                }
                String rawStatus = text(payload.get("status"));
                // An update with status "deleted" in any letter case removes the task instead of
                // changing it.
                if (STATUS_DELETED.equalsIgnoreCase(rawStatus)) {
                    incrementalTasks.remove(id);
                } else {
                    String subject = text(payload.get("subject"));
                    String activeForm = text(payload.get("activeForm"));
                    // Empty fields keep the previous subject, active form or status, so partial
                    // updates work.
                    Status status = rawStatus.isEmpty() ? existing.status() : Status.parse(rawStatus);
                    incrementalTasks.put(id, new IndexedTask(
                            id,
                            subject.isEmpty() ? existing.subject() : subject,
                            activeForm.isEmpty() ? existing.activeForm() : activeForm,
                            status));
                }
                return rebuildFromIncremental();
            }
            case ACTION_DELETE -> {
                int id = intValue(payload.get("id"));
                if (incrementalTasks.remove(id) == null) {
                    return false;
                }
                return rebuildFromIncremental();
            }
            default -> {
                return false;
            }
        }
    }

    /**
     * Tasks are skipped silently when the map is full or the subject is blank; an id is consumed
     * only when a task is actually added.
     */
    private void addIncrementalTask(Map<String, Object> task) {
        if (incrementalTasks.size() >= MAX_ITEMS) {
            return;
        }
        String subject = text(task.get("subject"));
        if (subject.isBlank()) {
            return;
        }
        int id = nextIncrementalId++;
        incrementalTasks.put(id, new IndexedTask(
                id,
                subject,
                text(task.get("activeForm")),
                Status.parse(text(task.get("status")))));
    }

    /**
     * Rebuilds items from the map in its order and reports a change only when the result differs
     * from the current items.
     */
    private boolean rebuildFromIncremental() {
        List<Item> next = incrementalTasks.values().stream()
                .map(task -> new Item(task.subject(), task.activeForm(), task.status()))
                .limit(MAX_ITEMS)
                .toList();
        if (next.equals(items)) {
            return false;
        }
        items = List.copyOf(next);
        return true;
    }

    /**
     * Unlike applyCodexPlan, "content" wins over "step" here. Input that is not a list gives an
     * empty list, and the tracker's state is not touched.
     */
    static List<Item> parseRawEntries(Object rawEntries) {
        if (rawEntries instanceof List<?> list) {
            List<Item> parsed = new ArrayList<>();
            for (Object raw : list) {
                Map<String, Object> entry = asObject(raw);
                String content = text(entry.containsKey("content") ? entry.get("content") : entry.get("step"));
                if (content.isBlank()) {
                    continue;
                }
                parsed.add(new Item(content, text(entry.get("activeForm")), Status.parse(text(entry.get("status")))));
                if (parsed.size() >= MAX_ITEMS) {
                    break;
                }
            }
            return List.copyOf(parsed);
        }
        return List.of();
    }

    private static Map<String, Object> asObject(Object raw) {
        // Anything that is not a map becomes an empty map, so later lookups return null and read
        // as empty text.
        return raw instanceof Map<?, ?> map ? (Map<String, Object>) map : Map.of();
    }

    private static String text(Object value) {
        // Only strings count; numbers, booleans and null all become "".
        return value instanceof String s ? s.strip() : "";
    }

    /**
     * Numbers are truncated, so 3.7 gives 3; numeric strings are parsed; anything else gives -1.
     */
    private static int intValue(Object value) {
        if (value instanceof Number n) {
            return n.intValue();
        }
        if (value instanceof String s) {
            try {
                return Integer.parseInt(s.strip());
            } catch (NumberFormatException ignored) {
                return -1;
            }
        }
        return -1;
    }

    /**
     * Text longer than 512 characters keeps its first 512 plus an ellipsis, so 600 characters
     * become 513. When character 512 is a low surrogate, the cut moves back one so a surrogate
     * pair is not split.
     */
    private static String bound(String text) {
        if (text.length() <= MAX_TEXT_LENGTH) {
            return text;
        }
        int cut = Character.isLowSurrogate(text.charAt(MAX_TEXT_LENGTH))
                ? MAX_TEXT_LENGTH - 1
                : MAX_TEXT_LENGTH;
        return text.substring(0, cut) + "…";
    }
}
