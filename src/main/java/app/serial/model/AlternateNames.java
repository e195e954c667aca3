/*
 * Annotation listing alternate names, retained so reflection can read it at run time.
 */
package app.serial.model;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Retention(RetentionPolicy.RUNTIME)
public @interface AlternateNames {

    String[] names();
}
