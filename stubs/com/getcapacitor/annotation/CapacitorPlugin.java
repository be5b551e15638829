// Stand-in for Capacitor's runtime (not on Maven Central): names a plug-in for the bridge.
package com.getcapacitor.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface CapacitorPlugin {
  /**
   * Lacks Capacitor's permissions and requestCodes elements.
   */
  String name();
}
