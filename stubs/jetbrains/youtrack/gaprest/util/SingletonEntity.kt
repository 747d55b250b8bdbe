// Stand-in for the host's REST layer: the base of an object that exists once (served by a root singleton resource).
package jetbrains.youtrack.gaprest.util

import jetbrains.gap.resource.Entity

open class SingletonEntity : Entity()
