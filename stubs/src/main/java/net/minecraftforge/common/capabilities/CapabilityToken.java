// Stand-in for Forge 47's net.minecraftforge.common.capabilities.CapabilityToken (plain replacement; the real Forge can't be had here).
package net.minecraftforge.common.capabilities;

import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;

/** Names a capability type through an anonymous subclass: {@code new CapabilityToken<PlayerData>(){}}. */
public abstract class CapabilityToken<T> {
    protected final String getType() {
        Type t = ((ParameterizedType) getClass().getGenericSuperclass()).getActualTypeArguments()[0];
        if (t instanceof ParameterizedType pt) {
            t = pt.getRawType();
        }
        return t.getTypeName();
    }

    @Override
    public String toString() {
        return "CapabilityToken[" + getType() + "]";
    }
}
