package com.ralravik.eclassteacher.zenvetia;

/**
 * The first digital channel's cache, cleared when its photo pager closes. No class in the tree
 * stores anything in it, so clear() has nothing to drop.
 */
public class DigitalChannelCache {

    public static void clear() {
    }
}
