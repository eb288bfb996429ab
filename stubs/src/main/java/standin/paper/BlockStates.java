// Stand-in for the Paper server's block states as items carry them: containers with their inventory, spawners
// with their mob.
package standin.paper;

import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;

import org.bukkit.Material;
import org.bukkit.block.BlockState;
import org.bukkit.block.Container;
import org.bukkit.block.CreatureSpawner;
import org.bukkit.entity.EntityType;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;

final class BlockStates {

    private BlockStates() {}

    /** The slots of a container block; 0 if the material is none. */
    static int containerSize(Material material) {
        if (material.name().endsWith("SHULKER_BOX")) return 27;
        return switch (material) {
            case CHEST, TRAPPED_CHEST, BARREL -> 27;
            case DISPENSER, DROPPER -> 9;
            case HOPPER -> 5;
            // Furnaces, brewing stands, smokers and the other container blocks fall here and get
            // 0, so they carry no block state. In Paper, their items take block state meta with an
            // inventory.
            default -> 0;
        };
    }

    static boolean hasState(Material material) {
        return material == Material.SPAWNER || containerSize(material) > 0;
    }

    static BlockState create(Material material) {
        return material == Material.SPAWNER ? new SpawnerState() : new ContainerState(material);
    }

    static BlockState copy(BlockState state) {
        if (state instanceof SpawnerState s) {
            SpawnerState copy = new SpawnerState();
            copy.spawned = s.spawned;
            return copy;
        }
        ContainerState c = (ContainerState) state;
        ContainerState copy = new ContainerState(c.type);
        ItemStack[] contents = c.inventory.getContents();
        for (int i = 0; i < contents.length; i++) copy.inventory.setItem(i, contents[i]);
        return copy;
    }

    static boolean isDefault(BlockState state) {
        return state instanceof SpawnerState s ? s.spawned == null : ((ContainerState) state).inventory.isEmpty();
    }

    static Map<String, Object> serialize(BlockState state) {
        Map<String, Object> map = new LinkedHashMap<>();
        if (state instanceof SpawnerState s) {
            if (s.spawned != null) map.put("spawnedType", s.spawned.name());
        } else {
            Map<String, Object> items = new LinkedHashMap<>();
            ItemStack[] contents = ((ContainerState) state).inventory.getContents();
            for (int i = 0; i < contents.length; i++) {
                if (contents[i] != null) items.put(String.valueOf(i), contents[i].clone());
            }
            map.put("items", items);
        }
        return map;
    }

    static BlockState deserialize(Material material, Map<String, ?> map) {
        BlockState state = create(material);
        if (state instanceof SpawnerState s && map.get("spawnedType") != null) {
            try {
                s.spawned = EntityType.valueOf(map.get("spawnedType").toString());
            } catch (IllegalArgumentException ignored) {
                // a mob this version does not have
            }
        } else if (state instanceof ContainerState c && map.get("items") instanceof Map<?, ?> items) {
            items.forEach((slot, item) -> {
                int i = Integer.parseInt(slot.toString());
                if (item instanceof ItemStack stack && i >= 0 && i < c.inventory.getSize()) c.inventory.setItem(i, stack);
            });
        }
        return state;
    }

    static final class ContainerState implements Container {

        private final Material type;
        private final SimpleInventory inventory;

        ContainerState(Material type) {
            this.type = type;
            this.inventory = new SimpleInventory(this, containerSize(type), (String) null);
        }

        @Override
        public Inventory getInventory() {
            return inventory;
        }

        @Override
        public boolean equals(Object o) {
            return o instanceof ContainerState c && type == c.type && Arrays.equals(inventory.getContents(), c.inventory.getContents());
        }

        @Override
        public int hashCode() {
            return Objects.hash(type, Arrays.hashCode(inventory.getContents()));
        }
    }

    static final class SpawnerState implements CreatureSpawner {

        private EntityType spawned;

        @Override
        public EntityType getSpawnedType() {
            return spawned;
        }

        @Override
        public boolean equals(Object o) {
            return o instanceof SpawnerState s && spawned == s.spawned;
        }

        @Override
        public int hashCode() {
            return Objects.hashCode(spawned);
        }
    }
}
