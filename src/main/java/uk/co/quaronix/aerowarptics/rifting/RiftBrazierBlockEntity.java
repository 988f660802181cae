/*
 * Keeps a powered brazier lit by charging it rift essence from its own tank every 20 ticks, and
 * shows that state on the client. The server side decides the outcome and stores it only in the
 * block's LIT property; the client never touches the tank and instead reads LIT each tick to ease
 * a flame level and to pick an animation. The tank pushes a data sync whenever its contents change
 * on the server, so goggle tooltips and fill levels stay current.
 */
package uk.co.quaronix.aerowarptics.rifting;

import com.simibubi.create.api.equipment.goggles.IHaveGoggleInformation;
import com.simibubi.create.foundation.blockEntity.SmartBlockEntity;
import com.simibubi.create.foundation.blockEntity.behaviour.BlockEntityBehaviour;

import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.neoforged.neoforge.fluids.FluidStack;
import net.neoforged.neoforge.fluids.capability.IFluidHandler;
import net.neoforged.neoforge.fluids.capability.templates.FluidTank;

import software.bernie.geckolib.animatable.GeoBlockEntity;
import software.bernie.geckolib.animatable.instance.AnimatableInstanceCache;
import software.bernie.geckolib.animation.AnimatableManager;
import software.bernie.geckolib.animation.AnimationController;
import software.bernie.geckolib.animation.PlayState;
import software.bernie.geckolib.animation.RawAnimation;
import software.bernie.geckolib.util.GeckoLibUtil;

import uk.co.quaronix.aerowarptics.AWConfig;
import uk.co.quaronix.aerowarptics.airship.Airship;
import uk.co.quaronix.aerowarptics.airship.DrawnAboard;
import uk.co.quaronix.aerowarptics.client.AWClientHooks;
import uk.co.quaronix.aerowarptics.registry.AWBlockEntities;
import uk.co.quaronix.aerowarptics.registry.AWFluids;
import uk.co.quaronix.aerowarptics.registry.AWSounds;
import uk.co.quaronix.aerowarptics.trace.Trace;
import uk.co.quaronix.aerowarptics.util.AWLang;

/**
 * Holds {@code rift_essence} and, while powered, burns it once a second to stay lit. Goes out when unpowered or when
 * the tank can no longer pay the configured burn rate.
 */
public class RiftBrazierBlockEntity extends SmartBlockEntity implements GeoBlockEntity, IHaveGoggleInformation {
    /**
     * Tank size in mB, also the denominator of fillLevel and the maximum shown in the goggle
     * tooltip.
     */
    public static final int CAPACITY = 1000;
    /** Ticks between burns — once a second. */
    private static final int BURN_INTERVAL = 20;

    private static final RawAnimation IDLE = RawAnimation.begin().thenLoop("animation.rift_brazier.idle");
    private static final RawAnimation LIT = RawAnimation.begin().thenLoop("animation.rift_brazier.lit");

    private final AnimatableInstanceCache animationCache = GeckoLibUtil.createInstanceCache(this);

    /**
     * The filter admits only rift essence, so any other fluid is refused at fill time rather than
     * drained later.
     */
    private final FluidTank tank = new FluidTank(CAPACITY, stack -> stack.getFluid() == AWFluids.RIFT_ESSENCE.get()) {
        @Override
        protected void onContentsChanged() {
            setChanged();
            // Only the server sends data, because a client-side change has nowhere to send it.
            if (level != null && !level.isClientSide())
                sendData();
        }
    };

    /**
     * Countdown to the next burn, saved with the block; at 0 or below the next powered tick burns
     * at once.
     */
    private int burnTimer;
    /**
     * The client-side visual flame, easing toward {@link #isLit()}; {@link #lastFlame} keeps the previous tick's value
     * for interpolation.
     */
    private float flame;
    private float lastFlame;

    public RiftBrazierBlockEntity(BlockPos pos, BlockState state) {
        super(AWBlockEntities.RIFT_BRAZIER.get(), pos, state);
    }

    @Override
    public void onLoad() {
        super.onLoad();
        DrawnAboard.redraw(this);
    }

    @Override
    public void addBehaviours(List<BlockEntityBehaviour> behaviours) {}

    public IFluidHandler tank() {
        return tank;
    }

    public FluidStack contents() {
        return tank.getFluid();
    }

    public boolean isLit() {
        return getBlockState().getValue(RiftBrazierBlock.LIT);
    }

    public boolean isPowered() {
        return getBlockState().getValue(RiftBrazierBlock.POWERED);
    }

    /** The current flame level, 0 out to 1 full, interpolated across the partial tick. */
    public float flame(float partialTick) {
        // With lastFlame 0.12, flame 0.24 and partialTick 0.5 this returns 0.18, smoothing the
        // flame between ticks.
        return lastFlame + (flame - lastFlame) * partialTick;
    }

    /** True on the tick the flame first catches. */
    public boolean justCaught() {
        // Because step raises flame from 0 by 0.12 on a lit tick, this is true for exactly that
        // one client tick.
        return lastFlame <= 0.0f && flame > 0.0f;
    }

    /** The flame tongues rear up above the rim, so the culling bound has to see them. */
    @Override
    public AABB getRenderBoundingBox() {
        // Reaches 1.5 up and 0.25 out on every side.
        return new AABB(worldPosition).expandTowards(0, RiftFlame.REACH_UP, 0).inflate(RiftFlame.REACH_OUT);
    }

    /** 0 empty to 1 full. */
    public float fillLevel() {
        // For example, 250 mB gives 0.25.
        return tank.getFluidAmount() / (float) CAPACITY;
    }

    @Override
    public void tick() {
        // When this check succeeds, nothing runs at all, not even SmartBlockEntity's own tick.
        if (Airship.orphaned(this)) return;
        super.tick();
        if (level == null)
            return;

        if (level.isClientSide) {
            lastFlame = flame;
            // Lit, the flame climbs 0.12 per tick and reaches 1.0 on the ninth tick; unlit, it
            // falls 0.08 per tick and hits 0 on the thirteenth.
            flame = (float) RiftFlame.step(flame, isLit());
            AWClientHooks.tickBrazier(this);
            return;
        }

        if (!isPowered()) {
            // Zeroing the timer makes the first tick after power returns pay immediately instead
            // of waiting out an old countdown.
            burnTimer = 0;
            if (isLit())
                setLit(false, "switched off");
            return;
        }

        // After a burn sets 20, the next 19 ticks return here and the 20th brings the timer to 0,
        // so burns land every 20 ticks.
        if (--burnTimer > 0)
            return;
        burnTimer = BURN_INTERVAL;

        int cost = AWConfig.BRAZIER_BURN_RATE.get();
        // Simulating first leaves a short tank untouched: with cost 5 and 3 mB stored the check
        // fails and the 3 mB stay. A cost of zero or less counts as paid and drains nothing.
        boolean paid = cost <= 0 || tank.drain(cost, IFluidHandler.FluidAction.SIMULATE).getAmount() >= cost;
        if (paid && cost > 0)
            tank.drain(cost, IFluidHandler.FluidAction.EXECUTE);

        // The block state changes only when the outcome flips, so a steady brazier makes no
        // setBlock call or sound each second.
        if (paid != isLit())
            setLit(paid, paid ? "burning " + cost + " mB/s" : "out of essence (" + tank.getFluidAmount() + " mB, needs " + cost + ")");
    }

    /** Lights or puts out the brazier, logging why and playing the matching sound. */
    private void setLit(boolean lit, String why) {
        if (level == null)
            return;
        // UPDATE_ALL sends the new LIT value to clients, which is what drives their flame and
        // animation.
        level.setBlock(worldPosition, getBlockState().setValue(RiftBrazierBlock.LIT, lit), Block.UPDATE_ALL);
        Trace.log("rifting", "brazier at {} {}: {}", Trace.pos(worldPosition), lit ? "lit" : "went out", why);
        // A null player makes the sound play for every nearby listener; the lighting pitch is 1.5
        // and going out is 1.8.
        level.playSound(null, worldPosition,
                lit ? AWSounds.RIFT_OPEN.get() : AWSounds.WARP_EXIT.get(), SoundSource.BLOCKS, 0.4f, lit ? 1.5f : 1.8f);
    }

    @Override
    protected void write(CompoundTag tag, HolderLookup.Provider registries, boolean clientPacket) {
        super.write(tag, registries, clientPacket);
        tag.put("Tank", tank.writeToNBT(registries, new CompoundTag()));
        tag.putInt("BurnTimer", burnTimer);
    }

    @Override
    protected void read(CompoundTag tag, HolderLookup.Provider registries, boolean clientPacket) {
        super.read(tag, registries, clientPacket);
        // A tag without these keys yields an empty tank and a timer of 0.
        tank.readFromNBT(registries, tag.getCompound("Tank"));
        burnTimer = tag.getInt("BurnTimer");
    }

    @Override
    public boolean addToGoggleTooltip(List<Component> tooltip, boolean isPlayerSneaking) {
        AWLang.translate("gui.goggles.rift_brazier").forGoggles(tooltip);
        AWLang
                .translate("gui.rift_brazier.contents",
                        AWLang.count(tank.getFluidAmount()),
                        AWLang.count((double) CAPACITY))
                .style(tank.getFluidAmount() > 0 ? ChatFormatting.AQUA : ChatFormatting.GRAY).forGoggles(tooltip, 1);
        // A powered brazier that is not lit could not pay its last burn, so it reads as dry; an
        // unpowered one reads as unlit.
        String state = isLit() ? "gui.rift_brazier.lit"
                : isPowered() ? "gui.rift_brazier.dry" : "gui.rift_brazier.unlit";
        AWLang
                .translate(state).style(isLit() ? ChatFormatting.LIGHT_PURPLE
                : isPowered() ? ChatFormatting.RED : ChatFormatting.GRAY).forGoggles(tooltip, 1);
        return true;
    }

    @Override
    public void registerControllers(AnimatableManager.ControllerRegistrar controllers) {
        // The predicate rereads LIT every frame, and the 8-tick transition blends between the idle
        // and lit loops when it flips.
        controllers.add(new AnimationController<>(this, "brazier", 8, state -> {
            state.getController().setAnimation(isLit() ? LIT : IDLE);
            return PlayState.CONTINUE;
        }));
    }

    @Override
    public AnimatableInstanceCache getAnimatableInstanceCache() {
        return animationCache;
    }
}
