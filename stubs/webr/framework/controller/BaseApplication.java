// Stand-in for the host's web application: the HTTP request the current thread serves.
package webr.framework.controller;

import javax.servlet.http.HttpServletRequest;

public class BaseApplication {
  private static final ThreadLocal<HttpServletRequest> REQUEST = new ThreadLocal<>();

  public static HttpServletRequest getRequest() {
    return REQUEST.get();
  }

  public static void setRequest(HttpServletRequest request) {
    REQUEST.set(request);
  }
}
