/*
 * Serves stored custom templates to FreeMarker and to ContentLoader callers, reading entities
 * inside a transaction through _Txn.eval. findTemplateSource returns the live template entity or
 * null for not found. FreeMarker then passes that entity back into getLastModified and getReader.
 * Subclasses override only findCustomNotificationTemplate to narrow the search.
 */
package jetbrains.youtrack.notifications.controller;

import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.EntityOperations;

import freemarker.cache.TemplateLoader;

import java.io.IOException;
import java.io.Reader;
import java.io.StringReader;

import jetbrains.exodus.entitystore.Entity;
import jetbrains.exodus.query.PropertyEqual;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.txn._Txn;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

public class UserDefinedTemplateLoader implements TemplateLoader, ContentLoader {

  @Override
  public Object findTemplateSource(final String name) throws IOException {
    return _Txn.eval(new _FunctionTypes._return_P0_E0<Entity>() {
      public Entity invoke() {
        final Entity template = findCustomNotificationTemplate(name);
        // Removed entities count as missing, so a deleted template is not served even when the
        // query still returns it.
        return (!EntityOperations.equals(template, null) && !EntityOperations.isRemoved(template)) ?
          template
          :
          null;

      }
    });
  }

  public Entity findCustomNotificationTemplate(String templateId) {
    // Only the first match for the id is used.
    return QueryOperations.getFirst(QueryOperations.query(null, "CustomNotificationTemplate", new PropertyEqual("freemarkerId", templateId)));
  }

  @Override
  public long getLastModified(final Object templateSource) {
    // With the zero update delay set in this package's configurations, FreeMarker calls this on
    // each lookup to decide whether to read the content again.
    return _Txn.eval(new _FunctionTypes._return_P0_E0<Long>() {
      public Long invoke() {
        return PrimitiveAssociationSemantics.get(DnqUtils.<Entity>cast(templateSource, "NotificationTemplate"), "lastModified", Long.class, null);
      }
    });
  }

  @Override
  public Reader getReader(final Object templateSource, String encoding) throws IOException {
    return _Txn.eval(new _FunctionTypes._return_P0_E0<StringReader>() {
      public StringReader invoke() {
        // The whole content is read into a string up front, so the reader holds no open resource
        // and closeTemplateSource has nothing to release.
        return new StringReader(PrimitiveAssociationSemantics.getBlobAsString(DnqUtils.<Entity>cast(templateSource, "NotificationTemplate"), "content"));
      }
    });
  }

  @Override
  public void closeTemplateSource(Object templateSource) throws IOException {
    // we don't allocate expensive resources, so we do nothing
  }

  @Override
  public String loadContent(final String key, final String encoding) {
    return _Txn.eval(new _FunctionTypes._return_P0_E0<String>() {
      public String invoke() {
        Entity template = findCustomNotificationTemplate(key);
        return (!EntityOperations.equals(template, null) && !EntityOperations.isRemoved(template)) ?
          PrimitiveAssociationSemantics.getBlobAsString(template, "content")
          :
          null;
      }
    });
  }
}
