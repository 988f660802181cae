// Stand-in for NeoForge: a fluid's type (its name and physical traits).
package net.neoforged.neoforge.fluids;

import net.minecraft.network.chat.Component;

public class FluidType {
    private final Properties properties;

    public FluidType(Properties properties) { this.properties = properties; }

    public String getDescriptionId() { return properties.descriptionId == null ? "fluid_type.unnamed" : properties.descriptionId; }
    public Component getDescription() { return Component.translatable(getDescriptionId()); }
    public int getLightLevel() { return properties.lightLevel; }
    public int getDensity() { return properties.density; }
    public int getViscosity() { return properties.viscosity; }
    public int getTemperature() { return properties.temperature; }

    public static class Properties {
        String descriptionId;
        int lightLevel;
        int density = 1000;
        int viscosity = 1000;
        int temperature = 300;

        public static Properties create() { return new Properties(); }

        public Properties descriptionId(String id) { descriptionId = id; return this; }
        public Properties lightLevel(int v) { lightLevel = v; return this; }
        public Properties density(int v) { density = v; return this; }
        public Properties viscosity(int v) { viscosity = v; return this; }
        public Properties temperature(int v) { temperature = v; return this; }
        /**
         * This and the setters below it ignore their argument; NeoForge stores each for the fluid
         * type to report.
         */
        public Properties canSwim(boolean v) { return this; }
        public Properties canDrown(boolean v) { return this; }
        public Properties canExtinguish(boolean v) { return this; }
        public Properties canHydrate(boolean v) { return this; }
        public Properties supportsBoating(boolean v) { return this; }
        public Properties canConvertToSource(boolean v) { return this; }
        public Properties rarity(net.minecraft.world.item.Rarity r) { return this; }
        public Properties motionScale(double v) { return this; }
        public Properties fallDistanceModifier(float v) { return this; }
        public Properties sound(Object action, net.minecraft.sounds.SoundEvent sound) { return this; }
    }
}
