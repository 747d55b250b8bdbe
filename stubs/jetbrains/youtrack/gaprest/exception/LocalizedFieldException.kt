// Stand-in for the host's REST layer: a field error whose message is the localized text of a message key.
package jetbrains.youtrack.gaprest.exception

import jetbrains.gap.resource.pojo.FieldException
import jetbrains.youtrack.api.l10n.localizer

class LocalizedFieldException(field: String, entityClass: Class<*>, code: String, key: String, vararg args: Any?) :
    FieldException(field, entityClass, code, localizer.localizedMsg(key, *args))
