// Stand-in for the host's application settings (legacy persistent class "ApplicationMetaData"): one entity holding
// the server locale ("locale") and the export limit ("maxExportItems"), created on first use from the settings
// host.locale and host.maxExportItems.
package jetbrains.charisma.persistent;

import com.jetbrains.teamsys.dnq.database.BasePersistentClassImpl;
import java.util.Locale;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.exodus.entitystore.MemoryEntityStore;
import jetbrains.mps.internationalization.runtime.LocaleUtil;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

public class ApplicationMetaDataImpl extends BasePersistentClassImpl {
  public void run() {
    DnqUtils.setPersistentClassInstance("ApplicationMetaData", this);
  }

  public static Entity get() {
    MemoryEntityStore store = DnqUtils.getTransientStore();
    return store.transactional(() -> {
      for (Entity e : store.getAll("ApplicationMetaData")) {
        return e;
      }
      Entity e = store.newEntity("ApplicationMetaData");
      e.setProperty("locale", LocaleUtil.DEFAULT_LOCALE.toLanguageTag());
      e.setProperty("maxExportItems", Integer.getInteger("host.maxExportItems", 500));
      return e;
    });
  }

  public static Locale getLocale() {
    return Locale.forLanguageTag((String) get().getProperty("locale"));
  }
}
