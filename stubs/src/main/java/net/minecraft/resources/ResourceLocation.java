// Stand-in for Minecraft's namespaced id.
package net.minecraft.resources;

public class ResourceLocation
{
    private final String namespace;
    private final String path;

    /** Takes "namespace:path"; without a colon the namespace is minecraft. */
    public ResourceLocation(String id)
    {
        int colon = id.indexOf(':');
        this.namespace = colon < 0 ? "minecraft" : id.substring(0, colon);
        this.path = id.substring(colon + 1);
    }

    @Override
    public String toString()
    {
        return namespace + ":" + path;
    }
}
