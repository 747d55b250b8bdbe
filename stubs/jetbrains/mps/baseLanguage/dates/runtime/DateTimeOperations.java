// Stand-in for the host's MPS dates runtime: conversion, printing and comparison of millisecond timestamps (joda-time).
package jetbrains.mps.baseLanguage.dates.runtime;

import java.util.Locale;
import org.joda.time.DateTime;
import org.joda.time.DateTimeFieldType;
import org.joda.time.DateTimeZone;
import org.joda.time.format.DateTimeFormatter;

public class DateTimeOperations {
  public static DateTime convert(Long millis, DateTimeZone zone) {
    return new DateTime(millis.longValue(), zone);
  }

  public static String print(DateTime dateTime, DateTimeFormatter formatter, Locale locale) {
    return formatter.withLocale(locale).print(dateTime);
  }

  /** Compares a and b after rounding both down to the given field, e.g. millisOfSecond keeps full precision. */
  public static boolean compare(Long a, CompareType type, Long b, DateTimeFieldType precision) {
    int c = Long.compare(floor(a, precision), floor(b, precision));
    return switch (type) {
      case GT -> c > 0;
      case GE -> c >= 0;
    };
  }

  private static long floor(Long millis, DateTimeFieldType precision) {
    return new DateTime(millis.longValue()).property(precision).roundFloorCopy().getMillis();
  }
}
