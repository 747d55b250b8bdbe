// Stand-in for the host's legacy entity API: links set from one side.
package com.jetbrains.teamsys.dnq.association;

import jetbrains.exodus.entitystore.Entity;

public class DirectedAssociationSemantics {
  public static void setToOne(Entity e, String link, Entity target) {
    e.setLink(link, target);
  }
}
