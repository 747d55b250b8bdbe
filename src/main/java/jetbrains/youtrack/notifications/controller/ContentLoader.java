package jetbrains.youtrack.notifications.controller;

import java.io.IOException;

/**
 * Lets a loader return a named template's whole text as a string.
 */
public interface ContentLoader {
  String loadContent(String name, String encoding) throws IOException;
}
