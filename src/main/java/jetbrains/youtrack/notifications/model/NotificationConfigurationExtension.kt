/*
 * Provides static helpers that notification templates call to turn issues, comments, tags, users
 * and projects into URLs, display strings and inline styles. The Spring component sets its
 * inherited class and reference name when created. All helpers live in the companion object and
 * are exposed as JVM statics. The visibility checks share two private lookups that read permitted
 * groups and users, and these fall back to an empty query for entities without visibility
 * settings. Several helpers read the current user, configuration, locale or Ring data, so their
 * output depends on that shared state at call time.
 */
package jetbrains.youtrack.notifications.model

import com.jetbrains.teamsys.dnq.database.EntityOperations

import jetbrains.charisma.links.persistent.LinkDirection
import jetbrains.charisma.main.isNotEmpty
import jetbrains.charisma.persistence.security.VisibilityGroupsProvider
import jetbrains.charisma.persistence.user.DefaultAvatarUrlHolder
import jetbrains.charisma.persistent.IssueFolderUtil
import jetbrains.charisma.persistent.currentUser
import jetbrains.charisma.persistent.issueLinkTypeAux
import jetbrains.charisma.persistent.xdNotificationsConfig
import jetbrains.charisma.plugins.IIssueAdapter
import jetbrains.charisma.ring.ringDataStore
import jetbrains.charisma.service.locationService
import jetbrains.charisma.smartui.colorPicker.pallete.IndexedPallete
import jetbrains.exodus.entitystore.Entity
import jetbrains.exodus.util.StringInterner
import jetbrains.mps.baseLanguage.dates.runtime.DateTimeOperations
import jetbrains.mps.webr.runtime.converter.TypeConvertManager
import jetbrains.mps.webr.runtime.uri.QueryParameter
import jetbrains.springframework.configuration.runtime.ServiceLocator
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations
import jetbrains.youtrack.api.l10n.localizer
import jetbrains.youtrack.config.ringConfig
import jetbrains.youtrack.config.ringUrls
import jetbrains.youtrack.core.dates.DateFormats
import jetbrains.youtrack.core.security.Permission
import jetbrains.youtrack.notifications.accessData.IssueAdapter
import jetbrains.youtrack.notifications.controller.StaticNotificationConfigurationExtension
import jetbrains.youtrack.persistent.XdBaseIssueComment
import jetbrains.youtrack.persistent.XdIssue
import jetbrains.youtrack.persistent.XdIssueLinkPrototype
import jetbrains.youtrack.persistent.XdIssueTag
import jetbrains.youtrack.persistent.XdProject
import jetbrains.youtrack.persistent.XdUser
import jetbrains.youtrack.persistent.XdUserGroup
import jetbrains.youtrack.persistent.XdVisibilityEntity

import kotlin.jvm.JvmStatic

import kotlinx.dnq.XdEntity
import kotlinx.dnq.toXd
import kotlinx.dnq.query.asQuery
import kotlinx.dnq.query.emptyQuery
import kotlinx.dnq.query.firstOrNull

import org.springframework.stereotype.Component

import webr.framework.url.UrlUtil

@Component
class NotificationConfigurationExtension : StaticNotificationConfigurationExtension() {
  /**
   * Fills the fields inherited from StaticNotificationConfigurationExtension; "Utils" is the same
   * prefix used by the localized message key in getPossessiveName.
   */
  init {
    clazz = javaClass
    refName = "Utils"
  }

  companion object {

    /**
     * Fetched from the service locator on every access rather than cached, so each URL helper
     * looks the bean up again.
     */
    val typeConvertManager: TypeConvertManager
      get() = ServiceLocator.getBean("typeConvertManager") as TypeConvertManager

    /**
     * returns issue URL
     */
    @JvmStatic
    fun getUrl(issue: IssueAdapter): String {
      // Puts the issue id into the "issueId" query parameter of the "Issue" template URI, with the
      // value converted through typeConvertManager.
      return UrlUtil.getHtmlTemplateUri("Issue", "issueId", QueryParameter("issueId", issue.id, typeConvertManager))
    }

    @JvmStatic
    fun getStarSrc(issue: IssueAdapter): String {
      // Chooses between two bundled star images by the issue's starred state.
      return if (issue.isStarred) {
        UrlUtil.getClasspathResourceUri("smartui/img/default/nitifications/star.png", true)
      } else {
        UrlUtil.getClasspathResourceUri("smartui/img/default/nitifications/star2.png", true)
      }
    }

    /**
     * This and the following deprecated helpers forward directly to the IssueAdapter and add no
     * filtering of their own.
     */
    @JvmStatic
    @Deprecated("Granular notification scheme is deprecated")
    fun getVisibleAttachments(issue: IssueAdapter): Iterable<Entity> {
      return issue.attachments
    }

    @JvmStatic
    @Deprecated("Granular notification scheme is deprecated")
    fun getInvisibleAttachmentsCount(issue: IssueAdapter): Int {
      return issue.invisibleAttachmentCount
    }

    @JvmStatic
    @Deprecated("Granular notification scheme is deprecated")
    fun isFixed(issue: IssueAdapter): Boolean {
      return issue.isFixed
    }

    @JvmStatic
    @Deprecated("Granular notification scheme is deprecated")
    fun getLinkRoles(issue: IssueAdapter): Iterable<String> {
      return issue.linkRoles
    }

    @JvmStatic
    @Deprecated("Granular notification scheme is deprecated")
    fun hasLinks(issue: IssueAdapter): Boolean {
      // True when the issue has at least one link role.
      return issue.linkRoles.isNotEmpty()
    }

    @JvmStatic
    @Deprecated("Granular notification scheme is deprecated")
    fun getLinkedIssues(issue: IssueAdapter, role: String): Iterable<Entity> {
      return issue.getLinkedIssues(role)
    }

    @JvmStatic
    @Deprecated("Granular notification scheme is deprecated")
    fun getDuplicate(issue: IssueAdapter): Entity? {
      // Takes the role name of the inward direction of the duplicate link type, then returns the
      // first issue linked under that role, or null when there is none.
      val duplicateRole = (issueLinkTypeAux.duplicate.toXd() as XdIssueLinkPrototype).getDirectedLink(LinkDirection.INWARD).capitalizedRole
      val duplicate = issue.getLinkedIssues(duplicateRole).asQuery(XdIssue).firstOrNull()
      return duplicate?.entity
    }

    @JvmStatic
    @Deprecated("Granular notification scheme is deprecated")
    fun getExplicitTags(issue: IssueAdapter): Iterable<Entity> {
      return issue.tags
    }

    @JvmStatic
    fun hasVisibilityRestrictions(entity: Entity): Boolean {
      // Restricted when either the permitted-group list or the permitted-user list has a first
      // element. Entities that are not visibility entities get empty lists, so the result is
      // false.
      return !EntityOperations.equals(QueryOperations.getFirst(getPermittedGroups(entity)), null) ||
             !EntityOperations.equals(QueryOperations.getFirst(getPermittedUsers(entity)), null)
    }

    /**
     * Adapter overloads unwrap adaptedIssue and delegate to the Entity versions.
     */
    @JvmStatic
    fun hasVisibilityRestrictions(issue: IIssueAdapter): Boolean = hasVisibilityRestrictions(issue.adaptedIssue)

    @JvmStatic
    fun getVisibilityPresentation(entity: Entity): String {
      return VisibilityGroupsProvider.getVisibilityPresentation(getPermittedGroups(entity), getPermittedUsers(entity))
    }

    @JvmStatic
    fun getVisibilityPresentation(issue: IIssueAdapter): String = getVisibilityPresentation(issue.adaptedIssue)

    @JvmStatic
    fun hasSameVisibility(first: Entity, second: Entity): Boolean {
      // Compares sets, so order and repeats are ignored. For example, groups [A, B] and [B, A]
      // with equal user sets count as the same visibility.
      return getPermittedGroups(first).toSet() == getPermittedGroups(second).toSet() &&
             getPermittedUsers(first).toSet() == getPermittedUsers(second).toSet()
    }

    @JvmStatic
    fun hasSameVisibility(first: IIssueAdapter, second: IIssueAdapter): Boolean = hasSameVisibility(first.adaptedIssue, second.adaptedIssue)

    /**
     * Non-visibility entities map to an empty group query, so callers see no restriction instead
     * of a cast failure.
     */
    private fun getPermittedGroups(entity: Entity): Iterable<Entity> {
      val xdEntity = entity.toXd<XdEntity>()
      return if (xdEntity is XdVisibilityEntity) xdEntity.permittedGroup.entityIterable else emptyQuery(XdUserGroup).entityIterable
    }

    private fun getPermittedUsers(entity: Entity): Iterable<Entity> {
      val xdEntity = entity.toXd<XdEntity>()
      return if (xdEntity is XdVisibilityEntity) xdEntity.permittedUser.entityIterable else emptyQuery(XdUser).entityIterable
    }

    @JvmStatic
    fun getAvatarUrl(user: Entity): String {
      // With Ring enabled, each user gets their hub avatar URL; otherwise every user gets the one
      // shared default avatar URL.
      return if (ringConfig.isEnabled) {
        ringUrls.getAbsoluteHubUserAvatarUrl(user)
      } else (ServiceLocator.getBean("defaultAvatarUrl") as DefaultAvatarUrlHolder).url
    }

    @JvmStatic
    fun getSettingUrl(to: Entity): String {
      return locationService.getAbsoluteUrlWithAuth(notificationsProfileUrl(to))
    }

    @JvmStatic
    fun getSettingUrlWithMute(to: Entity, issue: IssueAdapter): String {
      // The mute value is the issue's persistent entity id, not its readable id. It is appended
      // with "&" because the profile URL already carries "?tab=notifications".
      val persistentId = issue.adaptedIssue.id.toString()
      return locationService.getAbsoluteUrlWithAuth("${notificationsProfileUrl(to)}&mute=${persistentId}")
    }

    private fun notificationsProfileUrl(user: Entity): String {
      // Builds a context-relative path keyed by the user's Ring id; the callers make it absolute
      // with auth.
      return "${locationService.contextPath}/users/${ringDataStore.getUserRingId(user)}?tab=notifications"
    }

    @JvmStatic
    fun getTaggedIssuesUrl(tag: Entity): String {
      val orderedIssuesProvider = IssueFolderUtil.getOrderedIssuesProvider(tag)
      // The tag must have an ordered issues provider; a null provider throws here.
      return UrlUtil.getHtmlTemplateUri("Issues", "folderId", QueryParameter("q", orderedIssuesProvider!!.query, typeConvertManager))
    }

    @JvmStatic
    fun getCommentUrl(comment: Entity): String {
      // Appends a fragment naming the comment's entity id to the issue URL, which is keyed by the
      // issue's readable id, giving a link of the form issue URL + "#comment=" + id.
      return UrlUtil.getHtmlTemplateUri("Issue", "issueId",
          QueryParameter("issueId", (comment.toXd() as XdBaseIssueComment).issue.idReadable, typeConvertManager)) +
          "#comment=" + comment.id
    }

    @JvmStatic
    fun getCommentReplyUrl(comment: Entity): String? {
      // Checks CREATE_COMMENT for the current user, not the recipient, in the project of the
      // comment's issue, and returns null when that permission is missing.
      val user = currentUser.get().toXd<XdUser>()
      val xdComment = comment.toXd<XdBaseIssueComment>()
      val canReply = user.hasPermissionInProject(Permission.CREATE_COMMENT, arrayOf(xdComment.issue.project))
      return if (canReply)
        UrlUtil.getHtmlTemplateUri("Issue", "issueId", QueryParameter("issueId", xdComment.issue.idReadable, typeConvertManager),
            QueryParameter("replyTo", comment, typeConvertManager))
      else
        null
    }

    @JvmStatic
    fun getIssuesUrl(project: Entity): String? {
      // A null project gives null instead of a URL.
      return if (EntityOperations.equals(project, null)) null else UrlUtil.getHtmlTemplateUri("Issues", "folderId", QueryParameter("folderId", (project.toXd() as XdProject).shortName, typeConvertManager))
    }

    @JvmStatic
    fun getJiraIntegrationUrl(): String {
      // Built from the configured notifications base URL rather than from locationService.
      return xdNotificationsConfig.baseUrl + "/admin/jiraIntegration"
    }

    @JvmStatic
    fun getEditProjectUrl(project: Entity): String? {
      if (!EntityOperations.equals(project, null)) {
        val resourceId = ringDataStore.getProjectResourceId(project)
        // A link is returned only when the project is non-null and Ring knows its resource id; in
        // every other case the result is null.
        if (resourceId != null) {
          return xdNotificationsConfig.baseUrl + "/admin/editProject/" + resourceId
        }
      }
      return null
    }

    @JvmStatic
    fun getAttachmentUrl(attachment: Entity): String {
      return UrlUtil.getPersistentFileUrl(attachment, null, null, true)
    }

    @JvmStatic
    fun getPossessiveName(from: Entity, to: Entity): String {
      // When the actor and the recipient are the same entity, the localized "you" text replaces
      // the user's visible name.
      return if (EntityOperations.equals(from, to)) "${localizer.localizedMsg("Utils.you")}" else (from.toXd() as XdUser).visibleName
    }

    @JvmStatic
    fun getTrimmedTagName(tag: Entity): String {
      // Names longer than 25 characters are cut. A 30-character name becomes its first 25
      // characters plus "...", 28 in all, and a name of exactly 25 characters is kept whole.
      val maxLenght = 25
      val name = (tag.toXd() as XdIssueTag).name
      return if (name.length > maxLenght) {
        "${name.substring(0, maxLenght)}..."
      } else name
    }

    @JvmStatic
    fun inUserTimeZone(date: Long?): String {
      // Converts the timestamp to the current user's time zone and prints it with the
      // "humanDateTime" formatter in the localizer's locale.
      val generalProfile = currentUser.generalProfile
      return DateTimeOperations.print(DateTimeOperations.convert(date, generalProfile.timeZone),
          DateFormats.getFormatter("humanDateTime"), localizer.locale)
    }

    @JvmStatic
    fun getGroupVisibleName(group: Entity): String? {
      return (group.toXd() as XdUserGroup).name
    }

    @JvmStatic
    fun getCssClass(tag: Entity): String? {
      // Prefixes the tag's css class with "tag" and interns the result, so repeated values share
      // one string instance.
      return StringInterner.intern("tag" + (tag.toXd() as XdIssueTag).cssClass)
    }

    @JvmStatic
    fun getTagStyle(tag: Entity): String {
      val color = (tag.toXd() as XdIssueTag).color
      var res = StringBuilder().append("color: ")
          .append(color.fg)
          .append("; background: ")
          .append(color.bg)
          .append(";")
      // Every palette color except C10 also gets a border in the background color, giving "color:
      // F; background: B; border-color: B;".
      if (color != IndexedPallete.C10) {
        res = res.append(" border-color: ")
            .append(color.bg)
            .append(";")
      }
      return res.toString()
    }
  }
}
