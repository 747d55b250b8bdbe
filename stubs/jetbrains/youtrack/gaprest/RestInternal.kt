// Stand-in for the host's REST layer: marks a resource of the internal (not public) API; served like any other here.
package jetbrains.youtrack.gaprest

annotation class RestInternal
