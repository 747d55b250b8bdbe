// Stand-in for the host's entity store: an entity with a type, an id, properties, string blobs and links.
package jetbrains.exodus.entitystore;

import java.util.List;

public interface Entity extends Comparable<Entity> {
  EntityId getId();

  String toIdString();

  String getType();

  Comparable getProperty(String name);

  void setProperty(String name, Comparable value);

  String getBlobString(String name);

  void setBlobString(String name, String value);

  Entity getLink(String name);

  void setLink(String name, Entity target);

  List<Entity> getLinks(String name);

  void addLink(String name, Entity target);

  void deleteLink(String name, Entity target);

  boolean isRemoved();

  boolean delete();
}
