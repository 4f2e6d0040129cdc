// Stand-in for the Bukkit server API, not the real API.
package org.bukkit;

public enum Material {
    AIR(0), STONE(1), WATER(8), STATIONARY_WATER(9), LAVA(10), STATIONARY_LAVA(11), GLASS(20), BED_BLOCK(26),
    YELLOW_FLOWER(37), RED_ROSE(38), TORCH(50), REDSTONE_WIRE(55), LADDER(65), STONE_PLATE(70),
    REDSTONE_TORCH_OFF(75), REDSTONE_TORCH_ON(76), FENCE(85);

    private final int id;

    Material(int id) {
        this.id = id;
    }

    public int getId() {
        return id;
    }
}
