/*
 * Converts agent-authored structured questions and the user's answers between loosely typed maps
 * and immutable records. parseRawQuestions and fromRequestParams turn raw question lists into Item
 * records. toRequestParams serializes items back into request maps, and toResponseResult and
 * fromResponseResult carry Response records each way. Every record constructor turns null fields
 * into empty values and caps strings with boundText. Malformed entries are skipped rather than
 * rejected, so parsing never throws on bad input shapes.
 */
package dev.calnolix.plugin.acp;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

/** Calnolix extension for agent-authored structured questions. */
final class AcpQuestion {

  static final String REQUEST_METHOD = "session/request_question";

  /**
   * Item and option caps are enforced only while parsing raw maps; records built directly and
   * toRequestParams do not check them.
   */
  private static final int MAX_ITEMS = 16;
  private static final int MAX_OPTIONS = 32;
  /**
   * Measured in UTF-16 chars, not code points, since boundText compares String.length().
   */
  private static final int MAX_TEXT_CHARS = 16_384;

  private static final String DEFAULT_ID_PREFIX = "q";

  private static final String KEY_SESSION_ID = "sessionId";
  private static final String KEY_TITLE = "title";
  private static final String KEY_QUESTIONS = "questions";
  private static final String KEY_ID = "id";
  private static final String KEY_HEADER = "header";
  private static final String KEY_QUESTION = "question";
  private static final String KEY_OPTIONS = "options";
  private static final String KEY_LABEL = "label";
  private static final String KEY_DESCRIPTION = "description";
  private static final String KEY_PREVIEW = "preview";
  private static final String KEY_MULTI_SELECT = "multiSelect";
  private static final String KEY_ALLOW_OTHER = "allowOther";
  private static final String KEY_IS_OTHER = "isOther";
  private static final String KEY_ALLOW_EMPTY = "allowEmpty";
  /**
   * Parsing accepts both "secret" and "isSecret", and likewise "allowOther" and "isOther", but
   * serialization writes only "secret" and "allowOther", so a round trip keeps the flag.
   */
  private static final String KEY_SECRET = "secret";
  private static final String KEY_IS_SECRET = "isSecret";
  private static final String KEY_PLACEHOLDER = "placeholder";
  private static final String KEY_CANCELLED = "cancelled";
  private static final String KEY_ANSWERS = "answers";
  private static final String KEY_SELECTED = "selected";
  private static final String KEY_CUSTOM_TEXT = "customText";

  private AcpQuestion() {}

  record Option(String label, String description, String preview) {
    Option {
      label = boundText(Objects.requireNonNullElse(label, "").strip());
      description = boundText(Objects.requireNonNullElse(description, "").strip());
      // Unlike label and description, preview is not stripped, so leading and trailing whitespace
      // survives.
      preview = boundText(Objects.requireNonNullElse(preview, ""));
    }
  }

  record Item(
      String id,
      String header,
      String question,
      List<Option> options,
      boolean multiSelect,
      boolean allowOther,
      boolean allowEmpty,
      boolean secret,
      String placeholder) {
    Item {
      id = boundText(Objects.requireNonNullElse(id, "").strip());
      header = boundText(Objects.requireNonNullElse(header, "").strip());
      question = boundText(Objects.requireNonNullElse(question, "").strip());
      // List.copyOf gives an immutable list and throws if any option element is null.
      options = List.copyOf(Objects.requireNonNullElse(options, List.<Option>of()));
      placeholder = boundText(Objects.requireNonNullElse(placeholder, "").strip());
    }
  }

  record Request(String title, List<Item> items, AcpPermissionCancellation cancellation) {
    Request {
      title = boundText(Objects.requireNonNullElse(title, "").strip());
      items = List.copyOf(Objects.requireNonNullElse(items, List.<Item>of()));
      // A null cancellation is replaced with a fresh instance, so the component is never null.
      cancellation = Objects.requireNonNullElseGet(cancellation, AcpPermissionCancellation::new);
    }

    Request(String title, List<Item> items) {
      this(title, items, new AcpPermissionCancellation());
    }
  }

  record Answer(
      String itemId, String header, String question, List<String> selectedOptions,
      String customText) {
    Answer {
      itemId = boundText(Objects.requireNonNullElse(itemId, "").strip());
      header = boundText(Objects.requireNonNullElse(header, "").strip());
      question = boundText(Objects.requireNonNullElse(question, "").strip());
      selectedOptions = List.copyOf(Objects.requireNonNullElse(selectedOptions, List.<String>of()));
      customText = boundText(Objects.requireNonNullElse(customText, "").strip());
    }

    boolean hasContent() {
      // Because customText is stripped in the constructor, whitespace-only input counts as no
      // content.
      return !selectedOptions.isEmpty() || !customText.isEmpty();
    }

    /**
     * Selected labels come first and custom text last; for selected ["A","B"] with customText "C"
     * the result is "A, B, C", and with no selections it is just "C" or "".
     */
    String formattedText() {
      if (selectedOptions.isEmpty()) {
        return customText;
      }
      var joined = String.join(", ", selectedOptions);
      return customText.isEmpty() ? joined : joined + ", " + customText;
    }

    /**
     * Same order as formattedText but as separate values, for example [A, B, C]; an empty custom
     * text adds nothing.
     */
    List<String> values() {
      var result = new ArrayList<String>(selectedOptions.size() + 1);
      result.addAll(selectedOptions);
      if (!customText.isEmpty()) {
        result.add(customText);
      }
      return List.copyOf(result);
    }
  }

  record Response(boolean cancelled, List<Answer> answers) {
    static final Response CANCELLED = new Response(true, List.of());

    Response {
      answers = List.copyOf(Objects.requireNonNullElse(answers, List.<Answer>of()));
    }

    /**
     * Matches by item id first, returning the first answer with that id, since ids are not checked
     * for uniqueness. It falls back to position only when no id matches or the item has no id. For
     * example, item "q2" with no matching answer at index 1 returns answers.get(1). It returns
     * null when neither applies.
     */
    Answer answerFor(Item item, int index) {
      if (item != null && !item.id().isEmpty()) {
        for (var answer : answers) {
          if (item.id().equals(answer.itemId())) {
            return answer;
          }
        }
      }
      return index >= 0 && index < answers.size() ? answers.get(index) : null;
    }
  }

  static List<Item> parseRawQuestions(Object rawQuestions, boolean defaultAllowOther) {
    // A non-list input, including null, yields an empty list rather than an error.
    if (!(rawQuestions instanceof List<?> list)) {
      return List.of();
    }
    var items = new ArrayList<Item>();
    var index = 0;
    for (var raw : list) {
      // Stops once 16 items are accepted; skipped entries do not count toward the cap.
      if (items.size() >= MAX_ITEMS) {
        break;
      }
      if (!(raw instanceof Map<?, ?> map)) {
        continue;
      }
      var questionText = text(map.get(KEY_QUESTION));
      // An entry without non-blank question text is dropped entirely.
      if (questionText.isBlank()) {
        continue;
      }
      var id = text(map.get(KEY_ID));
      var header = text(map.get(KEY_HEADER));
      var options = parseOptions(map.get(KEY_OPTIONS));
      var multiSelect = Boolean.TRUE.equals(map.get(KEY_MULTI_SELECT));
      var explicitOther =
          Boolean.TRUE.equals(map.get(KEY_IS_OTHER)) || Boolean.TRUE.equals(map.get(KEY_ALLOW_OTHER));
      // An item with no options always allows free text, otherwise it could not be answered at
      // all.
      var allowOther = explicitOther || defaultAllowOther || options.isEmpty();
      // allowEmpty 默认 false：跳过需要显式声明
      var allowEmpty = Boolean.TRUE.equals(map.get(KEY_ALLOW_EMPTY));
      // Either key enables the secret flag; only a Boolean TRUE counts, so the string "true" is
      // ignored.
      var secret = Boolean.TRUE.equals(map.get(KEY_IS_SECRET)) || Boolean.TRUE.equals(map.get(KEY_SECRET));
      var placeholder = text(map.get(KEY_PLACEHOLDER));
      // The generated id uses the count of accepted items, not the raw list position. For entries
      // [non-map, {question:"A"}, {id:"x", question:"B"}, {question:"C"}] the ids are q1, x, q3.
      items.add(
          new Item(
              id.isEmpty() ? DEFAULT_ID_PREFIX + (index + 1) : id,
              header,
              questionText,
              options,
              multiSelect,
              allowOther,
              allowEmpty,
              secret,
              placeholder));
      index++;
    }
    return List.copyOf(items);
  }

  private static List<Option> parseOptions(Object rawOptions) {
    if (!(rawOptions instanceof List<?> list)) {
      return List.of();
    }
    var options = new ArrayList<Option>();
    for (var raw : list) {
      if (options.size() >= MAX_OPTIONS) {
        break;
      }
      // Options may be bare strings (label only) or maps; other element types and blank labels are
      // silently skipped.
      if (raw instanceof String label) {
        if (!label.isBlank()) {
          options.add(new Option(label, "", ""));
        }
        continue;
      }
      if (raw instanceof Map<?, ?> map) {
        var label = text(map.get(KEY_LABEL));
        if (label.isBlank()) {
          continue;
        }
        options.add(new Option(label, text(map.get(KEY_DESCRIPTION)), text(map.get(KEY_PREVIEW))));
      }
    }
    return List.copyOf(options);
  }

  /**
   * Empty description, preview and placeholder are omitted, while the boolean flags are always
   * written. LinkedHashMap keeps the key order stable in the output.
   */
  static Map<String, Object> toRequestParams(
      String sessionId, String title, List<Item> items) {
    var serialized = new ArrayList<Map<String, Object>>(items.size());
    for (var item : items) {
      var opts = new ArrayList<Map<String, Object>>(item.options().size());
      for (var option : item.options()) {
        var entry = new LinkedHashMap<String, Object>();
        entry.put(KEY_LABEL, option.label());
        if (!option.description().isEmpty()) {
          entry.put(KEY_DESCRIPTION, option.description());
        }
        if (!option.preview().isEmpty()) {
          entry.put(KEY_PREVIEW, option.preview());
        }
        opts.add(entry);
      }
      var q = new LinkedHashMap<String, Object>();
      q.put(KEY_ID, item.id());
      q.put(KEY_HEADER, item.header());
      q.put(KEY_QUESTION, item.question());
      q.put(KEY_OPTIONS, opts);
      q.put(KEY_MULTI_SELECT, item.multiSelect());
      q.put(KEY_ALLOW_OTHER, item.allowOther());
      q.put(KEY_ALLOW_EMPTY, item.allowEmpty());
      q.put(KEY_SECRET, item.secret());
      if (!item.placeholder().isEmpty()) {
        q.put(KEY_PLACEHOLDER, item.placeholder());
      }
      serialized.add(q);
    }
    var params = new LinkedHashMap<String, Object>();
    // A null session id or title is written as an empty string, so the keys are always present.
    params.put(KEY_SESSION_ID, Objects.requireNonNullElse(sessionId, ""));
    params.put(KEY_TITLE, Objects.requireNonNullElse(title, ""));
    params.put(KEY_QUESTIONS, serialized);
    return params;
  }

  static Request fromRequestParams(Map<String, Object> params) {
    if (params == null) {
      return new Request("", List.of());
    }
    var title = text(params.get(KEY_TITLE));
    // defaultAllowOther is false here, so allowOther comes from the serialized flag, or is forced
    // true when an item has no options.
    var items = parseRawQuestions(params.get(KEY_QUESTIONS), false);
    return new Request(title, items);
  }

  static Map<String, Object> toResponseResult(Response response) {
    // A null response is reported as cancelled, so the result always has both keys.
    if (response == null || response.cancelled()) {
      return Map.of(KEY_CANCELLED, true, KEY_ANSWERS, List.of());
    }
    var serialized = new ArrayList<Map<String, Object>>(response.answers().size());
    for (var answer : response.answers()) {
      var entry = new LinkedHashMap<String, Object>();
      entry.put(KEY_ID, answer.itemId());
      entry.put(KEY_HEADER, answer.header());
      entry.put(KEY_QUESTION, answer.question());
      entry.put(KEY_SELECTED, answer.selectedOptions());
      entry.put(KEY_CUSTOM_TEXT, answer.customText());
      serialized.add(entry);
    }
    return Map.of(KEY_CANCELLED, false, KEY_ANSWERS, serialized);
  }

  static Response fromResponseResult(Map<String, Object> result) {
    // Cancellation wins even when answers are present.
    if (result == null || Boolean.TRUE.equals(result.get(KEY_CANCELLED))) {
      return Response.CANCELLED;
    }
    // A missing or non-list answers value is treated as a cancellation, not as an empty answer
    // set.
    if (!(result.get(KEY_ANSWERS) instanceof List<?> list)) {
      return Response.CANCELLED;
    }
    var answers = new ArrayList<Answer>();
    for (var raw : list) {
      // Skipping non-map entries shifts later answers down, which changes what answerFor's
      // positional fallback finds.
      if (!(raw instanceof Map<?, ?> map)) {
        continue;
      }
      var selected = new ArrayList<String>();
      if (map.get(KEY_SELECTED) instanceof List<?> rawSelected) {
        for (var item : rawSelected) {
          // Non-string and blank selections are dropped; surviving labels are kept unstripped.
          if (item instanceof String label && !label.isBlank()) {
            selected.add(label);
          }
        }
      }
      answers.add(
          new Answer(
              text(map.get(KEY_ID)),
              text(map.get(KEY_HEADER)),
              text(map.get(KEY_QUESTION)),
              selected,
              text(map.get(KEY_CUSTOM_TEXT))));
    }
    return new Response(false, answers);
  }

  private static String text(Object value) {
    // Any non-string value, including null or a number, becomes "", so callers never see null.
    return value instanceof String s ? s : "";
  }

  /**
   * For a 20000-char string the cut is normally at 16384, giving 16385 chars with the ellipsis. If
   * char 16384 is a low surrogate, the cut moves to 16383 so the pair's high half is not left
   * dangling.
   */
  private static String boundText(String value) {
    if (value.length() <= MAX_TEXT_CHARS) {
      return value;
    }
    // Avoid splitting a surrogate pair at the cut point.
    var cut =
        Character.isLowSurrogate(value.charAt(MAX_TEXT_CHARS)) ? MAX_TEXT_CHARS - 1 : MAX_TEXT_CHARS;
    return value.substring(0, cut) + "\u2026";
  }
}
