// Stand-in for the game's Block, carrying its registry id.
package net.minecraft.world.level.block;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.block.state.BlockState;

public class Block {
    private final ResourceLocation id;

    public Block(ResourceLocation id) {
        this.id = id;
    }

    public ResourceLocation id() { return id; }

    public BlockState defaultBlockState() { return new BlockState(this); }
}
