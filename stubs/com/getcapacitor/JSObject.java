// Stand-in for Capacitor's runtime (not on Maven Central): a JSON object whose puts throw no checked exception.
package com.getcapacitor;

import org.json.JSONException;
import org.json.JSONObject;

public class JSObject extends JSONObject {

  public JSObject put(String key, String value) {
    return putValue(key, value);
  }

  @Override
  public JSObject put(String key, int value) {
    return putValue(key, value);
  }

  @Override
  public JSObject put(String key, long value) {
    return putValue(key, value);
  }

  @Override
  public JSObject put(String key, boolean value) {
    return putValue(key, value);
  }

  private JSObject putValue(String key, Object value) {
    try {
      super.put(key, value);
    } catch (JSONException error) {
      // A failed put throws here; Capacitor's JSObject ignores the error and returns itself.
      throw new IllegalArgumentException(error);
    }
    return this;
  }
}
