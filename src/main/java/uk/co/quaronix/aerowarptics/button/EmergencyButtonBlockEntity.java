package uk.co.quaronix.aerowarptics.button;

import com.simibubi.create.foundation.blockEntity.SmartBlockEntity;
import com.simibubi.create.foundation.blockEntity.behaviour.BlockEntityBehaviour;

import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.component.DataComponentMap;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtOps;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.gameevent.GameEvent;

import org.jetbrains.annotations.Nullable;

import uk.co.quaronix.aerowarptics.AWConfig;
import uk.co.quaronix.aerowarptics.beacon.RiftBeaconBinding;
import uk.co.quaronix.aerowarptics.drive.EmergencyStop;
import uk.co.quaronix.aerowarptics.drive.RiftDriveBlockEntity;
import uk.co.quaronix.aerowarptics.registry.AWBlockEntities;
import uk.co.quaronix.aerowarptics.registry.AWDataComponents;
import uk.co.quaronix.aerowarptics.registry.AWSounds;
import uk.co.quaronix.aerowarptics.trace.Trace;
import uk.co.quaronix.aerowarptics.util.AWLang;

/**
 * The placed emergency button's state - the bound drive and the lid - persisted and synced
 * to clients so they can animate the lid's swing.
 */
public class EmergencyButtonBlockEntity extends SmartBlockEntity {

    /** How long one press keeps the button down before it pops out again. */
    public static final int PRESS_TICKS = 20;

    /** The binding stamped from the item; null until the button is bound to a drive. */
    @Nullable private RiftBeaconBinding binding;
    /** Authoritative lid state - synced in every block update ({@link #write}). */
    private boolean lidOpen;
    /** Game time the lid last changed, for the client-side swing animation to interpolate from. */
    private long lidChangedAt = -1;

    // Scheduled, server-only: when to close the open lid and when to release the pressed button.
    private long lidCloseAt;
    private long releaseAt;

    public EmergencyButtonBlockEntity(BlockPos pos, BlockState state) {
        super(AWBlockEntities.EMERGENCY_BUTTON.get(), pos, state);
    }

    @Override
    public void addBehaviours(List<BlockEntityBehaviour> behaviours) {}

    @Nullable
    public RiftBeaconBinding binding() { return binding; }

    public boolean lidOpen() { return lidOpen; }

    /** Game time the lid last changed; compare with {@code level.getGameTime()} for swing age. */
    public long lidChangedAt() { return lidChangedAt; }

    @Override
    public void tick() {
        super.tick();
        // Scheduling runs on the server only. Clients just draw the synced lid state and the
        // PRESSED property.
        if (!(level instanceof ServerLevel)) return;
        long now = level.getGameTime();

        BlockState state = getBlockState();
        // Release the pressed button once its time is up; otherwise close the lid when it's due.
        if (state.getValue(EmergencyButtonBlock.PRESSED) && now >= releaseAt) {
            // Release wins over closing. Closing sits in the else branch and also needs PRESSED
            // false, so a lid that falls due during a press closes on a later tick, after the
            // release.
            level.setBlock(worldPosition, state.setValue(EmergencyButtonBlock.PRESSED, false), Block.UPDATE_ALL);
            level.playSound(null, worldPosition, SoundEvents.STONE_BUTTON_CLICK_OFF, SoundSource.BLOCKS, 0.6f, 0.5f);
        } else if (lidOpen && now >= lidCloseAt && !state.getValue(EmergencyButtonBlock.PRESSED)) {
            // Never close while the button is still pressed.
            setLid(false);
            level.playSound(null, worldPosition, SoundEvents.IRON_TRAPDOOR_CLOSE, SoundSource.BLOCKS, 0.5f, 1.6f);
        }
    }

    /**
     * Right-clicked by {@code player} on {@code part}: the cover flips the lid, the button
     * presses when the lid is open.
     */
    void use(ServerPlayer player, CoverGeometry.Part part) {
        // BODY clicks do nothing. COVER flips the lid, and any other part takes the press path
        // below.
        if (level == null || part == CoverGeometry.Part.BODY) return;
        long now = level.getGameTime();
        BlockState state = getBlockState();
        if (part == CoverGeometry.Part.COVER) {
            if (lidOpen && state.getValue(EmergencyButtonBlock.PRESSED)) return; // mid-press: no flipping
            setLid(!lidOpen);
            if (lidOpen) {
                // Every opening schedules the close from now, so closing and reopening restarts
                // the countdown.
                lidCloseAt = now + AWConfig.EMERGENCY_LID_TICKS.get();
                level.playSound(null, worldPosition, SoundEvents.IRON_TRAPDOOR_OPEN, SoundSource.BLOCKS, 0.5f, 1.6f);
            } else {
                level.playSound(null, worldPosition, SoundEvents.IRON_TRAPDOOR_CLOSE, SoundSource.BLOCKS, 0.5f, 1.6f);
            }
            return;
        }
        // Pressing needs the lid open and the button not already down.
        if (!lidOpen || state.getValue(EmergencyButtonBlock.PRESSED)) return;
        // An unbound button never goes down. The player only gets the message.
        if (binding == null) {
            AWLang.translate("emergency_button.unbound").sendStatus(player);
            return;
        }

        // Hold the button down for PRESS_TICKS, and keep the lid open at least that long after release.
        releaseAt = now + PRESS_TICKS;
        // Example: a press at tick 100 releases at 120 and keeps the lid open until at least 140.
        // A close time already later than that is kept.
        lidCloseAt = Math.max(lidCloseAt, releaseAt + PRESS_TICKS);
        // The press is shown before the drive is asked, so the button cycles the same way when the
        // drive is missing.
        level.setBlock(worldPosition, state.setValue(EmergencyButtonBlock.PRESSED, true), Block.UPDATE_ALL);
        level.playSound(null, worldPosition, SoundEvents.STONE_BUTTON_CLICK_ON, SoundSource.BLOCKS, 0.8f, 0.4f);
        level.playSound(null, worldPosition, AWSounds.WARP_FAILED.get(), SoundSource.BLOCKS, 0.5f, 1.8f);
        level.gameEvent(player, GameEvent.BLOCK_ACTIVATE, worldPosition);
        press(player);
    }

    /** Asks the bound drive to stop and reports the outcome, or that the drive isn't loaded. */
    private void press(ServerPlayer player) {
        String ship = EmergencyButtonItem.shipName(binding.shipLabel());
        // The binding may name another dimension. A null level is reported as not loaded.
        ServerLevel driveLevel = player.server.getLevel(binding.dimension());
        // isLoaded is tested first, so a button press never pulls the drive's chunk in just to
        // look it up.
        RiftDriveBlockEntity drive = driveLevel != null && driveLevel.isLoaded(binding.drivePos())
                && driveLevel.getBlockEntity(binding.drivePos()) instanceof RiftDriveBlockEntity found ? found : null;
        if (drive == null) {
            Trace.log("beacon", "{} pressed the emergency button at {}: drive {} in {} not loaded",
                    Trace.who(player), Trace.pos(worldPosition), Trace.pos(binding.drivePos()), binding.dimension().location());
            AWLang.translate("emergency_button.not_loaded", ship).sendStatus(player);
            return;
        }
        EmergencyStop.Action action = drive.emergencyStop(player);
        // The switch has no default, so a new Action constant breaks compilation until it gets a
        // message here.
        AWLang.translate(switch (action) {
            case HALT, THROW_BACK -> "emergency_button.stopped";
            case BRAKE -> "emergency_button.braking";
            case ALREADY_STOPPING -> "emergency_button.already";
            case NOTHING_TO_STOP -> "emergency_button.nothing";
        }, ship).style(action.stops() ? ChatFormatting.RED : ChatFormatting.GRAY).sendStatus(player);
    }

    private void setLid(boolean open) {
        lidOpen = open;
        // Without a level the change time falls back to 0.
        lidChangedAt = level == null ? 0 : level.getGameTime();
        if (level != null) {
            BlockState state = getBlockState();
            // The OPEN property is only written when it differs, which avoids a redundant block
            // update. States without the property are left alone.
            if (state.hasProperty(EmergencyButtonBlock.OPEN)
                    && state.getValue(EmergencyButtonBlock.OPEN) != open) {
                level.setBlock(worldPosition, state.setValue(EmergencyButtonBlock.OPEN, open), Block.UPDATE_ALL);
            }
        }
        setChanged();
        // This pushes lidOpen and lidChangedAt to clients so the swing animation restarts.
        sendData();
    }

    // Survives picking the block up and placing it again - the item carries the
    // binding, so the same button keeps its drive.

    @Override
    protected void applyImplicitComponents(BlockEntity.DataComponentInput input) {
        super.applyImplicitComponents(input);
        // This overwrites any binding, and gives null when the item carries none.
        binding = input.get(AWDataComponents.EMERGENCY_BINDING.get());
    }

    @Override
    protected void collectImplicitComponents(DataComponentMap.Builder components) {
        super.collectImplicitComponents(components);
        // An unbound button drops as an item with no binding component.
        if (binding != null) components.set(AWDataComponents.EMERGENCY_BINDING.get(), binding);
    }

    @Override
    public void removeComponentsFromTag(CompoundTag tag) {
        super.removeComponentsFromTag(tag);
        // The binding travels as a data component, so it is kept out of the saved tag to avoid
        // storing it twice.
        tag.remove("Binding");
    }

    @Override
    protected void write(CompoundTag tag, HolderLookup.Provider registries, boolean clientPacket) {
        super.write(tag, registries, clientPacket);
        if (binding != null) {
            // If encoding fails, the binding is silently left out of the tag.
            RiftBeaconBinding.CODEC.encodeStart(NbtOps.INSTANCE, binding)
                    .result().ifPresent(encoded -> tag.put("Binding", encoded));
        }
        tag.putBoolean("LidOpen", lidOpen);
        tag.putLong("LidChangedAt", lidChangedAt);
        // Schedule times stay out of client packets. Clients never act on them.
        if (!clientPacket) {
            tag.putLong("LidCloseAt", lidCloseAt);
            tag.putLong("ReleaseAt", releaseAt);
        }
    }

    @Override
    protected void read(CompoundTag tag, HolderLookup.Provider registries, boolean clientPacket) {
        super.read(tag, registries, clientPacket);
        // A binding that fails to parse reads as unbound.
        binding = tag.contains("Binding")
                ? RiftBeaconBinding.CODEC.parse(NbtOps.INSTANCE, tag.get("Binding")).result().orElse(null) : null;
        lidOpen = tag.getBoolean("LidOpen");
        // A missing key gives -1, the same as a button whose lid never changed.
        lidChangedAt = tag.contains("LidChangedAt") ? tag.getLong("LidChangedAt") : -1;
        if (!clientPacket) {
            // Missing keys read as 0, which tick treats as already due.
            lidCloseAt = tag.getLong("LidCloseAt");
            releaseAt = tag.getLong("ReleaseAt");
        }
    }
}
