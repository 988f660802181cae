/*
 * Throws a Rift Pearl from the test player at a plain mob and checks what is heard, where the mob
 * ends up and that the pearl is used up. throwAt() places the mob, moves the player five blocks
 * off on the z axis, throws one pearl, ticks ten times and returns the console lines, then puts
 * the player back and discards the mob. A static NeoForge listener cancels chorus-fruit teleport
 * events while the volatile cancelling flag is set, so the second test can make the hop fail.
 */
package uk.co.quaronix.aerowarptics.pearl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Locale;

import org.junit.jupiter.api.Test;

import host.Console;
import host.Game;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.MobCategory;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.EntityTeleportEvent;
import uk.co.quaronix.aerowarptics.registry.AWItems;

/** A thrown Rift Pearl hops the mob it hits. */
class RiftPearlTest {
    private final Game game = Game.start();
    private final ServerLevel level = game.server.overworld();

    /** A plain mob to throw at. */
    static final class Target extends Mob {
        /**
         * A 0.6 by 1.8 type built directly from the Target constructor, used only to make mobs for
         * the throws.
         */
        static final EntityType<Target> TYPE = new EntityType<>(Target::new, MobCategory.MISC, 0.6F, 1.8F);

        Target(EntityType<? extends Mob> type, Level level) {
            super(type, level);
        }
    }

    /** While set, every chorus-style teleport is cancelled, as another mod might. */
    private static volatile boolean cancelling;

    static {
        // Added once, when the class is loaded, so it stays on the event bus for both tests and
        // does nothing unless cancelling is set.
        NeoForge.EVENT_BUS.addListener((EntityTeleportEvent.ChorusFruit event) -> {
            if (cancelling) event.setCanceled(true);
        });
    }

    /** A mob at {@code at}; the player, five blocks south of it, throws a pearl at it; what was heard. */
    private List<String> throwAt(Target mob, Vec3 at) {
        mob.moveTo(at.x, at.y, at.z);
        level.addFreshEntity(mob);
        Vec3 home = game.player.position();
        // The player stands at z - 5 with yaw 0 and pitch 0, which in Minecraft faces +z, level,
        // straight at the mob.
        game.player.moveTo(at.x, at.y, at.z - 5, 0F, 0F);
        try {
            // Two pearls, so throwing one leaves a count of 1 to check against.
            ItemStack pearls = new ItemStack(AWItems.RIFT_PEARL.get(), 2);
            game.player.setItemInHand(InteractionHand.MAIN_HAND, pearls);
            Console.drain();
            pearls.getItem().use(level, game.player, InteractionHand.MAIN_HAND);
            assertEquals(1, pearls.getCount(), "one pearl thrown");
            game.tick(10);
            // No pearl entity within 32 blocks of the mob after ten ticks means it hit something
            // and was removed.
            assertTrue(level.getEntitiesOfClass(RiftPearlEntity.class, mob.getBoundingBox().inflate(32)).isEmpty(), "the pearl is spent");
            return Console.drain();
        } finally {
            // Runs even if an assertion fails, so the player goes home and the mob is removed
            // before the next test.
            game.player.moveTo(home.x, home.y, home.z, 0F, 0F);
            mob.discard();
        }
    }

    @Test
    void aThrownPearlHopsTheMobItHits() {
        Vec3 at = new Vec3(-4400.5, 64, 4400.5);
        Target mob = new Target(Target.TYPE, level);
        List<String> heard = throwAt(mob, at);
        // The chorus sound is expected at the mob's final position, printed to one decimal place
        // with Locale.ROOT so the decimal point does not depend on the machine's locale.
        assertTrue(heard.contains(String.format(Locale.ROOT, "[sound] minecraft:chorus.fruit.teleport at %.1f %.1f %.1f",
                mob.getX(), mob.getY(), mob.getZ())), heard.toString());
        assertTrue(heard.stream().anyMatch(line -> line.startsWith("[sound] aerowarptics:rift_open")), heard.toString());
        assertNotEquals(at, mob.position(), "the mob was hopped");
        // The hop stays within 8 blocks on x and z of where the mob stood.
        assertTrue(Math.abs(mob.getX() - at.x) <= 8 && Math.abs(mob.getZ() - at.z) <= 8, "within the chorus range");
        assertEquals(64.0, mob.getY(), "it lands on the ground");
    }

    @Test
    void aHopAnotherModCancelsLeavesTheMobWhereItWas() {
        Vec3 at = new Vec3(-4400.5, 64, 4500.5);
        Target mob = new Target(Target.TYPE, level);
        // Set just for the throw and cleared in finally, so the other test's hop is never
        // cancelled.
        cancelling = true;
        List<String> heard;
        try {
            heard = throwAt(mob, at);
        } finally {
            cancelling = false;
        }
        // Under a cancelled hop the mob stays where it was and no chorus sound plays, but the
        // rift-opening sound is still heard.
        assertEquals(at, mob.position());
        assertTrue(heard.stream().noneMatch(line -> line.contains("chorus.fruit.teleport")), heard.toString());
        assertTrue(heard.stream().anyMatch(line -> line.startsWith("[sound] aerowarptics:rift_open")), heard.toString());
    }
}
