// Stand-in for the maker's com.pf.common.restart.RestartService.
package com.pf.common.restart;

public class RestartService {
}
