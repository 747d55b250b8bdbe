// Stand-in for the host's legacy entity API: reading and writing links by name.
package com.jetbrains.teamsys.dnq.association;

import java.util.Collections;
import jetbrains.exodus.entitystore.Entity;

public class AssociationSemantics {
  public static Entity getToOne(Entity e, String link) {
    return e == null ? null : e.getLink(link);
  }

  public static <T extends Entity> Iterable<T> getToMany(Entity e, String link) {
    return e == null ? Collections.emptyList() : (Iterable<T>) e.getLinks(link);
  }

  public static void setToOne(Entity e, String link, Entity target) {
    e.setLink(link, target);
  }

  public static <T extends Entity> void createToMany(Entity e, String link, Entity target) {
    e.addLink(link, target);
  }

  public static <T extends Entity> void removeToMany(Entity e, String link, Entity target) {
    e.deleteLink(link, target);
  }

  public static <T extends Entity> void clearToMany(Entity e, String link) {
    for (Entity target : e.getLinks(link)) {
      e.deleteLink(link, target);
    }
  }
}
