/*
 * Works out which users should be told about a change to an issue, and why, and records each
 * reason in a NotificationTasks keyed by user. A change's cumulativeMask is tested against each
 * watch rule's mask. Rules are reached in two ways: through the tags on the issue, or through
 * saved queries that have watch rules, whose query text is parsed and matched against the issue.
 * Parsing runs under the query owner's temporary principal and matching under the rule owner's.
 * The predefined saved queries are collected once in the constructor, and this decides whether the
 * mask test runs before or after the query is parsed. The cluster variants run the same analysis
 * for a duplicate cluster and also require the owner's duplicate-cluster notification setting.
 */
package jetbrains.youtrack.notifications.analyzer;

import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.EntityOperations;

import java.util.List;
import java.util.Set;

import jetbrains.charisma.persistence.user.UserImpl;
import jetbrains.charisma.persistent.IssueImpl;
import jetbrains.charisma.service.UserProfileService;
import jetbrains.charisma.smartui.parser.search.IParseResult;
import jetbrains.charisma.smartui.parser.search.MeUserAnalyzer;
import jetbrains.charisma.smartui.parser.search.MeUserData;
import jetbrains.charisma.smartui.parser.search.Parser;
import jetbrains.charisma.smartui.parser.searchRequest.ParseError;
import jetbrains.charisma.smartui.persistent.Context;
import jetbrains.charisma.smartui.watchFolder.SavedQueryImpl;
import jetbrains.charisma.smartui.watchFolder.StarService;
import jetbrains.charisma.smartui.watchFolder.WatchFolderImpl;
import jetbrains.exodus.core.dataStructures.hash.HashSet;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.exodus.query.LinkEqual;
import jetbrains.exodus.query.LinkNotNull;
import jetbrains.exodus.query.LinksEqualDecorator;
import jetbrains.exodus.query.Or;
import jetbrains.exodus.query.PropertyEqual;
import jetbrains.exodus.util.ByteUtil;
import jetbrains.mps.baseLanguage.closures.runtime.Wrappers;
import jetbrains.mps.internal.collections.runtime.ISelector;
import jetbrains.mps.internal.collections.runtime.ITranslator2;
import jetbrains.mps.internal.collections.runtime.IVisitor;
import jetbrains.mps.internal.collections.runtime.IWhereFilter;
import jetbrains.mps.internal.collections.runtime.IterableUtils;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.mps.internationalization.runtime.Localizer;
import jetbrains.mps.webr.userManagement.runtime.PrincipalManager;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;
import jetbrains.youtrack.core.persistent.IssueFolderImpl;
import jetbrains.youtrack.core.security.Operation;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class NotificationIssueAnalyzer {

    protected static Log log = LogFactory.getLog(NotificationIssueAnalyzer.class);

    private final Parser parser;
    /**
     * SavedQuery entities fixed at construction time. Their watch rules are not mask-filtered
     * before parsing, and they never take the single-rule shortcut in getRelevantWatchRules.
     */
    private final Set<Entity> predefinedSavedQueries;

    /**
     * The set is filled here once, so saved queries created or renamed later are not treated as
     * predefined by this instance.
     */
    public NotificationIssueAnalyzer(Parser parser) {
        this.parser = parser;
        predefinedSavedQueries = new HashSet<Entity>();
        // predefined saved queries
        Iterable<Entity> query = QueryOperations.query(null, "SavedQuery",
                new Or(
                        new Or(
                                new PropertyEqual("name",
                                        ((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("youtrack.savedsearch.assigned_to_me.name")
                                ),
                                new PropertyEqual("name",
                                        ((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("youtrack.savedsearch.reported_by_me.name")
                                )
                        ),
                        new PropertyEqual("name",
                                ((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("youtrack.savedsearch.commented_by_me.name")
                        )
                )
        );
        // When a root user exists, candidates are narrowed to queries whose searchRequest is owned
        // by root. Without one, any saved query with one of the three names counts as predefined.
        final Entity root = UserImpl.findRoot();
        if (!EntityOperations.equals(root, null)) {
            query = QueryOperations.query(query, "SavedQuery",
                    new LinksEqualDecorator("searchRequest",
                            new LinkEqual("owner", root), "SearchRequest")
            );
        }
        Sequence.fromIterable(query).visitAll(new IVisitor<Entity>() {
            public void visit(Entity q) {
                predefinedSavedQueries.add(q);
            }
        });
    }

    /**
     * A rule is relevant to a change only when ByteUtil.and of the rule's stored mask and the
     * change's cumulative mask is nonzero.
     */
    private boolean match(Entity rule, int cumulativeMask) {
        return ByteUtil.and(PrimitiveAssociationSemantics.get(rule, "mask", Integer.class, null), cumulativeMask) != 0;
    }

    /**
     * Analysis for an ordinary issue. The duplicate-cluster notification setting of rule owners is
     * not consulted.
     */
    public void analyze(final Entity _issue, final int cumulativeMask, final NotificationTasks tasks) {
        analyzeIssueTags(_issue, cumulativeMask, tasks, true);
        analyzeSavedSearches(_issue, cumulativeMask, tasks, true);
    }

    /**
     * Runs the same tag and saved-search analysis, but passes notClusterRoot = false. Every rule
     * owner must then also have duplicate-cluster notifications enabled.
     */
    public void analyzeClusterRoot(final Entity _issue, final int cumulativeMask, final NotificationTasks tasks) {
        analyzeIssueTags(_issue, cumulativeMask, tasks, false);
        analyzeSavedSearches(_issue, cumulativeMask, tasks, false);
    }

    /**
     * For each live duplicate of _root, records reasons against the duplicate's id. Access is
     * still checked against _root, so a reader of the root can be told about its duplicates.
     */
    public void analyzeClusterMembers(final Entity _root, final int cumulativeMask, final NotificationTasks tasks) {
        // Looked up once per call and used below to find the reporter's watch rules on the folder
        // with this localized name.
        String byMe = ((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("youtrack.savedsearch.reported_by_me.name");
        for (final Entity duplicate : Sequence.fromIterable(((IssueImpl) DnqUtils.getPersistentClassInstance(_root, "Issue")).getDuplicateCluster(_root))) {
            // The cluster includes the root itself, which was already handled by
            // analyzeClusterRoot. Deleted duplicates produce no reasons.
            if (equalsOrBothNull(duplicate, _root) || PrimitiveAssociationSemantics.get(duplicate, "deleted", Boolean.class, null)) {
                continue;
            }
            final String duplicateId = ((IssueImpl) DnqUtils.getPersistentClassInstance(duplicate, "Issue")).getId(duplicate);
            // Only the duplicate's star tags are considered, that is, tags whose name equals the
            // star service's star name. Other tags on the duplicate are ignored here.
            Iterable<Entity> tagRules = Sequence.fromIterable(QueryOperations.query(AssociationSemantics.getToMany(duplicate, "tags"), "IssueTag",
                    new PropertyEqual("name", ((StarService) ServiceLocator.getBean("starService")).getStarName())
            )).translate(new ITranslator2<Entity, Entity>() {
                public Iterable<Entity> translate(final Entity tag) {
                    return Sequence.fromIterable(AssociationSemantics.getToMany(tag, "watchRules")).where(new IWhereFilter<Entity>() {
                        public boolean accept(Entity rule) {
                            // A rule is kept only if its mask is nonzero, its owner has
                            // duplicate-cluster notifications enabled, the mask matches the
                            // change, visibility.isVisible accepts it, and its owner may read the
                            // root issue.
                            return PrimitiveAssociationSemantics.get(rule, "mask", Integer.class, null) != 0
                                    && ((UserProfileService) ServiceLocator.getBean("userProfileService"))
                                    .getNotificationsProfile(AssociationSemantics.getToOne(rule, "owner"))
                                    .isDuplicateClusterNotificationsEnabled()
                                    && match(rule, cumulativeMask)
                                    && visibility.isVisible(rule)
                                    && ((IssueImpl) DnqUtils.getPersistentClassInstance(_root, "Issue")).isAccessible(Operation.READ, AssociationSemantics.getToOne(rule, "owner"), _root);
                        }
                    });
                }
            });
            Sequence.fromIterable(tagRules).visitAll(new IVisitor<Entity>() {
                public void visit(Entity rule) {
                    tasks.addTagReason(rule, duplicateId);
                }
            });
            // Takes the first of the reporter's watch rules whose watch folder has the localized
            // reported-by-me name. Any further rules on that folder are ignored.
            Entity byMeRule = QueryOperations.getFirst(QueryOperations.query(AssociationSemantics.getToMany(AssociationSemantics.getToOne(duplicate, "reporter"), "watchRules"), "WatchRule",
                    new LinksEqualDecorator("watchFolder", new PropertyEqual("name", byMe), "WatchFolder")
            ));
            // Unlike the tag path, this path checks only a found rule, the owner's cluster setting
            // and the mask. No read check on the root is done.
            if (!EntityOperations.equals(byMeRule, null) &&
                    ((UserProfileService) ServiceLocator.getBean("userProfileService")).getNotificationsProfile(AssociationSemantics.getToOne(byMeRule, "owner"))
                            .isDuplicateClusterNotificationsEnabled() &&
                    match(byMeRule, cumulativeMask)) {
                tasks.addSavedSearchReason(byMeRule, duplicateId);
            }
        }
    }

    /**
     * Collects, from every tag on the issue, each watch rule that passes all filters and records a
     * tag reason for the rule's owner. A rule reached through two tags is recorded twice.
     */
    private void analyzeIssueTags(final Entity _issue, final int cumulativeMask, final NotificationTasks tasks, final boolean notClusterRoot) {
        final String id = ((IssueImpl) DnqUtils.getPersistentClassInstance(_issue, "Issue")).getId(_issue);
        Sequence.fromIterable(AssociationSemantics.getToMany(_issue, "tags")).translate(new ITranslator2<Entity, Entity>() {
            public Iterable<Entity> translate(final Entity tag) {
                return Sequence.fromIterable(AssociationSemantics.getToMany(tag, "watchRules")).where(new IWhereFilter<Entity>() {
                    public boolean accept(Entity rule) {
                        // The cluster-setting lookup is skipped when notClusterRoot is true,
                        // because the OR short-circuits. A zero mask excludes the rule before
                        // match is called.
                        return PrimitiveAssociationSemantics.get(rule, "mask", Integer.class, null) != 0 && (notClusterRoot ||
                                ((UserProfileService) ServiceLocator.getBean("userProfileService"))
                                        .getNotificationsProfile(AssociationSemantics.getToOne(rule, "owner"))
                                        .isDuplicateClusterNotificationsEnabled()) && match(rule, cumulativeMask)
                                && visibility.isVisible(rule)
                                && ((IssueImpl) DnqUtils.getPersistentClassInstance(_issue, "Issue")).isAccessible(Operation.READ, AssociationSemantics.getToOne(rule, "owner"), _issue);
                    }
                });
            }
        }).visitAll(new IVisitor<Entity>() {
            public void visit(Entity rule) {
                tasks.addTagReason(rule, id);
            }
        });
    }

    /**
     * Visits each distinct saved query that has watch rules and parses its text once. It then
     * tests the issue against that query for each watch rule that survives filtering, and records
     * a saved-search reason on a match.
     */
    private void analyzeSavedSearches(final Entity _issue, final int cumulativeMask, final NotificationTasks tasks, final boolean notClusterRoot) {
        final String id = ((IssueImpl) DnqUtils.getPersistentClassInstance(_issue, "Issue")).getId(_issue);
        final UserProfileService userProfileService = (UserProfileService) ServiceLocator.getBean("userProfileService");

        // The distinct call keeps a query with several watch rules from being visited once per
        // rule.
        for (Entity savedQuery : Sequence.fromIterable(QueryOperations.distinct(QueryOperations.query(null, "SavedQuery", new LinkNotNull("watchRules"))))) {
            Entity savedQueryOwner = ((SavedQueryImpl) DnqUtils.getPersistentClassInstance(savedQuery, "SavedQuery")).getOwner(savedQuery);
            // The query is analysed only while it is still its owner's current search request.
            // Otherwise it is skipped with a debug message.
            if (!EntityOperations.equals(AssociationSemantics.getToOne(savedQueryOwner, "searchRequest"), AssociationSemantics.getToOne(savedQuery, "searchRequest"))) {
                // this saved query refers to abandoned search request
                if (log.isDebugEnabled()) {
                    log.debug("Skipped analysis of saved search " + savedQuery.toIdString() + ", it refers to abanodned search request for user " + savedQueryOwner.toIdString());
                }
                continue;
            }
            // For predefined queries wrCount stays -1, so the single-rule shortcut in
            // getRelevantWatchRules can never apply, and the mask test moves to the filters after
            // parsing.
            final boolean predefined = isPredefined(savedQuery);
            Iterable<Entity> watchRules = null;
            int wrCount = -1;
            if (predefined) {
                watchRules = AssociationSemantics.getToMany(savedQuery, "watchRules");
            } else {
                // The list is built eagerly so its size is known for wrCount. For example, with
                // three rules of which one matches the mask, wrCount becomes 1.
                List<Entity> list = Sequence.fromIterable(AssociationSemantics.getToMany(savedQuery, "watchRules")).where(new IWhereFilter<Entity>() {
                    public boolean accept(Entity it) {
                        return match(it, cumulativeMask);
                    }
                }).toListSequence();
                wrCount = list.size();
                watchRules = list;
                // If no rule of a user-defined query matches the change, the query is not parsed
                // at all.
                if (QueryOperations.isEmpty(watchRules)) {
                    continue;
                }
            }
            final String query = ((SavedQueryImpl) DnqUtils.getPersistentClassInstance(savedQuery, "SavedQuery")).getQuery(savedQuery);
            // The context is held in a wrapper so that the anonymous selector that formats parse
            // errors can read it after assignment.
            final Wrappers._T<Context> context = new Wrappers._T<Context>();
            try {
                IParseResult result = null;
                Iterable<? extends ParseError> errors = null;
                // Parsing and error checking run as the query owner. The finally block always
                // clears the temporary principal, even if the parser throws.
                try {
                    ((PrincipalManager) ServiceLocator.getBean("principalManager")).setTemporaryServerPrincipal(savedQueryOwner);
                    context.value = new Context();
                    result = parser.parse(null, query, context.value);
                    errors = result.getParseErrors(context.value, savedQueryOwner);
                }
                finally {
                    ((PrincipalManager) ServiceLocator.getBean("principalManager")).unsetTemporaryServerPrincipal();
                }
                if (Sequence.fromIterable(errors).isEmpty()) {
                    MeUserData meData = ((MeUserAnalyzer) ServiceLocator.getBean("meUserAnalyzer")).getMeData(result, _issue);
                    Iterable<Entity> matchedRules = getRelevantWatchRules(savedQuery, watchRules, savedQueryOwner, meData, wrCount);
                    // All four branches keep only rules whose owner can read the issue. Predefined
                    // queries also get their deferred mask test, and cluster roots also require
                    // the owner's duplicate-cluster setting.
                    if (notClusterRoot) {
                        if (predefined) {
                            matchedRules = Sequence.fromIterable(matchedRules).where(new IWhereFilter<Entity>() {
                                public boolean accept(Entity it) {
                                    return match(it, cumulativeMask) && ((IssueImpl) DnqUtils.getPersistentClassInstance(_issue, "Issue")).isAccessible(Operation.READ, AssociationSemantics.getToOne(it, "owner"), _issue);
                                }
                            });
                        } else {
                            matchedRules = Sequence.fromIterable(matchedRules).where(new IWhereFilter<Entity>() {
                                public boolean accept(Entity it) {
                                    return ((IssueImpl) DnqUtils.getPersistentClassInstance(_issue, "Issue")).isAccessible(Operation.READ, AssociationSemantics.getToOne(it, "owner"), _issue);
                                }
                            });
                        }
                    } else {
                        if (predefined) {
                            matchedRules = Sequence.fromIterable(matchedRules).where(new IWhereFilter<Entity>() {
                                public boolean accept(Entity it) {
                                    Entity owner = AssociationSemantics.getToOne(it, "owner");
                                    return userProfileService.getNotificationsProfile(owner).isDuplicateClusterNotificationsEnabled() && match(it, cumulativeMask) &&
                                            ((IssueImpl) DnqUtils.getPersistentClassInstance(_issue, "Issue")).isAccessible(Operation.READ, owner, _issue);
                                }
                            });
                        } else {
                            matchedRules = Sequence.fromIterable(matchedRules).where(new IWhereFilter<Entity>() {
                                public boolean accept(Entity it) {
                                    Entity owner = AssociationSemantics.getToOne(it, "owner");
                                    return userProfileService.getNotificationsProfile(owner).isDuplicateClusterNotificationsEnabled() &&
                                            ((IssueImpl) DnqUtils.getPersistentClassInstance(_issue, "Issue")).isAccessible(Operation.READ, owner, _issue);
                                }
                            });
                        }
                    }
                    // Each surviving rule is matched separately under its own owner's principal,
                    // so the same parsed query can give different results for different owners.
                    for (Entity rule : Sequence.fromIterable(matchedRules)) {
                        Entity ruleOwner = AssociationSemantics.getToOne(rule, "owner");
                        try {
                            ((PrincipalManager) ServiceLocator.getBean("principalManager")).setTemporaryServerPrincipal(ruleOwner);
                            if (result.matchesIssue(_issue, context.value, ruleOwner)) {
                                tasks.addSavedSearchReason(rule, id);
                            }
                        }
                        finally {
                            ((PrincipalManager) ServiceLocator.getBean("principalManager")).unsetTemporaryServerPrincipal();
                        }
                    }
                } else {
                    // A query with parse errors produces no reasons. Its errors are joined with
                    // ";" into one info-level message.
                    if (log.isInfoEnabled()) {
                        log.info(createErrorDescription("Parse errors", savedQuery, IterableUtils.join(Sequence.fromIterable(errors).select(new ISelector<ParseError, String>() {
                            public String select(ParseError it) {
                                return it.getMessage(context.value);
                            }
                        }), ";")));
                    }
                }
            } catch (RuntimeException re) {
                if (log.isErrorEnabled()) {
                    log.error(createErrorDescription("Exception", savedQuery, re.getMessage()), re);
                }
            }
        }
    }

    /**
     * Narrows the candidate rules to those that depend on who "me" is. Single-user folders keep
     * only rules owned by the query owner, and only if meData contains that owner. Shared folders
     * go through meData filtering and then filterSharedVisible.
     */
    private Iterable<Entity> getRelevantWatchRules(final Entity watchFolder, final Iterable<Entity> watchRules, final Entity searchRequestOwner,
                                                   MeUserData meData, final int watchRuleCount) {
        if (((WatchFolderImpl) DnqUtils.getPersistentClassInstance(watchFolder, "WatchFolder")).isSingleUser(watchFolder)) {
            if (meData.hasUser(searchRequestOwner)) {
                // A count of 1 means a user-defined query with exactly one mask-matching rule. It
                // yields a singleton when that rule belongs to the owner and an empty result
                // otherwise.
                if (watchRuleCount == 1) {
                    final Entity onlyRule = QueryOperations.getFirst(watchRules);
                    return EntityOperations.equals(AssociationSemantics.getToOne(onlyRule, "owner"), searchRequestOwner) ?
                            QueryOperations.singleton(onlyRule) :
                            QueryOperations.empty("WatchRule");
                }
                return Sequence.fromIterable(watchRules).where(new IWhereFilter<Entity>() {
                    public boolean accept(Entity it) {
                        return NotificationIssueAnalyzer.this.ownerMatches(it, searchRequestOwner);
                    }
                });
            }
            // If meData does not contain the query owner, a single-user folder contributes no
            // rules at all.
            return QueryOperations.empty("WatchRule");
        }
        Iterable<Entity> meFilteredRules = meData.filterWatchRules(watchRules);
        return ((WatchFolderImpl) DnqUtils.getPersistentClassInstance(watchFolder, "WatchFolder")).filterSharedVisible(meFilteredRules, watchFolder);
    }

    private boolean ownerMatches(Entity it, Entity searchRequestOwner) {
        return EntityOperations.equals(AssociationSemantics.getToOne(it, "owner"), searchRequestOwner);
    }

    /**
     * Builds a multi-line, tab-indented block with the id, name, owner, query text and error. A
     * missing name falls back to IssueFolderImpl.getNullName().
     */
    private String createErrorDescription(String msg, Entity savedQuery, String errorDescription) {
        StringBuilder description = new StringBuilder();
        description.append(msg).append(" while processing saved search:\n\n");
        description.append("\tId   : ").append(savedQuery.getId().toString()).append("\n");
        description.append("\tName : ").append(PrimitiveAssociationSemantics.get(savedQuery, "name", String.class, IssueFolderImpl.getNullName())).append("\n");
        description.append("\tOwner: ").append(
                ((UserImpl) DnqUtils.getPersistentClassInstance(((SavedQueryImpl) DnqUtils.getPersistentClassInstance(savedQuery, "SavedQuery")).getOwner(savedQuery), "User"))
                        .getVisibleNameWithLoginAndEmail(
                                ((SavedQueryImpl) DnqUtils.getPersistentClassInstance(savedQuery, "SavedQuery")).getOwner(savedQuery)
                        )).append("\n");
        description.append("\tQuery: [").append(PrimitiveAssociationSemantics.get(savedQuery, "query", String.class, null)).append("]\n");
        description.append("\tError: ").append(errorDescription).append("\n");
        return description.toString();
    }

    private boolean isPredefined(final Entity savedQuery) {
        return predefinedSavedQueries.contains(savedQuery);
    }

    /**
     * Returns true when both arguments are null. Otherwise it delegates to a.equals(b), so a null
     * a with a non-null b gives false.
     */
    private static boolean equalsOrBothNull(Object a, Object b) {
        return a == null ? a == b : a.equals(b);
    }

}
