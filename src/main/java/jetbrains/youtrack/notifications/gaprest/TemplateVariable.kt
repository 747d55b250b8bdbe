/*
 * Variable entity whose id is its name; `!!` throws when name is left null.
 */
package jetbrains.youtrack.notifications.gaprest

import com.fasterxml.jackson.annotation.JsonIgnore

import jetbrains.gap.resource.Entity

open class TemplateVariable(@JsonIgnore val name: String? = null, open val type: String? = null) : Entity() {
  override val id: String
    get() = name!!
}
