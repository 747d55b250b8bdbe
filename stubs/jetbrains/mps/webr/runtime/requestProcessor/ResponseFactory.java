// Stand-in for the host web layer's response factory: a page to go to, and scripts for the browser to run.
package jetbrains.mps.webr.runtime.requestProcessor;

import webr.framework.runtime.response.ResponseAction;

public class ResponseFactory {
  private static final ResponseFactory INSTANCE = new ResponseFactory();
  private static final JsResponseFactory JS = new JsResponseFactory();

  public static ResponseFactory getInstance() {
    return INSTANCE;
  }

  public static JsResponseFactory getJsResponseFactory() {
    return JS;
  }

  /** The page at this address answers the request. */
  public ResponseAction getResourceResponse(String uri) {
    return new ResponseAction("resource", uri, null);
  }

  public static class JsResponseFactory {
    public ResponseAction getEvalResponse(String script) {
      return new ResponseAction("eval", null, script);
    }
  }
}
