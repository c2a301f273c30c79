// Stand-in for proguard.annotation.Keep from ProGuard's annotations (com.infstory:proguard-annotations,
// which bottom-navigation's classes carry). This is a stand-in: that package is not served by any
// registry here, and javac stops annotation processing when the class is missing.
package proguard.annotation;

import java.lang.annotation.Documented;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/** Tells ProGuard to keep the annotated element as it is. */
@Documented
@Retention(RetentionPolicy.CLASS)
public @interface Keep {
}
