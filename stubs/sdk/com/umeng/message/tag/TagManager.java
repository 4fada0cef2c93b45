// Stand-in for the Umeng push SDK: TagManager, the device's push tags, kept in memory only.
package com.umeng.message.tag;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class TagManager {

    private final List<String> tags = new ArrayList<String>();

    public synchronized List<String> list() {
        return new ArrayList<String>(tags);
    }

    public synchronized void reset() {
        tags.clear();
    }

    public synchronized void add(String... newTags) {
        for (String tag : newTags) {
            if (!tags.contains(tag)) {
                tags.add(tag);
            }
        }
    }
}
