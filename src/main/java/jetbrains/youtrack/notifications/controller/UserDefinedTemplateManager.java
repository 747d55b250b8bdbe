/*
 * Reads, saves, deletes and bulk-resets user-edited notification templates, which are stored as
 * entities either globally (CustomNotificationTemplate) or per project
 * (ProjectNotificationTemplate) and keyed by their freemarkerId. Current text is read through the
 * Freemarker configuration that the notificationConfigurationProvider bean returns for a project,
 * using its cascading template loader. Saving compares against that text and only creates or
 * updates an entity when the text differs. Every entity lookup, write and delete runs inside a
 * _Txn block, and deletions go through findCustomNotificationTemplate, so removed entities are
 * ignored.
 */
package jetbrains.youtrack.notifications.controller;

import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.EntityOperations;

import freemarker.template.Configuration;

import java.io.IOException;
import java.util.List;
import java.util.Set;

import jetbrains.exodus.entitystore.Entity;
import jetbrains.exodus.query.And;
import jetbrains.exodus.query.LinkEqual;
import jetbrains.exodus.query.PropertyEqual;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.mps.internal.collections.runtime.ListSequence;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.mps.internal.collections.runtime.SetSequence;
import jetbrains.mps.internal.collections.runtime.backports.LinkedList;
import jetbrains.mps.internationalization.runtime.Localizer;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.txn._Txn;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;
import jetbrains.youtrack.notifications.persistence.CustomNotificationTemplateImpl;
import jetbrains.youtrack.notifications.persistence.NotificationTemplateImpl;
import jetbrains.youtrack.notifications.persistence.ProjectNotificationTemplateImpl;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class UserDefinedTemplateManager {
  /**
   * Separate "templates" log that receives the full text of every user-defined body that
   * resetAllTemplatesToDefault deletes.
   */
  public static final Log TEMPLATE_LOG = LogFactory.getLog("templates");

  private static final String DESCRIPTION_ATTRIBUTE_NAME = "description";
  private static final String EMPTY_STRING = "";

  protected static Log log = LogFactory.getLog(UserDefinedTemplateManager.class);

  public UserDefinedTemplateManager() {
  }

  /**
   * Deletes each live global custom template whose freemarkerId is not in locked and returns the
   * deleted names; an empty locked set resets all of them. Example: templates a and b with locked
   * {"a"} returns [b].
   */
  public Iterable<String> resetAllTemplatesToDefault(final Set<String> locked) {
    // Created outside the transaction block and filled inside it, then returned as the result.
    final List<String> reseted = ListSequence.fromList(new LinkedList<String>());
    return _Txn.eval(new _FunctionTypes._return_P0_E0<Iterable<String>>() {
      public Iterable<String> invoke() {
        // copied to a list first, since templates are deleted while iterating
        for (Entity template : Sequence.fromIterable(QueryOperations.queryGetAll("CustomNotificationTemplate")).toListSequence()) {
          // Skips entries of the snapshot that are null or already removed.
          if (!(EntityOperations.equals(template, null)) && !(EntityOperations.isRemoved(template))) {
            String name = PrimitiveAssociationSemantics.get(template, "freemarkerId", String.class, null);
            if (SetSequence.fromSet(locked).contains(name)) {
              continue;
            }
            log(name, PrimitiveAssociationSemantics.getBlobAsString(template, "content"));
            // A null project makes the lookup match the global template with this name.
            deleteCustomNotificationTemplate(name, null);
            ListSequence.fromList(reseted).addElement(name);
          }
        }
        return reseted;
      }
    });
  }

  private void log(String name, String content) {
    TEMPLATE_LOG.info("--------------------Reset to default-------------------------------");
    TEMPLATE_LOG.info("Notification template " + name + ", deleted user defined content:");
    TEMPLATE_LOG.info("-------------------------------------------------------------------");
    TEMPLATE_LOG.info(content);
  }

  /**
   * Returns false without writing when newContent equals the currently loaded text, and true after
   * creating or updating an entity. A null p means the global template. newContent must not be
   * null because equals is called on it.
   */
  public boolean saveTemplateContent(final Entity p, final String name, final String newContent) {
    return _Txn.eval(new _FunctionTypes._return_P0_E0<Boolean>() {
      public Boolean invoke() {
        String oldContent;
        try {
          oldContent = getTemplateContent(name, p);
        } catch (IOException ioe) {
          if (log.isErrorEnabled()) {
            log.error("Could not load " + name + " template content", ioe);
          }
          // With no old content the comparison below is false, so the save still goes ahead.
          oldContent = null;
        }
        if (newContent.equals(oldContent)) {
          return false;
        }
        _Txn.run(new _FunctionTypes._void_P0_E0() {
          public void invoke() {
            // An existing entity is updated in place; otherwise the global or project kind is
            // created, chosen by whether p is null.
            Entity custom = findCustomNotificationTemplate(name, p);
            if (EntityOperations.equals(custom, null)) {
              if (EntityOperations.equals(p, null)) {
                CustomNotificationTemplateImpl.constructor(name, newContent);
              } else {
                ProjectNotificationTemplateImpl.constructor(p, name, newContent);
              }
            } else {
              ((NotificationTemplateImpl) DnqUtils.getPersistentClassInstance(custom, "NotificationTemplate")).setContent(newContent, custom);
            }
          }
        });
        return true;
      }
    });
  }

  /**
   * Returns the first entity with this freemarkerId, from the project templates of p or from the
   * global ones when p is null.
   */
  @Nullable()
  public Entity findCustomNotificationTemplate(final String name, @Nullable() final Entity p) {
    return _Txn.eval(new _FunctionTypes._return_P0_E0<Entity>() {
      public Entity invoke() {
        Entity custom;
        if (EntityOperations.equals(p, null)) {
          custom = QueryOperations.getFirst(QueryOperations.query(null, "CustomNotificationTemplate", new PropertyEqual("freemarkerId", name)));
        } else {
          custom = QueryOperations.getFirst(QueryOperations.query(null, "ProjectNotificationTemplate", new And(new LinkEqual("project", p), new PropertyEqual("freemarkerId", name))));
        }
        // Yields null both when nothing matched and when the match is already removed.
        return ((EntityOperations.equals(custom, null) || !(EntityOperations.isRemoved(custom)) ? custom : null));
      }
    });
  }

  /**
   * Removes the matching entity if one exists and does nothing otherwise.
   */
  public void deleteCustomNotificationTemplate(final String name, @Nullable() final Entity p) {
    _Txn.run(new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        Entity custom = findCustomNotificationTemplate(name, p);
        if (!(EntityOperations.equals(custom, null))) {
          EntityOperations.remove(custom);
        }
      }
    });
  }

  /**
   * Load failures are not thrown: the text falls back to the stored entity content, or else to an
   * error stub.
   */
  @NotNull()
  public String getTemplateContentOtherwiseCreateStub(String name, @Nullable() Entity p) {
    try {
      return getTemplateContent(name, p);
    } catch (IOException ioe) {
      if ((log.isErrorEnabled())) {
        log.error("Create temporary notification template stub because of:", ioe);
      }
      Entity template = findCustomNotificationTemplate(name, p);
      if (!(EntityOperations.equals(template, null))) {
        return PrimitiveAssociationSemantics.getBlobAsString(template, "content");
      }
      // Only reached when no entity exists, so the caller gets readable text naming the template
      // and the IOException message.
      return getTemplateContentStub(ioe.getMessage(), name);
    }
  }

  /**
   * Reads the template's "description" custom attribute and returns an empty string when it is
   * absent or the template cannot be loaded.
   */
  @NotNull()
  public String getTemplateDescription(String name, @Nullable() Entity p) {
    try {
      Configuration cfg = ((NotificationFreemarkerConfigurationProvider) ServiceLocator.getBean("notificationConfigurationProvider")).getConfiguration(p);
      String description = ((String) cfg.getTemplate(name).getCustomAttribute(DESCRIPTION_ATTRIBUTE_NAME));
      return (description == null ? EMPTY_STRING : description);
    } catch (IOException ioe) {
      return EMPTY_STRING;
    }
  }

  private String getTemplateContent(String name, @Nullable() Entity p) throws IOException {
    Configuration cfg = ((NotificationFreemarkerConfigurationProvider) ServiceLocator.getBean("notificationConfigurationProvider")).getConfiguration(p);
    // The encoding comes from the parsed template, so the loader reads the raw source with the
    // same charset, returning template text, not rendered output.
    String encoding = cfg.getTemplate(name).getEncoding();
    return ((CascadeTemplateLoader) cfg.getTemplateLoader()).loadContent(name, encoding);
  }

  /**
   * Builds a localized message for the template name, then a newline, then the cause.
   */
  private String getTemplateContentStub(String cause, String name) {
    StringBuilder sb = new StringBuilder();
    sb.append(((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("DefaultNotificationTemplateLoader.Cannot_load_default_notification_template_{template_id}_due_to", name));
    sb.append("\n");
    sb.append(cause);
    return sb.toString();
  }
}
