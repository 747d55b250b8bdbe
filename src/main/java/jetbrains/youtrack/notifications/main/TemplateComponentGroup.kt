/*
 * Registers the components group under the root group with ordinal 1000, holding every injected
 * AuxiliaryTemplateDescriptor as its templates.
 */
package jetbrains.youtrack.notifications.main

import javax.annotation.PostConstruct

import org.springframework.beans.factory.annotation.Autowired
import org.springframework.beans.factory.annotation.Qualifier
import org.springframework.stereotype.Service

/**
 * Container for templates which could be included.
 */
@Service("templateComponentGroup")
class TemplateComponentGroup : NotificationGroup() {

    @Autowired
    @Qualifier("rootGroup")
    private lateinit var rootGroup: NotificationGroup

    /**
     * Injection is optional; with no descriptor beans the empty list stays and the group gets no
     * templates.
     */
    @Autowired(required = false)
    private var descriptors: List<AuxiliaryTemplateDescriptor> = emptyList()

    @PostConstruct
    fun setup() {
        setName("components")
        setL10n_title_id("NotificationGroup.Temp_comp_group_title")
        setOrdinal(1000)
        setParentGroup(rootGroup)
        setTemplates(descriptors)
    }
}
