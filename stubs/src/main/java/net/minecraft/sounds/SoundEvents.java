// Stand-in for Minecraft: the vanilla sounds the mod plays.
package net.minecraft.sounds;

import net.minecraft.core.Holder;
import net.minecraft.resources.ResourceLocation;

public final class SoundEvents {
    public static final SoundEvent AMETHYST_BLOCK_CHIME = make("amethyst.block.chime");
    public static final SoundEvent AMETHYST_BLOCK_PLACE = make("amethyst.block.place");
    public static final SoundEvent ANVIL_LAND = make("anvil.land");
    public static final SoundEvent BEACON_ACTIVATE = make("beacon.activate");
    public static final SoundEvent BEACON_DEACTIVATE = make("beacon.deactivate");
    public static final SoundEvent BEACON_POWER_SELECT = make("beacon.power.select");
    public static final SoundEvent BOOK_PAGE_TURN = make("book.page.turn");
    public static final SoundEvent CHORUS_FRUIT_TELEPORT = make("chorus.fruit.teleport");
    public static final SoundEvent ENDER_PEARL_THROW = make("entity.ender_pearl.throw");
    public static final SoundEvent DISPENSER_FAIL = make("dispenser.fail");
    public static final SoundEvent FIRE_EXTINGUISH = make("fire.extinguish");
    public static final SoundEvent GLASS_BREAK = make("glass.break");
    public static final SoundEvent IRON_TRAPDOOR_CLOSE = make("iron.trapdoor.close");
    public static final SoundEvent IRON_TRAPDOOR_OPEN = make("iron.trapdoor.open");
    public static final SoundEvent LEVER_CLICK = make("lever.click");
    public static final SoundEvent LIGHTNING_BOLT_IMPACT = make("lightning.bolt.impact");
    public static final SoundEvent LIGHTNING_BOLT_THUNDER = make("lightning.bolt.thunder");
    public static final SoundEvent PISTON_CONTRACT = make("piston.contract");
    public static final SoundEvent PISTON_EXTEND = make("piston.extend");
    public static final SoundEvent SCULK_CLICKING = make("sculk.clicking");
    public static final SoundEvent SCULK_SHRIEKER_SHRIEK = make("sculk.shrieker.shriek");
    public static final SoundEvent STONE_BUTTON_CLICK_OFF = make("stone.button.click.off");
    public static final SoundEvent STONE_BUTTON_CLICK_ON = make("stone.button.click.on");
    public static final SoundEvent WARDEN_EMERGE = make("warden.emerge");
    public static final SoundEvent WARDEN_HEARTBEAT = make("warden.heartbeat");
    public static final SoundEvent WARDEN_ROAR = make("warden.roar");
    public static final SoundEvent WARDEN_SONIC_BOOM = make("warden.sonic.boom");
    public static final SoundEvent WARDEN_SONIC_CHARGE = make("warden.sonic.charge");
    public static final SoundEvent ZOMBIE_BREAK_WOODEN_DOOR = make("zombie.break.wooden.door");
    /**
     * Built with Holder.direct from unregistered events, whereas the game's fields are references
     * into the sound event registry.
     */
    public static final Holder<SoundEvent> GENERIC_EXPLODE = Holder.direct(make("generic.explode"));
    public static final Holder<SoundEvent> NOTE_BLOCK_BASEDRUM = Holder.direct(make("note.block.basedrum"));
    public static final Holder<SoundEvent> NOTE_BLOCK_BIT = Holder.direct(make("note.block.bit"));
    public static final Holder<SoundEvent> RESPAWN_ANCHOR_DEPLETE = Holder.direct(make("respawn.anchor.deplete"));
    public static final Holder<SoundEvent> UI_BUTTON_CLICK = Holder.direct(make("ui.button.click"));

    private SoundEvents() {
    }

    /**
     * Uses the given path as the id without registering anything, and some paths differ from the
     * game's, whose explosion sound is entity.generic.explode.
     */
    private static SoundEvent make(String path) {
        return SoundEvent.createVariableRangeEvent(ResourceLocation.withDefaultNamespace(path));
    }
}
