/*
 * Writer that turns each chunk written to it from wiki markup into HTML through the markup render
 * service, then forwards the result to the wrapped writer. flush and close pass straight through.
 */
package jetbrains.youtrack.notifications.model;

import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;

import java.io.IOException;
import java.io.Writer;

import jetbrains.exodus.entitystore.Entity;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.youtrack.api.service.MarkupRenderFactory;

public class WikiWriterDecorator extends Writer{

  private Writer decoracted;
  private Entity contextIssue;
  private Boolean markdown;

  public WikiWriterDecorator(Writer decorated, Entity issue, Boolean markdown) {
    this.decoracted = decorated;
    this.contextIssue = issue;
    this.markdown = markdown;
  }

  public void setDecoratedWriter(Writer decorated) {
    this.decoracted = decorated;
  }

  @Override
  public void write(char[] buffer, int off, int len) throws IOException {
    String content = new String(buffer, off, len);

    // An explicit flag wins. A null flag reads the entity's usesMarkdown property on every write.
    boolean usesMarkdown = markdown != null ? markdown.booleanValue() : PrimitiveAssociationSemantics.get(this.contextIssue, "usesMarkdown", Boolean.class, null).booleanValue();
    String result = ((MarkupRenderFactory) ServiceLocator.getBean("markupRenderFactory")).createBuilder().
        absoluteLinks().
        noJs().
        markdown(usesMarkdown).
        contextIssue(this.contextIssue).
        render(content);

    char[] transformedBuffer = StringUtils.stripEnd(result, " \n\r\t").toCharArray();

    this.decoracted.write(transformedBuffer);
  }

  @Override
  public void flush() throws IOException {
    this.decoracted.flush();
  }

  @Override
  public void close() throws IOException {
    this.decoracted.close();
  }
}
