// Stand-in for the host's issue links: the two directions of a link type (outward: source to target).
package jetbrains.charisma.links.persistent;

public enum LinkDirection {
  OUTWARD,
  INWARD
}
