// Stand-in for the host's legacy entity API: links set from one side.
package com.jetbrains.teamsys.dnq.association;

import jetbrains.exodus.entitystore.Entity;

public class DirectedAssociationSemantics {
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
