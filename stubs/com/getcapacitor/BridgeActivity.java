// Stand-in for Capacitor's runtime (not on Maven Central): the activity that creates the registered
// plug-ins and hands them the web layer's calls.
package com.getcapacitor;

import android.app.Activity;
import android.os.Bundle;

import com.getcapacitor.annotation.CapacitorPlugin;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class BridgeActivity extends Activity {

  private final List<Class<? extends Plugin>> pluginClasses = new ArrayList<>();
  private final Map<String, Plugin> plugins = new HashMap<>();

  public void registerPlugin(Class<? extends Plugin> pluginClass) {
    pluginClasses.add(pluginClass);
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    for (Class<? extends Plugin> pluginClass : pluginClasses) {
      try {
        // Plug-ins are built directly here, without the Bridge and web view that Capacitor's
        // onCreate sets up.
        Plugin plugin = pluginClass.getDeclaredConstructor().newInstance();
        plugin.activity = this;
        plugins.put(pluginClass.getAnnotation(CapacitorPlugin.class).name(), plugin);
      } catch (ReflectiveOperationException error) {
        throw new IllegalStateException(error);
      }
    }
  }

  public Plugin getPlugin(String name) {
    return plugins.get(name);
  }

  public void callPluginMethod(String pluginName, String methodName, PluginCall call) {
    Plugin plugin = plugins.get(pluginName);
    if (plugin == null) {
      call.reject("Plugin " + pluginName + " is not registered.");
      return;
    }
    try {
      Method method = plugin.getClass().getMethod(methodName, PluginCall.class);
      if (!method.isAnnotationPresent(PluginMethod.class)) {
        throw new NoSuchMethodException(methodName);
      }
      method.invoke(plugin, call);
    } catch (ReflectiveOperationException error) {
      call.reject("Method " + methodName + " of " + pluginName + " can't be called.", error);
    }
  }
}
