// Stand-in for Minecraft's NBT compound: holds int tags only.
package net.minecraft.nbt;

import java.util.HashMap;
import java.util.Map;

public class CompoundTag
{
    private static final int INT = 3;
    private static final int ANY_NUMERIC = 99;

    private final Map<String, Integer> tags = new HashMap<>();

    /** Whether the key holds a tag of that type. */
    public boolean m_128425_(String key, int type)
    {
        return (type == INT || type == ANY_NUMERIC) && tags.containsKey(key);
    }

    /** Reads an int, 0 when absent. */
    public int m_128451_(String key)
    {
        return tags.getOrDefault(key, 0);
    }

    /** Puts an int. */
    public void m_128405_(String key, int value)
    {
        tags.put(key, value);
    }
}
