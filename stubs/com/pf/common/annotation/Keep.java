// Stand-in for the maker's com.pf.common.annotation.Keep: marks code that is reached by name (e.g. from a web
// page's JavaScript) and must survive shrinking.
package com.pf.common.annotation;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Retention(RetentionPolicy.CLASS)
public @interface Keep {
}
