// Stand-in for Minecraft: the sound files listed under one sound event; no sounds.json is read, so it holds none.
package net.minecraft.client.sounds;

public class WeighedSoundEvents {
}
