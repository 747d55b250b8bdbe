// Stand-in for the host's entity model metadata: the entity type at the other end of an association, known from the
// custom field prototypes (an issue's bundle field leads to its element type) or else from the links in the store.
package jetbrains.exodus.query.metadata;

import jetbrains.charisma.customfields.CustomFieldType;
import jetbrains.charisma.customfields.complex.common.BundleCustomFieldType;
import jetbrains.charisma.persistence.customfields.AbstractCustomFieldPrototypeImpl;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

public class ModelMetaData {
  public EntityMetaData getEntityMetaData(String type) {
    return new EntityMetaData(type);
  }

  public static class EntityMetaData {
    private final String type;

    EntityMetaData(String type) {
      this.type = type;
    }

    public String getType() {
      return type;
    }

    /** Null when no association of that name is known. */
    public AssociationEndMetaData getAssociationEndMetaData(String name) {
      Entity prototype = "Issue".equals(type) ? AbstractCustomFieldPrototypeImpl.findById(name) : null;
      if (prototype != null && CustomFieldType.forName((String) prototype.getProperty("typeName")) instanceof BundleCustomFieldType bundle) {
        return new AssociationEndMetaData(new EntityMetaData(bundle.getElementType()));
      }
      for (Entity e : DnqUtils.getTransientStore().getAll(type)) {
        Entity target = e.getLink(name);
        if (target != null) {
          return new AssociationEndMetaData(new EntityMetaData(target.getType()));
        }
      }
      return null;
    }
  }

  public static class AssociationEndMetaData {
    private final EntityMetaData opposite;

    AssociationEndMetaData(EntityMetaData opposite) {
      this.opposite = opposite;
    }

    public EntityMetaData getOppositeEntityMetaData() {
      return opposite;
    }
  }
}
