// Stand-in for Forge 47's net.minecraftforge.common.capabilities.RegisterCapabilitiesEvent (plain replacement; the real Forge can't be had here).
package net.minecraftforge.common.capabilities;

import net.minecraftforge.eventbus.api.Event;
import net.minecraftforge.fml.event.IModBusEvent;

public class RegisterCapabilitiesEvent extends Event implements IModBusEvent {
    public RegisterCapabilitiesEvent() {
    }

    public <T> void register(Class<T> type) {
        // This stub only makes sure the capability object exists, while Forge's also marks it as
        // registered for Capability.isRegistered.
        CapabilityManager.INSTANCE.get(type.getName());
    }
}
