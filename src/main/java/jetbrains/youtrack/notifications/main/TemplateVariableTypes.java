/*
 * Maps template variable names to the type names shown for templates, and answers "Undefined" for
 * any unknown name. The table is filled once in a static initialiser and only read afterwards.
 */
package jetbrains.youtrack.notifications.main;

import java.util.HashMap;
import java.util.Map;

import jetbrains.mps.internal.collections.runtime.MapSequence;

import org.jetbrains.annotations.NotNull;

public class TemplateVariableTypes {

  /**
   * The keys mirror NotificationData's reference names, plus names such as newUser, password and
   * commandList that NotificationData does not declare. A variable with no entry here is reported
   * as Undefined.
   */
  private static final Map<String, String> VARIABLE_TYPES = MapSequence.fromMap(new HashMap<String, String>());
  private static final String UNDEFINED_TYPE = "Undefined";

  static {
    // "url" is listed as a top-level name here, although NotificationData stores it inside the
    // application map.
    MapSequence.fromMap(VARIABLE_TYPES).put("application", "ApplicationInfo");
    MapSequence.fromMap(VARIABLE_TYPES).put("url", "String");
    MapSequence.fromMap(VARIABLE_TYPES).put("issue", "Issue");
    MapSequence.fromMap(VARIABLE_TYPES).put("change", "IssueChange");
    MapSequence.fromMap(VARIABLE_TYPES).put("changes", "Collection<IssueChange>");
    MapSequence.fromMap(VARIABLE_TYPES).put("from", "User");
    MapSequence.fromMap(VARIABLE_TYPES).put("to", "User");
    MapSequence.fromMap(VARIABLE_TYPES).put("header", "Header");
    MapSequence.fromMap(VARIABLE_TYPES).put("reason", "Reason");
    MapSequence.fromMap(VARIABLE_TYPES).put("comment", "Comment");
    MapSequence.fromMap(VARIABLE_TYPES).put("comment_updated", "Boolean");
    MapSequence.fromMap(VARIABLE_TYPES).put("tag", "IssueTag");
    MapSequence.fromMap(VARIABLE_TYPES).put("untag", "Boolean");
    MapSequence.fromMap(VARIABLE_TYPES).put("unvote", "Boolean");
    MapSequence.fromMap(VARIABLE_TYPES).put("votes", "Integer");
    MapSequence.fromMap(VARIABLE_TYPES).put("exception", "Throwable");
    MapSequence.fromMap(VARIABLE_TYPES).put("message", "String");
    MapSequence.fromMap(VARIABLE_TYPES).put("project", "Project");
    MapSequence.fromMap(VARIABLE_TYPES).put("init_notification", "Boolean");
    MapSequence.fromMap(VARIABLE_TYPES).put("only_via_duplicate", "Boolean");
    MapSequence.fromMap(VARIABLE_TYPES).put("event", "Event");
    MapSequence.fromMap(VARIABLE_TYPES).put("newUser", "User");
    MapSequence.fromMap(VARIABLE_TYPES).put("password", "String");
    MapSequence.fromMap(VARIABLE_TYPES).put("inReplyToMessageText", "String");
    MapSequence.fromMap(VARIABLE_TYPES).put("fromEmail", "String");
    MapSequence.fromMap(VARIABLE_TYPES).put("ruleMaintainer", "User");
    MapSequence.fromMap(VARIABLE_TYPES).put("commandList", "CommandList");
    MapSequence.fromMap(VARIABLE_TYPES).put("minFetchingInterval", "Integer");
  }

  @NotNull
  public static String findTypeName(String variableName) {
    String type = MapSequence.fromMap(VARIABLE_TYPES).get(variableName);
    return ((type == null ? UNDEFINED_TYPE : type));
  }

}
