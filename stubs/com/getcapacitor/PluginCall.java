// Stand-in for Capacitor's runtime (not on Maven Central): one call from the web layer, its options and
// the caller's callback, which receives (result, null) on resolve and (null, message) on reject.
package com.getcapacitor;

import java.util.function.BiConsumer;

public class PluginCall {

  private final JSObject data;
  private final BiConsumer<JSObject, String> callback;

  public PluginCall(JSObject data, BiConsumer<JSObject, String> callback) {
    this.data = data;
    this.callback = callback;
  }

  public String getString(String key) {
    return getString(key, null);
  }

  public String getString(String key, String defaultValue) {
    return data.optString(key, defaultValue);
  }

  public void resolve() {
    resolve(new JSObject());
  }

  public void resolve(JSObject result) {
    callback.accept(result, null);
  }

  public void reject(String message) {
    callback.accept(null, message);
  }

  public void reject(String message, Exception error) {
    // The exception is dropped here; Capacitor also logs it with the rejection.
    reject(message);
  }
}
