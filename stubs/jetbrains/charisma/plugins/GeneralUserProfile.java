// Stand-in for the host's user profiles: a user's general settings, read from the user's "locale" and "timeZone" properties.
package jetbrains.charisma.plugins;

import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import java.util.Locale;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.mps.internationalization.runtime.LocaleUtil;
import org.joda.time.DateTimeZone;

public class GeneralUserProfile {
  private final Entity user;

  public GeneralUserProfile(Entity user) {
    this.user = user;
  }

  /** A language tag such as "de-DE"; the server's default locale when unset. */
  public Locale getLocale() {
    String tag = PrimitiveAssociationSemantics.get(user, "locale", String.class, null);
    return tag == null ? LocaleUtil.DEFAULT_LOCALE : Locale.forLanguageTag(tag);
  }

  /** A zone id such as "Europe/Berlin"; the server's zone when unset. */
  public DateTimeZone getTimeZone() {
    String id = PrimitiveAssociationSemantics.get(user, "timeZone", String.class, null);
    return id == null ? DateTimeZone.getDefault() : DateTimeZone.forID(id);
  }
}
