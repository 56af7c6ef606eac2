// Stand-in for the game's TextureManager: textures by id, for drawing.
package net.minecraft.client.renderer.texture;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.resources.ResourceLocation;

public class TextureManager {
    private final Map<ResourceLocation, DynamicTexture> textures = new HashMap<>();

    public void register(ResourceLocation id, DynamicTexture texture) {
        textures.put(id, texture);
    }

    public void release(ResourceLocation id) {
        textures.remove(id);
    }

    public DynamicTexture getTexture(ResourceLocation id) {
        // An id that was never registered gives null here, unlike the game's, which loads and
        // registers a texture for it.
        return textures.get(id);
    }
}
