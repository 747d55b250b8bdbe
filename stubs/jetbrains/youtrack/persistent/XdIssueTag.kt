// Stand-in for the host's issue model: a tag (entity "IssueTag"), a watch folder; "color" holds the name of its palette colour.
package jetbrains.youtrack.persistent

import jetbrains.charisma.smartui.colorPicker.pallete.IndexedPallete
import jetbrains.exodus.entitystore.Entity
import jetbrains.youtrack.core.legacy.LegacyStoreContainer
import kotlinx.dnq.XdNaturalEntityType

class XdIssueTag(entity: Entity) : XdWatchFolder(entity) {
    companion object : XdNaturalEntityType<XdIssueTag>("IssueTag", LegacyStoreContainer)

    val color: IndexedPallete get() = (entity.getProperty("color") as String?)?.let { IndexedPallete.valueOf(it) } ?: IndexedPallete.C0

    val cssClass: String get() = color.name
}
