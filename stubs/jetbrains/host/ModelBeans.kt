// Stand-in for the host's issue model beans: the current user, settings entities, predefined fields, model services
// and the legacy persistent classes of the issue model; registers the Xd types and subtype relations of the model.
package jetbrains.host

import jetbrains.charisma.customfields.persistence.XdCustomFieldPrototype
import jetbrains.charisma.customfields.persistence.XdProjectCustomField
import jetbrains.charisma.customfields.persistence.XdRemovedCustomFieldPrototype
import jetbrains.charisma.customfields.predefined.IssueStateSuppliedField
import jetbrains.charisma.persistence.customfields.AbstractCustomFieldPrototypeImpl
import jetbrains.charisma.persistence.customfields.CustomFieldPrototypeImpl
import jetbrains.charisma.persistence.customfields.ProjectCustomFieldImpl
import jetbrains.charisma.persistence.user.CurrentUserProvider
import jetbrains.charisma.persistence.user.DefaultAvatarUrlHolder
import jetbrains.charisma.persistence.user.UserImpl
import jetbrains.charisma.persistent.ApplicationMetaDataImpl
import jetbrains.charisma.persistent.IssueAttachmentImpl
import jetbrains.charisma.persistent.IssueCommentImpl
import jetbrains.charisma.persistent.IssueImpl
import jetbrains.charisma.plugins.SuppliedField
import jetbrains.charisma.service.UserProfileService
import jetbrains.charisma.smartui.persistent.IssueTagImpl
import jetbrains.charisma.smartui.watchFolder.SavedQueryImpl
import jetbrains.charisma.smartui.watchFolder.StarService
import jetbrains.charisma.smartui.watchFolder.WatchFolderImpl
import jetbrains.exodus.entitystore.Entity
import jetbrains.exodus.query.metadata.ModelMetaData
import jetbrains.teamsys.dnq.runtime.util.DnqUtils
import jetbrains.youtrack.core.persistent.ProjectImpl
import jetbrains.youtrack.core.persistent.XdNotificationsConfig
import jetbrains.youtrack.persistent.XdBaseIssueComment
import jetbrains.youtrack.persistent.XdIssue
import jetbrains.youtrack.persistent.XdIssueAttachment
import jetbrains.youtrack.persistent.XdIssueComment
import jetbrains.youtrack.persistent.XdIssueLinkPrototype
import jetbrains.youtrack.persistent.XdIssueTag
import jetbrains.youtrack.persistent.XdProject
import jetbrains.youtrack.persistent.XdSavedQuery
import jetbrains.youtrack.persistent.XdUser
import jetbrains.youtrack.persistent.XdUserGroup
import jetbrains.youtrack.persistent.XdWatchFolder
import jetbrains.youtrack.persistent.XdWatchRule
import org.springframework.context.annotation.Bean
import org.springframework.context.annotation.Configuration

@Configuration
open class ModelBeans {
    init {
        // touching the companions registers the Xd types by entity type
        listOf(XdUser, XdUserGroup, XdProject, XdIssue, XdBaseIssueComment, XdIssueComment, XdIssueAttachment, XdWatchFolder,
            XdIssueTag, XdSavedQuery, XdWatchRule, XdIssueLinkPrototype, XdNotificationsConfig, XdCustomFieldPrototype,
            XdRemovedCustomFieldPrototype, XdProjectCustomField)
        DnqUtils.SUPERTYPES["IssueTag"] = "WatchFolder"
        DnqUtils.SUPERTYPES["SavedQuery"] = "WatchFolder"
        DnqUtils.SUPERTYPES["IssueComment"] = "BaseIssueComment"
        DnqUtils.SUPERTYPES["CustomFieldPrototype"] = "AbstractCustomFieldPrototype"
        DnqUtils.SUPERTYPES["RemovedCustomFieldPrototype"] = "AbstractCustomFieldPrototype"
    }

    @Bean open fun currentUser() = CurrentUserProvider()

    @Bean open fun userProfileService() = UserProfileService()

    @Bean open fun starService() = StarService()

    @Bean open fun modelMetaData() = ModelMetaData()

    @Bean open fun applicationMetaData(): Entity = ApplicationMetaDataImpl.get()

    @Bean open fun notificationsConfig(): Entity = XdNotificationsConfig.get().entity

    /** From the setting host.defaultAvatarUrl, else the image under the base URL. */
    @Bean open fun defaultAvatarUrl() = DefaultAvatarUrlHolder(
        System.getProperty("host.defaultAvatarUrl") ?: (System.getProperty("host.baseUrl", "http://localhost:8080").trimEnd('/') + "/static/avatar.png"))

    @Bean open fun issueState(): SuppliedField = IssueStateSuppliedField()

    @Bean open fun issueType() = SuppliedField("Type", "enum[1]")

    @Bean(initMethod = "run") open fun userImpl() = UserImpl()

    @Bean(initMethod = "run") open fun issueImpl() = IssueImpl()

    @Bean(initMethod = "run") open fun issueCommentImpl() = IssueCommentImpl()

    @Bean(initMethod = "run") open fun issueAttachmentImpl() = IssueAttachmentImpl()

    @Bean(initMethod = "run") open fun applicationMetaDataImpl() = ApplicationMetaDataImpl()

    @Bean(initMethod = "run") open fun projectImpl() = ProjectImpl()

    @Bean(initMethod = "run") open fun abstractCustomFieldPrototypeImpl() = AbstractCustomFieldPrototypeImpl()

    @Bean(initMethod = "run") open fun customFieldPrototypeImpl() = CustomFieldPrototypeImpl()

    @Bean(initMethod = "run") open fun projectCustomFieldImpl() = ProjectCustomFieldImpl()

    @Bean(initMethod = "run") open fun watchFolderImpl() = WatchFolderImpl()

    @Bean(initMethod = "run") open fun savedQueryImpl() = SavedQueryImpl()

    @Bean(initMethod = "run") open fun issueTagImpl() = IssueTagImpl()
}
