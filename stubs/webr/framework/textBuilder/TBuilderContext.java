// Stand-in for the host web layer's page builder: HTML written into a buffer, with named content blocks that fill
// the placeholders of the same name when the page is put together, and the stack of components being built.
package webr.framework.textBuilder;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;
import jetbrains.mps.webr.runtime.util.ParameterUtil;

public class TBuilderContext {
  /** The page: text buffers and placeholder keys (as Placeholder), in order. */
  private final List<Object> parts = new ArrayList<>();
  private final Map<String, StringBuilder> blocks = new HashMap<>();
  private final Deque<StringBuilder> outerTargets = new ArrayDeque<>();
  private final Deque<TemplateComponent> components = new ArrayDeque<>();
  private StringBuilder target = new StringBuilder();
  private int indent;

  private record Placeholder(String key) {
  }

  public TBuilderContext() {
    parts.add(target);
  }

  public void append(String text) {
    target.append(text);
  }

  public void appendIndent() {
    target.append("  ".repeat(indent));
  }

  public void appendNewLine() {
    target.append('\n');
  }

  public void increaseIndent() {
    indent++;
  }

  public void decreaseIndent() {
    indent--;
  }

  /** The page is put together only at the end (placeholders may be filled later), so nothing goes out early. */
  public void flush() {
  }

  public String checkId(String name, Object... args) {
    return ParameterUtil.getParameterString(name, args);
  }

  public TemplateComponent getCurrentTemplateComponent() {
    return components.peek();
  }

  public void pushCurrentTemplateComponent(TemplateComponent component) {
    components.push(component);
  }

  public void popCurrentTemplateComponent() {
    components.pop();
  }

  /** The names label the page in the host's own logs, which the stand-in does not keep. */
  public void setCurrentTemplateName(String name) {
  }

  public void setCurrentLayoutName(String name) {
  }

  /** A child the current component had when it was built before, or null. */
  public TemplateComponent getOldChildTemplateComponent(String name) {
    TemplateComponent current = getCurrentTemplateComponent();
    return current == null ? null : current.getOldChildTemplateComponent(name);
  }

  /** Appends go to the block of this key (added to what it holds) until endContentBlock. */
  public void startContentBlock(String key) {
    outerTargets.push(target);
    target = blocks.computeIfAbsent(key, k -> new StringBuilder());
  }

  public void endContentBlock() {
    target = outerTargets.pop();
  }

  /** Where the block of this key goes, whether it is written before or after this point. */
  public void addContentPlaceholder(String key) {
    parts.add(new Placeholder(key));
    target = new StringBuilder();
    parts.add(target);
  }

  /** The page with every placeholder replaced by its block. */
  @Override
  public String toString() {
    StringBuilder page = new StringBuilder();
    for (Object part : parts) {
      page.append(part instanceof Placeholder p ? blocks.getOrDefault(p.key(), new StringBuilder()) : part);
    }
    return page.toString();
  }
}
