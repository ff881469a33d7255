// Stand-in for the maker's com.cyberlink.beautycircle.utility.AccountManager.
package com.cyberlink.beautycircle.utility;

public class AccountManager {
}
