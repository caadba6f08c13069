// Stand-in for the PLDroid player's com.pili.pldroid.player.AVOptions (not available here): takes
// the integer options the app sets; the stand-in player decodes nothing, so none is kept.
package com.pili.pldroid.player;

public class AVOptions {
    public void setInteger(String key, int value) {
    }
}
