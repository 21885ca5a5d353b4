/* Stand-in for the push service's client (not served here): keeps the aliases it is given, per type, in memory. */
package com.umeng.message;

import android.content.Context;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class PushAgent {
    private static PushAgent instance;
    private final Map<String, Set<String>> aliases = new HashMap<>();

    public static synchronized PushAgent getInstance(Context context) {
        if (instance == null) {
            instance = new PushAgent();
        }
        return instance;
    }

    public void onAppStart() {
    }

    public synchronized void addAlias(String alias, String type, UTrack.ICallBack callback) {
        aliasesOf(type).add(alias);
        callback.onMessage(true, "alias " + alias + " added to " + type);
    }

    public synchronized void removeAlias(String alias, String type, UTrack.ICallBack callback) {
        boolean removed = aliasesOf(type).remove(alias);
        callback.onMessage(removed, "alias " + alias + (removed ? " removed from " : " not in ") + type);
    }

    private Set<String> aliasesOf(String type) {
        if (!aliases.containsKey(type)) {
            aliases.put(type, new HashSet<String>());
        }
        return aliases.get(type);
    }
}
