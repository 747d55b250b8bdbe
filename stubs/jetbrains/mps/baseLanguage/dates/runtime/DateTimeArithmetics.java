// Stand-in for the host's MPS dates runtime: period arithmetic on millisecond timestamps (joda-time, default zone).
package jetbrains.mps.baseLanguage.dates.runtime;

import org.joda.time.DateTime;
import org.joda.time.Period;

public class DateTimeArithmetics {
  public static Long minus(Long millis, Period period) {
    return new DateTime(millis.longValue()).minus(period).getMillis();
  }
}
