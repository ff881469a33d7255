// Stand-in for com.pf.exoplayer2.ui.LivePlayer (the maker's live video player).
package com.pf.exoplayer2.ui;

public class LivePlayer {}
