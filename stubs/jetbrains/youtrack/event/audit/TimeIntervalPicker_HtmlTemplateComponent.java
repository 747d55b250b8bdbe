// Stand-in for the host's audit pages' interval picker: two inputs, "from" and "till", in the format of the
// "formatter" parameter; it starts at the last day and takes the times the request posts.
package jetbrains.youtrack.event.audit;

import java.util.Map;
import javax.servlet.http.HttpServletRequest;
import jetbrains.mps.webr.runtime.templateComponent.TemplateActionController;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;
import org.joda.time.format.DateTimeFormatter;
import webr.framework.controller.BaseApplication;
import webr.framework.function.HtmlStringUtil;
import webr.framework.textBuilder.TBuilderContext;

public class TimeIntervalPicker_HtmlTemplateComponent extends TemplateComponent {
  private Long from;
  private Long till;

  public TimeIntervalPicker_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(null, parentTemplateComponent, templateName, templateParameters);
  }

  public TimeIntervalPicker_HtmlTemplateComponent(Map<String, Object> templateParameters) {
    super(null, null, "TimeIntervalPicker", templateParameters);
  }

  public TimeIntervalPicker_HtmlTemplateComponent(TemplateActionController templateActionController, TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, parentTemplateComponent, templateName, templateParameters);
  }

  @Override
  protected void initTemplateProperties() {
    till = System.currentTimeMillis();
    from = till - 24 * 60 * 60 * 1000L;
  }

  public static Long get$From(TimeIntervalPicker_HtmlTemplateComponent picker) {
    return picker.from = picker.posted("from", picker.from);
  }

  public static Long get$Till(TimeIntervalPicker_HtmlTemplateComponent picker) {
    return picker.till = picker.posted("till", picker.till);
  }

  private DateTimeFormatter formatter() {
    return (DateTimeFormatter) getTemplateParameters().get("formatter");
  }

  private Long posted(String input, Long value) {
    HttpServletRequest request = BaseApplication.getRequest();
    String text = request == null ? null : request.getParameter(getFullLabeledInputName(input));
    return text == null || text.isBlank() ? value : formatter().parseMillis(text.trim());
  }

  @Override
  protected void renderTemplate(Map<String, Object> rootMap, TBuilderContext builderContext) {
    builderContext.appendIndent();
    builderContext.append("<span class=\"time-interval\" id=\"" + HtmlStringUtil.html(getRefPath("interval")) + "\">");
    input(builderContext, "from", "From", get$From(this));
    input(builderContext, "till", "Till", get$Till(this));
    builderContext.append("</span>");
    builderContext.appendNewLine();
  }

  private void input(TBuilderContext builderContext, String name, String label, long time) {
    String id = HtmlStringUtil.html(getFullLabeledInputName(name));
    builderContext.append("<label for=\"" + id + "\">" + label + "</label> <input class=\"jt-input\" type=\"text\" id=\"" + id +
        "\" name=\"" + id + "\" value=\"" + HtmlStringUtil.html(formatter().print(time)) + "\"/> ");
  }
}
