// Stand-in for the host's legacy entity API: reading and writing links by name.
package com.jetbrains.teamsys.dnq.association;

import java.util.Collections;
import jetbrains.exodus.entitystore.Entity;

public class AssociationSemantics {
  public static Entity getToOne(Entity e, String link) {
    return e == null ? null : e.getLink(link);
  }

  public static Iterable<Entity> getToMany(Entity e, String link) {
    return e == null ? Collections.emptyList() : e.getLinks(link);
  }

  public static void setToOne(Entity e, String link, Entity target) {
    e.setLink(link, target);
  }
}
