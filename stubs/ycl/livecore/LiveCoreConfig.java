// Stand-in for the maker's live-stream library settings, ycl.livecore.LiveCoreConfig: the player
// configuration handed to the live player.
package ycl.livecore;

public final class LiveCoreConfig {

    private static final LiveCoreConfig PLAYER_CONFIG = new LiveCoreConfig();

    private LiveCoreConfig() {
    }

    public static LiveCoreConfig getPlayerConfig() {
        return PLAYER_CONFIG;
    }
}
