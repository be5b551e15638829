// Stand-in for Capacitor's runtime (not on Maven Central): a plug-in's access to its activity and the
// listeners that the web layer added for its events.
package com.getcapacitor;

import android.app.Activity;
import android.content.Context;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

public class Plugin {

  Activity activity;
  private final Map<String, List<Consumer<JSObject>>> listeners = new ConcurrentHashMap<>();

  public Context getContext() {
    return activity;
  }

  public Activity getActivity() {
    return activity;
  }

  /**
   * Capacitor's addListener takes the web layer's PluginCall; this stub takes a Java consumer
   * instead.
   */
  public void addListener(String eventName, Consumer<JSObject> listener) {
    listeners.computeIfAbsent(eventName, name -> new CopyOnWriteArrayList<>()).add(listener);
  }

  protected void notifyListeners(String eventName, JSObject data) {
    listeners.getOrDefault(eventName, List.of()).forEach(listener -> listener.accept(data));
  }
}
