/* Stand-in for Grim's ac.grim.grimac.api.event.GrimEventHandler: marks a listener method of Grim's
   event bus; it takes the event as its one parameter. */
package ac.grim.grimac.api.event;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target(ElementType.METHOD)
@Retention(RetentionPolicy.RUNTIME)
public @interface GrimEventHandler {
}
