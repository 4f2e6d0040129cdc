// Stand-in for the Bukkit server API, not the real API.
package org.bukkit;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import org.bukkit.block.Block;

public class World {
    private final Map<List<Integer>, Material> blocks = new HashMap<List<Integer>, Material>();

    public Block getBlockAt(int x, int y, int z) {
        Material type = blocks.get(Arrays.asList(x, y, z));
        // Unset blocks read as AIR; a real world generates or loads terrain.
        return new Block(type == null ? Material.AIR : type);
    }

    void setBlock(int x, int y, int z, Material type) {
        blocks.put(Arrays.asList(x, y, z), type);
    }
}
