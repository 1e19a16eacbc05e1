// Stand-in for a Forge registry: entries under their ids, in registration order.
package net.minecraftforge.registries;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.resources.ResourceLocation;

public class ForgeRegistry<V> implements Iterable<V>
{
    private final Map<V, ResourceLocation> keys = new LinkedHashMap<>();

    /** The host's side: registers an entry under its id. */
    public <T extends V> T register(ResourceLocation id, T value)
    {
        keys.put(value, id);
        return value;
    }

    /** The entry's id, or null for an unregistered one. */
    public ResourceLocation getKey(V value)
    {
        return keys.get(value);
    }

    @Override
    public Iterator<V> iterator()
    {
        return keys.keySet().iterator();
    }
}
