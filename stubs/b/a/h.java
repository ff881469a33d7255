// Stand-in for the maker's marker annotation b.a.h (placed on BuildMode); it carries no behaviour.
package b.a;

import java.lang.annotation.Documented;

@Documented
public @interface h {
}
