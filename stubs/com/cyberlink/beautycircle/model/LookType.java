// Stand-in for the maker's com.cyberlink.beautycircle.model.LookType: a category a shared look is
// posted under.
package com.cyberlink.beautycircle.model;

import com.perfectcorp.model.Model;

public class LookType extends Model {
    public long id;
    public String name;
}
