// Stand-in for the maker's com.cyberlink.beautycircle.model.database.Databases.
package com.cyberlink.beautycircle.model.database;

public class Databases {
}
