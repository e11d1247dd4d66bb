/* Stand-in for the maker's library annotation thunderheadeng.dependencies.SkipDep (not available): only the members this project calls, written from their callers. */
package thunderheadeng.dependencies;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/** Marks a field that the dependency scan must not follow (e.g. a back link to the room an object stands in). */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface SkipDep {
}
