// Stand-in for the host's REST layer (gap): a submitted field the request cannot take; answered with 400.
package jetbrains.gap.resource.pojo

open class FieldException(val field: String, val entityClass: Class<*>, val code: String, message: String) : RuntimeException(message)
