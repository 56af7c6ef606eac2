// Stand-in for the game's Entity: identity, position, level, age and NeoForge's persistent data.
package net.minecraft.world.entity;

import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

public class Entity {
    private final EntityType<?> type;
    private final UUID uuid;
    private final CompoundTag persistentData = new CompoundTag();
    protected Level level;
    private Vec3 position = new Vec3(0, 0, 0);
    /** Ticks lived. */
    public int tickCount;

    /**
     * The game's Entity takes no UUID here; it picks a random one, replaceable later with setUUID.
     */
    public Entity(EntityType<?> type, Level level, UUID uuid) {
        this.type = type;
        this.level = level;
        this.uuid = uuid;
    }

    public EntityType<?> getType() { return type; }
    public UUID getUUID() { return uuid; }
    public CompoundTag getPersistentData() { return persistentData; }
    public Level level() { return level; }
    public Vec3 position() { return position; }
    public double getX() { return position.x(); }
    public double getY() { return position.y(); }
    public double getZ() { return position.z(); }

    public void setPos(double x, double y, double z) {
        position = new Vec3(x, y, z);
    }
}
