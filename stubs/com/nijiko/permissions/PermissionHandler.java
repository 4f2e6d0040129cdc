// Stand-in for the Permissions plug-in, not the real one.
package com.nijiko.permissions;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import org.bukkit.entity.Player;

public class PermissionHandler {
    private final Map<String, Set<String>> nodes = new HashMap<String, Set<String>>();

    public boolean has(Player player, String node) {
        Set<String> granted = nodes.get(player.getName());
        // Only exact nodes granted by name count; the real plug-in also checks groups and
        // wildcards.
        return granted != null && granted.contains(node);
    }

    public void grant(String playerName, String node) {
        nodes.computeIfAbsent(playerName, name -> new HashSet<String>()).add(node);
    }
}
