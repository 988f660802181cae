package uk.co.quaronix.aerowarptics.collapse;

import com.simibubi.create.AllBlocks;
import com.simibubi.create.api.stress.BlockStressValues;
import com.simibubi.create.content.kinetics.base.KineticBlockEntity;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Optional;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtUtils;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.Containers;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.MenuProvider;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.ExperienceOrb;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.decoration.ArmorStand;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.RecipeHolder;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.capabilities.Capabilities;
import net.neoforged.neoforge.fluids.FluidStack;
import net.neoforged.neoforge.fluids.capability.IFluidHandler;
import net.neoforged.neoforge.fluids.capability.templates.FluidTank;
import net.neoforged.neoforge.items.IItemHandler;
import net.neoforged.neoforge.items.ItemStackHandler;

import org.jetbrains.annotations.Nullable;

import software.bernie.geckolib.animatable.GeoBlockEntity;
import software.bernie.geckolib.animatable.instance.AnimatableInstanceCache;
import software.bernie.geckolib.animation.AnimatableManager;
import software.bernie.geckolib.util.GeckoLibUtil;

import uk.co.quaronix.aerowarptics.AWConfig;
import uk.co.quaronix.aerowarptics.advancement.AWCriteria;
import uk.co.quaronix.aerowarptics.airship.Airship;
import uk.co.quaronix.aerowarptics.airship.DrawnAboard;
import uk.co.quaronix.aerowarptics.client.AWClientHooks;
import uk.co.quaronix.aerowarptics.detector.SpatialWaveDetectorBlockEntity;
import uk.co.quaronix.aerowarptics.fold.FoldingRecipe;
import uk.co.quaronix.aerowarptics.hold.Holds;
import uk.co.quaronix.aerowarptics.modulator.RiftModulatorBlockEntity;
import uk.co.quaronix.aerowarptics.registry.AWBlockEntities;
import uk.co.quaronix.aerowarptics.registry.AWDamageTypes;
import uk.co.quaronix.aerowarptics.registry.AWFluids;
import uk.co.quaronix.aerowarptics.registry.AWItems;
import uk.co.quaronix.aerowarptics.registry.AWParticles;
import uk.co.quaronix.aerowarptics.registry.AWRecipeTypes;
import uk.co.quaronix.aerowarptics.registry.AWSounds;
import uk.co.quaronix.aerowarptics.stabiliser.SpatialStabiliserBlock;
import uk.co.quaronix.aerowarptics.trace.Trace;
import uk.co.quaronix.aerowarptics.weather.RiftStorm;

/**
 * The collapse cradle: holds a core, a heart and rift essence, runs the collapse ritual and
 * folds items, and remembers the last outcome.
 */
public class CollapseCradleBlockEntity extends KineticBlockEntity implements GeoBlockEntity, MenuProvider, RelicMaster {

    /** The core slot; a {@link uk.co.quaronix.aerowarptics.registry.AWItems#RIFT_CORE} sits here singly. */
    public static final int CORE = 0;
    /** The cup; a {@link uk.co.quaronix.aerowarptics.registry.AWItems#SCAR_HEART} sits here singly. */
    public static final int HEART = 1;
    /** What a finished run leaves. Automation cannot put anything in here. */
    public static final int OUTPUT = 2;
    public static final int SLOTS = 3;
    /**
     * The tank's capacity in millibuckets.
     */
    public static final int TANK_CAPACITY = 8000;

    /**
     * The ticks between routine syncs while a ritual or fold is running.
     */
    private static final int SYNC_INTERVAL = 10;
    /** How often the cradle rechecks its depot ring and stabilisers. */
    private static final int SURVEY_INTERVAL = 20;
    private static final int RESYNC_TICKS = 4;
    private static final int COVER_SAMPLES = 3;
    /** How long a flung item is trailed. */
    private static final int COMET_TICKS = 60;
    private static final int SETTLE_SLACK = 20;

    /** The collapse boom's volume. */
    private static final float BOOM_VOLUME = 8.0F;

    /** Client ticks the after-move takes once a run ends. */
    private static final int AFTER_TICKS = 40;

    private final AnimatableInstanceCache animationCache = GeckoLibUtil.createInstanceCache(this);

    /** The cradle's three cells: core, heart and output. */
    public static class Slots extends ItemStackHandler {
        public Slots() {
            super(SLOTS);
        }

        @Override
        public int getSlotLimit(int slot) {
            // The output holds up to 64 and the input cells up to 16.
            return slot == OUTPUT ? 64 : 16;
        }

        @Override
        protected int getStackLimit(int slot, ItemStack stack) {
            // A rift core in the core slot and a scar heart in the cup only ever sit singly.
            if ((slot == CORE && stack.is(AWItems.RIFT_CORE.get())) || (slot == HEART && stack.is(AWItems.SCAR_HEART.get()))) {
                return 1;
            }
            // Otherwise the smaller of the slot limit and the item's own stack size applies.
            return Math.min(getSlotLimit(slot), stack.getMaxStackSize());
        }

        @Override
        public boolean isItemValid(int slot, ItemStack stack) {
            // The output is never valid for insertion. The cradle fills it with setStackInSlot
            // instead.
            return slot != OUTPUT;
        }
    }

    private final Slots slots = new Slots() {
        @Override
        protected void onContentsChanged(int slot) {
            setChanged();
            // Only the server sends updates; client-side changes just mark the block entity dirty.
            if (CollapseCradleBlockEntity.this.level != null && !CollapseCradleBlockEntity.this.level.isClientSide) {
                CollapseCradleBlockEntity.this.sendData();
            }
        }
    };

    /** What automation sees: it can fill the core and heart while idle, and pull only the output. */
    private final IItemHandler automation = new IItemHandler() {
        @Override
        public int getSlots() {
            return SLOTS;
        }

        @Override
        public ItemStack getStackInSlot(int slot) {
            return slots.getStackInSlot(slot);
        }

        @Override
        public ItemStack insertItem(int slot, ItemStack stack, boolean simulate) {
            // Nothing goes in while the cradle is busy, so a run's core and heart cannot change
            // under it.
            if (busy() || slot == OUTPUT) {
                return stack;
            }
            return slots.insertItem(slot, stack, simulate);
        }

        @Override
        public ItemStack extractItem(int slot, int amount, boolean simulate) {
            // Only the output can be pulled out.
            return slot == OUTPUT ? slots.extractItem(slot, amount, simulate) : ItemStack.EMPTY;
        }

        @Override
        public int getSlotLimit(int slot) {
            return slots.getSlotLimit(slot);
        }

        @Override
        public boolean isItemValid(int slot, ItemStack stack) {
            return slot != OUTPUT;
        }
    };

    /** The rift-essence tank. */
    private final FluidTank tank = new FluidTank(TANK_CAPACITY, stack -> stack.getFluid() == AWFluids.RIFT_ESSENCE.get()) {
        @Override
        protected void onContentsChanged() {
            setChanged();
            if (CollapseCradleBlockEntity.this.level != null && !CollapseCradleBlockEntity.this.level.isClientSide) {
                CollapseCradleBlockEntity.this.sendData();
            }
        }
    };

    /** The one run this cradle is in, or null between runs. Server-only. */
    @Nullable private CollapseRitual ritual;
    /** The folding recipe in progress, or null. */
    @Nullable private ResourceLocation foldRecipe;
    /**
     * A positive foldLength means a fold is live; zero means no fold.
     */
    private int foldLength;
    private int foldElapsed;
    private int foldCount;
    private ItemStack foldResult = ItemStack.EMPTY;
    /** The most crafts one fold takes. */
    private static final int FOLD_BATCH = 16;
    /** How many folds this cradle has finished. */
    private int folds;
    /** Ticks after a collapse during which a new run is refused. */
    private int settling;
    @Nullable private ResourceLocation recipeId;

    /** What was taken off the depots, to be thrown back out if the run spits. */
    private final List<ItemStack> drawn = new ArrayList<>();
    /**
     * Kept in step with drawn, one position per offering.
     */
    private final List<BlockPos> drawnFrom = new ArrayList<>();

    /**
     * The essence accounting for a run: the full bill, what has been drained and what the tank
     * could not supply.
     */
    private int essenceTotal;
    private int essencePaid;

    private int essenceShort;

    /** The last redstone signal, so only a rising edge starts a run. */
    private boolean powered;

    /** Why the last attempt was refused. */
    private CollapseFailure lastFailure = CollapseFailure.NONE;
    /** The last finished run's outcome id, or "" while none applies. */
    private String lastOutcome = "";

    /** Re-anchors the hold every five seconds while a run is live. */
    private int holdTimer;

    /**
     * Counts down to the next routine sync.
     */
    private int syncTimer;

    /** Stabilisers reported last survey, for goggles and the panel. */
    private int stabilisers;
    /** Stabiliser imbalance from the last survey; 1 until one has run. */
    private double imbalance = 1.0;
    private int surveyTimer;
    /** The stabiliser reach last synced from the server. */
    private int stabiliserReach = 6;

    /** Offsets of the depots linked into the cradle's ring, as last seen. */
    private List<int[]> linkedDepots = new ArrayList<>();
    /** Counts down to the next ring check. */
    private int ringTimer;

    /** Whether the ritual was held on its last tick. */
    private boolean held;

    /** Where the ritual's instability is heading, from its last tick. Server-only. */
    private double heading;

    /** The last flung item, trailed with particles. Server-only, and not saved. */
    @Nullable private ItemEntity comet;
    private int cometTicks;

    private boolean syncedRunning;
    private boolean syncedFolding;
    private float syncedProgress;
    private float syncedInstability;
    /** How many collapses this cradle has finished. */
    private int collapses;

    /**
     * The client's own fold and ritual clock, advanced each tick and corrected by syncs.
     */
    private float clientElapsed;
    private float clientLastElapsed;
    private int clientLength;
    private boolean clientHeld;
    private float clientHeading;
    /** Client-side ring animation state, rebuilt from the synced run rather than saved. */
    private final CradleWorks.Rings rings = new CradleWorks.Rings();
    /** Client ticks since a run ended, counting up to {@link #AFTER_TICKS}. */
    private int clientAfter = AFTER_TICKS;
    /** Whether a first sync has arrived, so the initial load does not play the collapse effects. */
    private boolean clientKnown;
    /** Whether stray relic links have been dropped since load. */
    private boolean kineticsSettled;

    public CollapseCradleBlockEntity(BlockEntityType<?> type, BlockPos pos, BlockState state) {
        super(type, pos, state);
    }

    public CollapseCradleBlockEntity(BlockPos pos, BlockState state) {
        this(AWBlockEntities.COLLAPSE_CRADLE.get(), pos, state);
    }

    // ----- lifecycle --------------------------------------------------------

    @Override
    public void onLoad() {
        super.onLoad();
        // The cradle is registered again with DrawnAboard on every load.
        DrawnAboard.redraw(this);
        if (ritual != null) {
            ritual.resume();
        }
        // Re-arm a block tick after loading.
        if (level instanceof ServerLevel serverLevel) {
            // The block is given a tick one tick after load.
            serverLevel.scheduleTick(worldPosition, getBlockState().getBlock(), 1);
        }
    }

    // ----- accessors the menu and renderer share ----------------------------

    public IFluidHandler tank() {
        return tank;
    }

    public IItemHandler items() {
        return automation;
    }

    public FluidStack contents() {
        return tank.getFluid();
    }

    public ItemStack core() {
        return slots.getStackInSlot(CORE);
    }

    public ItemStack heart() {
        return slots.getStackInSlot(HEART);
    }

    public ItemStack output() {
        return slots.getStackInSlot(OUTPUT);
    }

    /**
     * What the cup presents: the core while there is one, otherwise whatever came out.
     */
    public ItemStack presented() {
        return core().isEmpty() ? output() : core();
    }

    public boolean running() {
        // The client reads the synced flag; the server reads whether a ritual object exists.
        return level != null && level.isClientSide ? syncedRunning : ritual != null;
    }

    public boolean folding() {
        // On the server, a positive fold length is what marks a fold as live.
        return level != null && level.isClientSide ? syncedFolding : foldLength > 0;
    }

    /** A running ritual and a fold lock the cradle alike, so two recipes never share one core or tank. */
    public boolean busy() {
        return running() || folding();
    }

    /** The fold's progress, 0..1. */
    public float foldProgress(float partialTick) {
        if (level != null && level.isClientSide) {
            // The client lerps between the previous and current tick; with no known length the
            // progress is 0.
            return !syncedFolding || clientLength <= 0 ? 0F
                    : Mth.clamp(Mth.lerp(partialTick, clientLastElapsed, clientElapsed) / clientLength, 0F, 1F);
        }
        return foldLength <= 0 ? 0F : Mth.clamp(foldElapsed / (float) foldLength, 0F, 1F);
    }

    public ItemStack foldResult() {
        return foldResult;
    }

    /** Finished folds. */
    public int folds() {
        return folds;
    }

    /** Ritual progress, 0..1. */
    public float progress() {
        return progress(1F);
    }

    /** On the client, lerped between the synced ticks. */
    public float progress(float partialTick) {
        if (level != null && level.isClientSide) {
            if (!syncedRunning) {
                return 0F;
            }
            // With no known length, the last synced progress is shown as it stands.
            return clientLength <= 0 ? syncedProgress
                    : Mth.clamp(Mth.lerp(partialTick, clientLastElapsed, clientElapsed) / clientLength, 0F, 1F);
        }
        return ritual == null ? 0F : (float) ritual.progress();
    }

    public boolean held() {
        return level != null && level.isClientSide ? clientHeld : held;
    }

    /** Where the ritual's instability is heading. */
    public float unrest() {
        return level != null && level.isClientSide ? clientHeading : (float) heading;
    }

    /** The items drawn from the depots for the running ritual. */
    public List<ItemStack> offerings() {
        return drawn;
    }

    /** Where each offering came from, parallel to {@link #offerings()}. */
    public List<BlockPos> offeringDepots() {
        return drawnFrom;
    }

    /** The running ritual's instability. */
    public float instability() {
        return level != null && level.isClientSide ? syncedInstability : ritual == null ? 0F : (float) ritual.instability();
    }

    /** Finished collapses, spat ones included. */
    public int collapses() {
        return collapses;
    }

    public CollapseFailure lastFailure() {
        return lastFailure;
    }

    /** The last finished run's outcome id, or "" while none applies. */
    public String lastOutcome() {
        return lastOutcome;
    }

    /**
     * The stabiliser reach: read from config on the server, and from the last sync on the client.
     */
    public int stabiliserReach() {
        // Without a level the last synced value is used, as on the client.
        return level == null || level.isClientSide ? stabiliserReach : AWConfig.COLLAPSE_STABILISER_REACH.get();
    }

    public List<int[]> linkedDepots() {
        // A read-only view; the ring check replaces the list rather than editing it.
        return Collections.unmodifiableList(linkedDepots);
    }

    /** A rift modulator beside the cradle, if any. */
    @Nullable
    public RiftModulatorBlockEntity modulator() {
        if (level == null) {
            return null;
        }
        // The first modulator found around the cradle is returned.
        for (BlockPos pos : CradleStructure.around(worldPosition)) {
            if (level.getBlockEntity(pos) instanceof RiftModulatorBlockEntity found) {
                return found;
            }
        }
        return null;
    }

    /** Client only: the ring animation state, updated in place each tick. */
    public CradleWorks.Rings rings() {
        return rings;
    }

    /** 0..1 over the after-move; pass the partial tick. */
    public float after(float partialTick) {
        // The partial tick is added only while the after-move is counting. For example, a count of
        // 20 and a partial of 0.5 give 20.5 / 40 ≈ 0.51, and a finished count gives exactly 1.
        return Math.min(1F, (clientAfter + (clientAfter < AFTER_TICKS ? partialTick : 0F)) / AFTER_TICKS);
    }

    /**
     * Whether the cup is catching a settled result during the after-move.
     */
    public boolean catching() {
        // Only a settled outcome is caught in the cup.
        return clientAfter < AFTER_TICKS && CollapseRules.Outcome.SETTLED.id().equals(lastOutcome);
    }

    // ----- putting things in ------------------------------------------------

    /**
     * Puts the player's held stack into the heart or core slot; false if nothing went in.
     */
    boolean putIn(Player player, InteractionHand hand) {
        if (busy()) {
            return false;
        }
        ItemStack held = player.getItemInHand(hand);
        int slot = cupFirst(held) ? HEART : CORE;
        // A copy is inserted, and the hand is changed only if at least one item actually went in.
        ItemStack left = slots.insertItem(slot, held.copy(), false);
        if (left.getCount() == held.getCount()) {
            return false;
        }
        player.setItemInHand(hand, left);
        return true;
    }

    /**
     * Whether {@code stack} goes into the cup: a scar heart always, and anything unlike the core
     * already in place.
     */
    boolean cupFirst(ItemStack stack) {
        // An item matching the core already in place goes to the core slot, so cores stack there
        // and anything else goes to the cup.
        return stack.is(AWItems.SCAR_HEART.get())
                || (!core().isEmpty() && !ItemStack.isSameItemSameComponents(core(), stack));
    }

    public Slots slots() {
        return slots;
    }

    /**
     * Drops everything held, drawn offerings included, and stops any run.
     */
    void dropContents() {
        if (level == null) {
            return;
        }
        // Drawn offerings and all three slots are gathered first and dropped as copies, then
        // everything is cleared and any run or fold is ended.
        List<ItemStack> all = new ArrayList<>(drawn);
        for (int i = 0; i < SLOTS; i++) {
            all.add(slots.getStackInSlot(i));
        }
        for (ItemStack stack : all) {
            if (!stack.isEmpty()) {
                Containers.dropItemStack(level, worldPosition.getX() + 0.5, worldPosition.getY() + 1D,
                        worldPosition.getZ() + 0.5, stack.copy());
            }
        }
        drawn.clear();
        drawnFrom.clear();
        for (int i = 0; i < SLOTS; i++) {
            slots.setStackInSlot(i, ItemStack.EMPTY);
        }
        ritual = null;
        clearFold();
    }

    // ----- the ticks --------------------------------------------------------

    @Override
    public void tick() {
        // A cradle left behind by its airship does nothing, not even the kinetic tick.
        if (Airship.orphaned(this)) {
            return;
        }
        super.tick();
        if (level == null) {
            return;
        }
        // settleKinetics returns on its own on the client.
        settleKinetics();

        if (level.isClientSide) {
            clientLastElapsed = clientElapsed;
            // The client clock runs while the ritual is running and not held, or while folding,
            // and stops at the length.
            if ((syncedRunning && !clientHeld || syncedFolding) && clientElapsed < clientLength) {
                clientElapsed += 1F;
            }
            rings.tick(getSpeed(), progress(1F), syncedRunning, syncedFolding ? foldProgress(1F) : -1D);
            // The after-move starts once the rings have parked.
            if (!syncedRunning && clientAfter < AFTER_TICKS && (clientAfter > 0 || rings.parked())) {
                clientAfter++;
            }
            AWClientHooks.tickCradle(this);
            return;
        }

        if (level instanceof ServerLevel serverLevel) {
            if (settling > 0) {
                settling--;
            }
            // The ring is checked every SURVEY_INTERVAL ticks even while idle, so the panel's
            // depot list stays current.
            if (--ringTimer <= 0) {
                ringTimer = SURVEY_INTERVAL;
                lookAtRing(serverLevel);
            }
            // A live ritual takes the tick ahead of a fold, and only one runs per tick.
            if (ritual != null) {
                runRitual(serverLevel);
            } else if (foldLength > 0) {
                runFold(serverLevel);
            }
            if (comet != null) {
                trail(serverLevel);
            }
        }
    }

    /**
     * The redstone input: a rising edge starts the cradle.
     */
    void signal(boolean now) {
        // Only a change from off to on starts anything; holding the signal on does nothing more.
        boolean rising = now && !powered;
        powered = now;
        setChanged();
        if (rising && level instanceof ServerLevel serverLevel) {
            begin(serverLevel);
        }
    }

    /**
     * Started from the panel by {@code by}.
     */
    public void start(ServerPlayer by) {
        if (level instanceof ServerLevel serverLevel) {
            Trace.log("collapse", "cradle at {} started from its panel by {}",
                    Trace.pos(worldPosition), Trace.who(by));
            begin(serverLevel);
        }
    }

    /**
     * Starts a collapse if the core slot is empty or holds a collapse core, and a fold otherwise.
     */
    private void begin(ServerLevel serverLevel) {
        // An empty core goes the collapse way, so its refusal comes from the collapse preflight.
        if (core().isEmpty() || collapseCore(serverLevel, core())) {
            beginCollapse(serverLevel);
        } else {
            beginFold(serverLevel);
        }
    }

    /** Whether any collapse recipe takes {@code stack} as its core. */
    private static boolean collapseCore(ServerLevel serverLevel, ItemStack stack) {
        // The core counts as a collapse core if any collapse recipe accepts it, whatever the heart
        // and depots hold.
        for (RecipeHolder<CollapseRecipe> recipe : serverLevel.getRecipeManager().getAllRecipesFor(
                AWRecipeTypes.COLLAPSE.getType())) {
            if (recipe.value().core().test(stack)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Whether the cradle is on an airship or inside a hold plot.
     */
    private boolean aboard(ServerLevel serverLevel) {
        return Airship.containing(this) != null || Holds.inPlot(serverLevel, worldPosition);
    }

    private record CollapsePlan(CollapseFailure failure, Optional<RecipeHolder<CollapseRecipe>> recipe) {}

    /** What {@link #beginCollapse} would say right now, with the recipe it found. */
    private CollapsePlan collapsePlan(ServerLevel serverLevel) {
        Optional<RecipeHolder<CollapseRecipe>> found = findRecipe(serverLevel);
        CollapseRecipe recipe = found.map(RecipeHolder::value).orElse(null);
        double minimum = recipe == null ? 0D : recipe.driveTier().minimumRpm();
        return new CollapsePlan(CollapseRules.preflight(new CollapseRules.Preflight(
                busy() || settling > 0,
                aboard(serverLevel),
                !core().isEmpty(),
                !heart().isEmpty(),
                recipe != null,
                tank.getFluidAmount(),
                recipe == null ? 0 : recipe.essence(),
                getSpeed(),
                minimum)), found);
    }

    private void beginCollapse(ServerLevel serverLevel) {
        CollapsePlan plan = collapsePlan(serverLevel);
        Optional<RecipeHolder<CollapseRecipe>> found = plan.recipe();
        CollapseRecipe recipe = found.map(RecipeHolder::value).orElse(null);
        double minimum = recipe == null ? 0D : recipe.driveTier().minimumRpm();
        CollapseFailure refusal = plan.failure();
        if (refusal.isFailure()) {
            lastFailure = refusal;
            Trace.log("collapse", "cradle at {} refused: {} (core {}, heart {}, recipe {}, essence {}/{} mB, speed {} of {} rpm)",
                    Trace.pos(worldPosition), refusal.getSerializedName(),
                    core().isEmpty() ? "none" : core().getItem(), heart().isEmpty() ? "none" : heart().getItem(),
                    found.map(holder -> holder.id().toString()).orElse("none"),
                    tank.getFluidAmount(), recipe == null ? 0 : recipe.essence(),
                    Math.abs(getSpeed()), minimum);
            serverLevel.playSound(null, worldPosition, AWSounds.WARP_FAILED.get(), SoundSource.BLOCKS, 0.6F, 1.2F);
            sendData();
            return;
        }

        drawn.clear();
        drawnFrom.clear();
        List<ItemStack> offerings = new ArrayList<>();
        List<IItemHandler> from = new ArrayList<>();
        List<BlockPos> at = new ArrayList<>();
        depots(serverLevel, offerings, from, at);

        List<ItemStack> copy = new ArrayList<>();
        for (ItemStack stack : offerings) {
            copy.add(stack.copy());
        }
        // Work out on copies what the recipe takes, then pull that much from each depot.
        recipe.takeOfferings(copy, false);

        for (int i = 0; i < from.size(); i++) {
            // The copies show what the recipe would consume. The difference from the original
            // count is the amount pulled from that depot's slot 0.
            int used = offerings.get(i).getCount() - copy.get(i).getCount();
            if (used > 0) {
                ItemStack taken = from.get(i).extractItem(0, used, false);
                // What the depot actually gave up is recorded, together with where it came from,
                // so a spat run can throw back exactly that.
                drawn.add(taken);
                drawnFrom.add(at.get(i));
            }
        }

        recipeId = found.get().id();
        essenceTotal = recipe.essence();
        essencePaid = 0;
        essenceShort = 0;
        boolean storm = RiftStorm.ragingOver(serverLevel);
        // The ritual's length comes from the recipe's duration, and a storm raging over the cradle
        // changes it.
        ritual = new CollapseRitual(CollapseRules.ritualTicks(recipe.getProcessingDuration(), storm));
        lastFailure = CollapseFailure.NONE;
        lastOutcome = "";
        holdTimer = 0;
        surveyTimer = 0;
        held = false;
        heading = 0D;
        Trace.log("collapse", "cradle at {} began {}: {} offering(s) drawn, {} mB to burn over {}t{}",
                Trace.pos(worldPosition), recipeId, drawn.size(), essenceTotal, ritual.length(),
                storm ? " (shortened by a storm)" : "");
        serverLevel.playSound(null, worldPosition, AWSounds.COLLAPSE_SPIN_UP.get(), SoundSource.BLOCKS, 2F, 1F);
        sync(true);
    }

    private void runRitual(ServerLevel serverLevel) {
        CollapseRitual current = ritual;
        CollapseRecipe recipe = recipe(serverLevel);
        // The ritual is read into a local first. A recipe missing by its id spits the run, and
        // finish still consumes the heart.
        if (current == null || recipe == null) {
            // The recipe is gone (e.g. removed by a datapack mid-run), so everything is spat out.
            Trace.log("collapse", "cradle at {}: its recipe {} is gone; spitting", Trace.pos(worldPosition), recipeId);
            finish(serverLevel, CollapseRules.Outcome.SPAT, null);
            return;
        }

        if (--holdTimer <= 0) {
            // Every 100 ticks, which is five seconds at 20 ticks a second.
            holdTimer = 100;
            Holds.holdGround(serverLevel, worldPosition);
        }
        if (--surveyTimer <= 0) {
            surveyTimer = SURVEY_INTERVAL;
            survey(serverLevel);
        }

        // Essence is paid for the progress made, not for the time passed.
        double due = CollapseRules.essenceDue(current.progress()) * essenceTotal;
        // Essence is billed against progress, not time. What is already paid and what was already
        // found short are both subtracted, so a shortfall is counted once and never owed again.
        // For example, with 1000 mB total, a due of 250, 200 paid and 30 short, 20 mB is owed this
        // tick.
        int owed = (int) Math.floor(due) - essencePaid - essenceShort;
        if (owed > 0) {
            int paid = tank.drain(owed, IFluidHandler.FluidAction.EXECUTE).getAmount();
            essencePaid += paid;
            essenceShort += owed - paid;
        }
        // The shortfall as a share of the whole bill; a recipe costing nothing gives 0 rather than
        // dividing by zero. For example, 50 mB short of 1000 gives 0.05.
        double shortfall = essenceTotal <= 0 ? 0D : essenceShort / (double) essenceTotal;

        double speed = Math.abs(getSpeed());
        CollapseRitual.Conditions now = new CollapseRitual.Conditions(speed,
                recipe.driveTier().minimumRpm(), recipe.driveTier().optimalRpm(), RiftStorm.ragingOver(serverLevel),
                shortfall, stabilisers, imbalance);
        CollapseRules.Phase before = current.phase();
        boolean wasHeld = held;
        CollapseRitual.Step step = current.tick(now,
                AWConfig.COLLAPSE_RESUME_GRACE.get(), CollapseInstability.Settings.DEFAULT);
        // The heading is recomputed every tick for the panel and client, from the same conditions
        // the tick used.
        heading = current.heading(now, CollapseInstability.Settings.DEFAULT);

        if (step == CollapseRitual.Step.COMPLETE) {
            CollapseRules.Outcome outcome = CollapseRules.outcome(current.instability(),
                    AWConfig.COLLAPSE_SETTLE_BELOW.get(), AWConfig.COLLAPSE_SPIT_ABOVE.get());
            Trace.log("collapse",
                    "cradle at {} collapsed {}: instability {} ({} stabiliser(s), imbalance {}, speed {} of {} rpm, storm {}, short {} mB)",
                    Trace.pos(worldPosition), outcome.id(), Trace.num(current.instability()),
                    stabilisers, Trace.num(imbalance), speed, recipe.driveTier().optimalRpm(),
                    now.storm(), essenceShort);
            finish(serverLevel, outcome, recipe);
            return;
        }
        held = step == CollapseRitual.Step.HELD;
        // Entities are pulled only while the ritual is advancing, not while it is held.
        if (!held) {
            draw(serverLevel, current.progress());
        }
        if (held) {
            // Logged only when it changes, not every held tick.
            Trace.changed("cradle:" + worldPosition.asLong(), "collapse",
                    "cradle at {} held at {}%: speed {} of a {} rpm minimum",
                    Trace.pos(worldPosition), Math.round(current.progress() * 100D), speed, recipe.driveTier().minimumRpm());
        }

        // The state is sent every SYNC_INTERVAL ticks, and also at once when the ritual becomes
        // held or free or changes phase.
        if (--syncTimer <= 0 || held != wasHeld || before != current.phase()) {
            sync(false);
        }
    }

    // ----- folding ----------------------------------------------------------

    /** What a fold would do right now: the refusal, recipe, craft count, essence, length and result. */
    public record FoldPlan(CollapseFailure failure, @Nullable RecipeHolder<FoldingRecipe> recipe,
                           int count, int essence, int ticks, ItemStack result) {}

    public FoldPlan foldPlan(ServerLevel serverLevel) {
        List<ItemStack> held = List.of(core(), heart());
        // Simulated take: the first folding recipe the core and heart satisfy.
        RecipeHolder<FoldingRecipe> recipe = null;
        for (RecipeHolder<FoldingRecipe> candidate : serverLevel.getRecipeManager()
                .getAllRecipesFor(AWRecipeTypes.FOLDING.getType())) {
            if (candidate.value().take(held, true)) {
                recipe = candidate;
                break;
            }
        }
        FoldingRecipe folding = recipe == null ? null : recipe.value();
        // Crafts are capped at FOLD_BATCH.
        int crafts = folding == null ? 0 : folding.crafts(held, FOLD_BATCH);
        ItemStack result = ItemStack.EMPTY;
        if (folding != null && !folding.getRollableResultsAsItemStacks().isEmpty()) {
            result = folding.getRollableResultsAsItemStacks().get(0);
        }
        ItemStack out = output();
        // Without a known result, room is not a limit and stands at a full batch. Otherwise
        // CradleFold.room works it out from the output's count, whether the result stacks with it,
        // and the smaller of the slot limit and the result's stack size.
        int room = result.isEmpty() ? FOLD_BATCH : CradleFold.room(
                out.getCount(), out.isEmpty() || ItemStack.isSameItemSameComponents(out, result),
                result.getCount(), Math.min(slots.getSlotLimit(OUTPUT), result.getMaxStackSize()));
        int per = folding == null ? 0 : folding.essence();
        CradleFold.Preflight roll = new CradleFold.Preflight(
                busy() || settling > 0, aboard(serverLevel), !core().isEmpty(),
                crafts, room, tank.getFluidAmount(), per,
                getSpeed(), AWConfig.COLLAPSE_FOLD_MINIMUM_SPEED.get());
        CollapseFailure failure = CradleFold.preflight(roll);
        // A refused plan carries zero crafts and zero essence.
        int count = failure.isFailure() ? 0 : CradleFold.count(roll);
        // The shown result covers every craft. For example, 2 items a craft over 5 crafts shows
        // 10, and a refused plan still shows one craft's worth.
        return new FoldPlan(failure, recipe, count, count * per,
                folding == null ? 0 : CradleFold.ticks(folding.getProcessingDuration()),
                result.isEmpty() ? ItemStack.EMPTY : result.copyWithCount(result.getCount() * Math.max(1, count)));
    }

    private void beginFold(ServerLevel serverLevel) {
        FoldPlan plan = foldPlan(serverLevel);
        if (plan.failure().isFailure() || plan.recipe() == null) {
            lastFailure = plan.failure().isFailure() ? plan.failure() : CollapseFailure.NO_FOLD;
            Trace.log("fold", "cradle at {} refused a fold: {} (arms {}, cup {}, recipe {}, "
                            + "essence {} mB, speed {} of {} rpm, output {})",
                    Trace.pos(worldPosition), lastFailure.getSerializedName(),
                    core(), heart(), plan.recipe() == null ? "none" : plan.recipe().id(),
                    tank.getFluidAmount(), Math.abs(getSpeed()),
                    AWConfig.COLLAPSE_FOLD_MINIMUM_SPEED.get(), output());
            serverLevel.playSound(null, worldPosition, AWSounds.WARP_FAILED.get(), SoundSource.BLOCKS, 0.6F, 1.4F);
            sendData();
            return;
        }
        // The essence for the whole fold is paid up front.
        if (plan.essence() > 0) {
            tank.drain(plan.essence(), IFluidHandler.FluidAction.EXECUTE);
        }
        foldRecipe = plan.recipe().id();
        foldCount = plan.count();
        foldLength = plan.ticks();
        foldElapsed = 0;
        foldResult = plan.result();
        lastFailure = CollapseFailure.NONE;
        lastOutcome = "";
        Trace.log("fold", "cradle at {} began folding {}: {} craft(s) of {} for {} mB over {}t",
                Trace.pos(worldPosition), foldRecipe, foldCount, core().getItem(), plan.essence(), foldLength);
        serverLevel.playSound(null, worldPosition, SoundEvents.PISTON_EXTEND, SoundSource.BLOCKS, 0.7F, 0.6F);
        sync(true);
    }

    private void runFold(ServerLevel serverLevel) {
        foldElapsed++;
        // Math.round on a double gives a long, compared here against the int tick count. For
        // example, a length of 41 plays the effect at tick 21; a length of 1 plays it on the
        // finishing tick.
        if (foldElapsed == Math.round(foldLength * 0.5)) {
            Vec3 at = point();
            serverLevel.playSound(null, at.x, at.y, at.z, AWSounds.COLLAPSE_FOLD.get(), SoundSource.BLOCKS, 0.9F, 1.5F);
            serverLevel.sendParticles(AWParticles.RIFT_SPARK.get(), at.x, at.y, at.z, 24, 0.15D, 0.15D, 0.15D, 0.2D);
        }
        if (foldElapsed >= foldLength) {
            finishFold(serverLevel);
        } else if (--syncTimer <= 0) {
            sync(false);
        }
    }

    private void finishFold(ServerLevel serverLevel) {
        // Filtered by type before the unchecked cast, so a reused id yields no recipe rather than
        // a cast failure.
        RecipeHolder<FoldingRecipe> recipe = foldRecipe == null ? null
                : serverLevel.getRecipeManager().byKey(foldRecipe)
                        .filter(found -> found.value() instanceof FoldingRecipe)
                        .map(found -> (RecipeHolder<FoldingRecipe>) found)
                        .orElse(null);
        ItemStack core = core().copy();
        ItemStack heart = heart().copy();
        int made = 0;
        // If the recipe id no longer resolves, the slots are left untouched and the essence paid
        // at the start stays spent.
        if (recipe != null) {
            // Craft up to the planned count, on copies of the inputs.
            List<ItemStack> inputs = new ArrayList<>(List.of(core, heart));
            ItemStack out = output().copy();
            // take(inputs, false) consumes from the copies. The loop stops at the planned count or
            // as soon as the inputs run out.
            while (made < foldCount && recipe.value().take(inputs, false)) {
                for (ItemStack result : recipe.value().rollResults(serverLevel.random)) {
                    out = merge(serverLevel, out, result);
                }
                made++;
            }
            // Whatever is left of the copied inputs goes back into the slots, even when fewer
            // crafts were made than planned.
            slots.setStackInSlot(CORE, inputs.get(0));
            slots.setStackInSlot(HEART, inputs.get(1));
            slots.setStackInSlot(OUTPUT, out);
        }
        Trace.log("fold", "cradle at {} folded {} of {} craft(s) of {}", Trace.pos(worldPosition), made, foldCount, foldRecipe);
        clearFold();
        folds++;
        // "folded" is shown only when something was made; otherwise no outcome is shown.
        lastOutcome = made > 0 ? "folded" : "";
        if (made > 0) {
            AWCriteria.foldCompleted(serverLevel, worldPosition, made);
            serverLevel.playSound(null, worldPosition, SoundEvents.PISTON_CONTRACT, SoundSource.BLOCKS, 0.7F, 0.7F);
            serverLevel.playSound(null, worldPosition, SoundEvents.AMETHYST_BLOCK_CHIME, SoundSource.BLOCKS, 1.2F, 0.8F);
        }
        sync(true);
    }

    private void clearFold() {
        foldRecipe = null;
        foldLength = 0;
        foldElapsed = 0;
        foldCount = 0;
        foldResult = ItemStack.EMPTY;
    }

    /** Stacks a result onto {@code into} and throws out whatever does not fit. */
    private ItemStack merge(ServerLevel serverLevel, ItemStack into, ItemStack result) {
        if (result.isEmpty()) {
            return into;
        }
        if (into.isEmpty()) {
            return result.copy();
        }
        if (ItemStack.isSameItemSameComponents(into, result)) {
            // Filling stops at the stack's own maximum size. Whatever does not fit is thrown from
            // the spout.
            int moved = Math.min(result.getCount(), into.getMaxStackSize() - into.getCount());
            into.grow(moved);
            if (moved < result.getCount()) {
                throwOut(serverLevel, spout(), result.copyWithCount(result.getCount() - moved), 0.2D, false);
            }
            return into;
        }
        // A different item than the one already in the output is thrown out.
        throwOut(serverLevel, spout(), result, 0.2D, false);
        return into;
    }

    /** Where thrown items leave the cradle. */
    private Vec3 spout() {
        return Vec3.atBottomCenterOf(worldPosition).add(0D, CollapseChoreography.SPOUT, 0D);
    }

    /**
     * Pulls loose entities around the cradle in toward its axis as the ritual builds.
     */
    private void draw(ServerLevel serverLevel, double progress) {
        int range = AWConfig.COLLAPSE_PULL_RANGE.get();
        double strength = CollapseChoreography.pull(progress);
        if (range <= 0 || strength <= 0D) {
            return;
        }
        double cap = CollapseChoreography.pullCap(progress);
        double axisX = worldPosition.getX() + 0.5D;
        double axisZ = worldPosition.getZ() + 0.5D;
        // The box covers the full range; the falloff is handled per entity below.
        AABB around = new AABB(worldPosition).inflate(range, 3D, range).move(0D, 2D, 0D);
        for (Entity entity : serverLevel.getEntities((Entity) null, around, CollapseCradleBlockEntity::pullable)) {
            double toX = axisX - entity.getX();
            double toZ = axisZ - entity.getZ();
            // The pull falls off with horizontal distance to the axis alone.
            double reach = CollapseChoreography.pullReach(Math.sqrt(toX * toX + toZ * toZ), range);
            if (reach <= 0D) {
                continue;
            }
            Vec3 velocity = entity.getDeltaMovement();
            double[] steered = CollapseChoreography.pulled(velocity.x, velocity.z, toX, toZ, strength * reach, cap);
            // Vertical speed is kept, so the pull never lifts or drops anything.
            entity.setDeltaMovement(steered[0], velocity.y, steered[1]);
            entity.hasImpulse = true;
        }
    }

    /**
     * What the pull moves: anything movable that is not a player.
     */
    private static boolean pullable(Entity entity) {
        // Players are left out of the pull, but the blast still moves them.
        return movable(entity) && !(entity instanceof Player);
    }

    /**
     * What the blast moves: live, physical items, experience orbs and living entities other than
     * armor stands, not riding anything.
     */
    private static boolean movable(Entity entity) {
        return entity.isAlive() && !entity.isSpectator() && !entity.isPassenger() && !entity.noPhysics
                && (entity instanceof ItemEntity || entity instanceof ExperienceOrb
                        || entity instanceof LivingEntity && !(entity instanceof ArmorStand));
    }

    // ----- the end ----------------------------------------------------------

    private void finish(ServerLevel serverLevel, CollapseRules.Outcome outcome, @Nullable CollapseRecipe recipe) {
        // The heart is spent whatever the outcome, spat runs included. The switch below decides
        // what happens to the core and to the drawn offerings.
        slots.extractItem(HEART, 1, false);
        Vec3 over = point();
        Vec3 spout = spout();
        blast(serverLevel, outcome);
        // No recipe means nothing is made; this is the case when the run is spat because its
        // recipe is gone.
        List<ItemStack> made = recipe == null ? List.of() : recipe.rollResults(serverLevel.random);
        switch (outcome) {
            case SETTLED -> {
                slots.extractItem(CORE, 1, false);
                ItemStack out = output().copy();
                for (ItemStack result : made) {
                    out = merge(serverLevel, out, result);
                }
                slots.setStackInSlot(OUTPUT, out);
            }
            case FLUNG -> {
                slots.extractItem(CORE, 1, false);
                for (ItemStack result : made) {
                    fling(serverLevel, spout, result);
                }
            }
            // Only a spat run gives anything back: the core and every drawn offering are thrown
            // from the spout. Settled and flung runs keep the offerings.
            case SPAT -> {
                throwOut(serverLevel, spout, slots.extractItem(CORE, 1, false), 0.55D, false);
                for (ItemStack stack : drawn) {
                    throwOut(serverLevel, spout, stack, 0.55D, false);
                }
            }
            default -> { }
        }
        drawn.clear();
        drawnFrom.clear();
        ritual = null;
        recipeId = null;
        held = false;
        heading = 0D;
        // Sixty ticks of settling; while this counts down, both preflights treat the cradle as
        // busy.
        settling = 60;
        lastOutcome = outcome.id();
        collapses++;

        serverLevel.playSound(null, over.x, over.y, over.z, AWSounds.COLLAPSE_BOOM.get(), SoundSource.BLOCKS, BOOM_VOLUME, 1F);
        serverLevel.playSound(null, over.x, over.y, over.z, SoundEvents.GENERIC_EXPLODE.value(), SoundSource.BLOCKS,
                outcome == CollapseRules.Outcome.SPAT ? 6F : 4F, 0.5F);
        serverLevel.playSound(null, over.x, over.y, over.z, SoundEvents.LIGHTNING_BOLT_THUNDER, SoundSource.BLOCKS, 6F, 0.6F);
        // This switch has no default, so adding an outcome constant stops this from compiling
        // until a sound is chosen for it.
        serverLevel.playSound(null, over.x, over.y, over.z, switch (outcome) {
            case SETTLED -> AWSounds.COLLAPSE_SETTLE.get();
            case FLUNG -> AWSounds.COLLAPSE_FLING.get();
            case SPAT -> AWSounds.COLLAPSE_SPIT.get();
        }, SoundSource.BLOCKS, 2.5F, 1F);
        serverLevel.sendParticles(AWParticles.RIFT_SPARK.get(), over.x, over.y, over.z, 60, 0.4D, 0.4D, 0.4D, 0.35D);
        SpatialWaveDetectorBlockEntity.announce(serverLevel, body());
        AWCriteria.collapseFinished(serverLevel, worldPosition, outcome.id());
        sync(true);
    }

    // ----- the comet --------------------------------------------------------

    /**
     * Throws a result out glowing in a random direction, and trails it as the comet. The comet
     * is not saved.
     */
    private void fling(ServerLevel serverLevel, Vec3 from, ItemStack stack) {
        int range = AWConfig.COLLAPSE_FLING_RANGE.get();
        double angle = serverLevel.random.nextDouble() * Math.PI * 2D;
        // Reach runs from 2 up to, but not reaching, the configured range. A range of 2 or less
        // always gives 2.
        double reach = 2D + serverLevel.random.nextDouble() * Math.max(0, range - 2);
        // For example, a reach of 10 gives sqrt(0.8) × 0.9 ≈ 0.80 horizontally and 0.45 + 0.2 =
        // 0.65 upward.
        double speed = Math.sqrt(reach * 0.08D) * 0.9D;
        ItemEntity entity = new ItemEntity(serverLevel, from.x, from.y + 0.5D, from.z, stack.copy());
        entity.setDeltaMovement(Math.cos(angle) * speed, 0.45D + reach * 0.02D, Math.sin(angle) * speed);
        entity.setGlowingTag(true);
        // A flung result does not despawn.
        entity.setUnlimitedLifetime();
        entity.setDefaultPickUpDelay();
        serverLevel.addFreshEntity(entity);
        // Only the latest flung item is trailed; an earlier comet is replaced.
        comet = entity;
        cometTicks = COMET_TICKS;
        Trace.log("collapse", "cradle at {} flung {} about {} blocks",
                Trace.pos(worldPosition), stack.getItem(), Trace.num(reach));
    }

    /**
     * Trails particles behind the comet until it lands or its time runs out, then ends with a burst.
     */
    private void trail(ServerLevel serverLevel) {
        ItemEntity flying = comet;
        // The countdown only runs while the comet is alive, because the check stops at the first
        // true condition. A landing counts only once the count is below 55, so the first five
        // trail ticks ignore the ground the item was thrown from.
        if (flying == null || !flying.isAlive() || --cometTicks <= 0 || flying.onGround() && cometTicks < 55) {
            if (flying != null && flying.isAlive()) {
                serverLevel.sendParticles(ParticleTypes.END_ROD, flying.getX(), flying.getY() + 0.2D, flying.getZ(), 12, 0.15D, 0.1D, 0.15D, 0.06D);
            }
            comet = null;
            return;
        }
        serverLevel.sendParticles(AWParticles.RIFT_SPARK.get(), flying.getX(), flying.getY() + 0.2D, flying.getZ(), 4, 0.08D, 0.08D, 0.08D, 0.02D);
        serverLevel.sendParticles(ParticleTypes.END_ROD, flying.getX(), flying.getY() + 0.2D, flying.getZ(), 1, 0.02D, 0.02D, 0.02D, 0D);
    }

    private void throwOut(ServerLevel serverLevel, Vec3 from, ItemStack stack, double spread, boolean glowing) {
        if (stack.isEmpty()) {
            return;
        }
        ItemEntity entity = new ItemEntity(serverLevel, from.x, from.y, from.z, stack.copy());
        double angle = serverLevel.random.nextDouble() * Math.PI * 2D;
        entity.setDeltaMovement(Math.cos(angle) * spread, 0.35D, Math.sin(angle) * spread);
        entity.setGlowingTag(glowing);
        entity.setDefaultPickUpDelay();
        serverLevel.addFreshEntity(entity);
    }

    // ----- the blast --------------------------------------------------------

    /**
     * Knocks back everything movable within the blast range and, where the outcome does harm,
     * hurts living things, both scaled by how much of them can see the point.
     */
    private void blast(ServerLevel serverLevel, CollapseRules.Outcome outcome) {
        int range = AWConfig.COLLAPSE_BLAST_RANGE.get();
        if (range <= 0) {
            return;
        }
        Vec3 point = point();
        double most = AWConfig.COLLAPSE_BLAST_DAMAGE.get();
        DamageSource harm = CollapseChoreography.harmShare(outcome) > 0D && most > 0D
                ? AWDamageTypes.collapse(serverLevel, point) : null;
        int knocked = 0;
        int hurt = 0;
        // The cube is only a coarse filter; the knockback falloff decides who is actually moved.
        for (Entity entity : serverLevel.getEntities((Entity) null, new AABB(point, point).inflate(range), CollapseCradleBlockEntity::movable)) {
            // Creative players who are flying are neither pushed nor hurt.
            if (entity instanceof Player player && player.isCreative() && player.getAbilities().flying) {
                continue;
            }
            // Measured from the centre of the entity's box.
            double distance = entity.getBoundingBox().getCenter().distanceTo(point);
            double push = CollapseChoreography.knockback(distance, range, outcome);
            if (push <= 0D) {
                continue;
            }
            double cover = seen(point, entity);
            double awayX = entity.getX() - point.x;
            double awayZ = entity.getZ() - point.z;
            double across = Math.sqrt(awayX * awayX + awayZ * awayZ);
            // Nearly zero horizontal distance would make the direction divide by zero.
            if (across < 1.0E-3D) { // straight above or below the point: pick a random direction
                double angle = serverLevel.random.nextDouble() * Math.PI * 2D;
                awayX = Math.cos(angle);
                awayZ = Math.sin(angle);
                across = 1D;
            }
            // Fully covered entities still take about a third of the knockback.
            double softened = 0.35D + 0.65D * cover;
            entity.push(awayX / across * push * softened, CollapseChoreography.knockUp(distance, range) * softened,
                    awayZ / across * push * softened);
            entity.hurtMarked = true; // sends the new velocity to the client
            knocked++;
            if (harm != null && entity instanceof LivingEntity living) {
                // Damage scales with cover and has no floor, so an entity fully hidden from the
                // point takes no damage.
                float amount = (float) (CollapseChoreography.damage(distance, range, most, outcome) * cover);
                if (amount > 0F && living.hurt(harm, amount)) {
                    hurt++;
                }
            }
        }
        Trace.log("collapse", "cradle at {} blast ({}): {} knocked back, {} hurt, within {} blocks",
                Trace.pos(worldPosition), outcome.id(), knocked, hurt, range);
    }

    /** The point over the cradle where the collapse happens. */
    private Vec3 point() {
        // CENTRE is 1 + 15/16 blocks above the cradle's floor.
        return Vec3.atBottomCenterOf(worldPosition).add(0D, CollapseChoreography.CENTRE, 0D);
    }

    /** The cradle's body in world space. */
    private AABB body() {
        double[] box = CradleStructure.box();
        // The six values are read as the minimum x, y and z, then the maximum x, y and z, relative
        // to the cradle.
        return new AABB(worldPosition.getX() + box[0], worldPosition.getY() + box[1], worldPosition.getZ() + box[2],
                worldPosition.getX() + box[3], worldPosition.getY() + box[4], worldPosition.getZ() + box[5]);
    }

    /** The share of {@code entity}'s bulk with a clear line back to the point. */
    private double seen(Vec3 point, Entity entity) {
        AABB body = body();
        AABB box = entity.getBoundingBox();
        int clear = 0;
        int total = 0;
        // This is a 4 by 4 by 4 grid of 64 samples. The fractions 0, 1/3, 2/3 and 1 put samples on
        // the box's faces and corners as well as inside it.
        for (int ix = 0; ix <= 3; ix++) {
            for (int iy = 0; iy <= 3; iy++) {
                for (int iz = 0; iz <= 3; iz++) {
                    Vec3 sample = new Vec3(Mth.lerp(ix / 3D, box.minX, box.maxX),
                            Mth.lerp(iy / 3D, box.minY, box.maxY), Mth.lerp(iz / 3D, box.minZ, box.maxZ));
                    total++;
                    // Only the stretch from the sample to where the line enters the cradle's body
                    // is checked for blocks, nudged back so it does not stop on the body itself.
                    Optional<Vec3> meets = body.clip(sample, point);
                    if (meets.isEmpty()) {
                        clear++;
                    } else {
                        // The end point is moved 0.01 back toward the sample so that the ray stops
                        // just short of the body's own blocks.
                        Vec3 edge = meets.get().add(sample.subtract(meets.get()).normalize().scale(0.01D));
                        if (entity.level().clip(new ClipContext(sample, edge,
                                ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, entity)).getType() == HitResult.Type.MISS) {
                            clear++;
                        }
                    }
                }
            }
        }
        return total == 0 ? 0D : clear / (double) total;
    }

    // ----- walking the depots -----------------------------------------------

    /** A collapse recipe that fits the loaded core, heart and depots. */
    private Optional<RecipeHolder<CollapseRecipe>> findRecipe(ServerLevel serverLevel) {
        // Both a core and a heart are needed before any recipe is searched for.
        if (core().isEmpty() || heart().isEmpty()) {
            return Optional.empty();
        }
        List<ItemStack> ring = new ArrayList<>();
        depots(serverLevel, ring, new ArrayList<>(), new ArrayList<>());
        CollapseRecipe.Altar altar = new CollapseRecipe.Altar(core(), heart(), ring);
        return AWRecipeTypes.COLLAPSE.find(altar, serverLevel);
    }

    /** The running recipe, looked up again by id. */
    @Nullable
    private CollapseRecipe recipe(ServerLevel serverLevel) {
        if (recipeId == null) {
            return null;
        }
        // The instanceof filter stops a datapack that reuses the id for another recipe type from
        // causing a class cast failure.
        return serverLevel.getRecipeManager().byKey(recipeId).map(RecipeHolder::value)
                .filter(CollapseRecipe.class::isInstance).map(CollapseRecipe.class::cast).orElse(null);
    }

    private void lookAtRing(ServerLevel serverLevel) {
        int reach = AWConfig.COLLAPSE_DEPOT_REACH.get();
        // The ring is only checked while all its corners are loaded.
        int[] corners = {-reach, reach};
        for (int dx : corners) {
            for (int dz : corners) {
                if (!serverLevel.isLoaded(worldPosition.offset(dx, 0, dz))) {
                    return;
                }
            }
        }
        List<int[]> now = CradleRing.linked(linkedDepots, reach,
                (dx, dy, dz) -> serverLevel.getBlockState(worldPosition.offset(dx, dy, dz)).is(AllBlocks.DEPOT.get()));
        // The list is replaced, saved and synced only when the links actually change.
        if (!CradleRing.same(now, linkedDepots)) {
            Trace.log("collapse", "cradle at {} is linked to {} depot(s), was {}",
                    Trace.pos(worldPosition), now.size(), linkedDepots.size());
            linkedDepots = now;
            setChanged();
            sendData();
        }
    }

    /** One place the cradle resolves its ring, so the recipe search and the panel walk it alike. */
    private void depots(ServerLevel serverLevel, List<ItemStack> held, List<IItemHandler> handlers, List<BlockPos> at) {
        // The ring is checked again first, so recipe matching and drawing always walk the current
        // links.
        lookAtRing(serverLevel);
        for (int[] offset : linkedDepots) {
            BlockPos pos = worldPosition.offset(offset[0], offset[1], offset[2]);
            IItemHandler handler = serverLevel.getCapability(Capabilities.ItemHandler.BLOCK, pos, null);
            if (handler == null) {
                continue;
            }
            // Only slot 0 of each depot is offered. The three lists grow together, so an index
            // names the same depot in each.
            held.add(handler.getStackInSlot(0));
            handlers.add(handler);
            at.add(pos);
        }
    }

    private void survey(ServerLevel serverLevel) {
        List<double[]> offsets = stabiliserOffsets(serverLevel);
        stabilisers = offsets.size();
        imbalance = CollapseInstability.imbalance(offsets, stabiliserReach());
    }

    /** Where the switched-on stabilisers in reach stand, relative to the cradle. */
    private List<double[]> stabiliserOffsets(ServerLevel serverLevel) {
        List<double[]> offsets = new ArrayList<>();
        for (int[] offset : CradleRing.stabilisers(stabiliserReach(),
                (dx, dy, dz) -> SpatialStabiliserBlock.switchedOn(serverLevel.getBlockState(worldPosition.offset(dx, dy, dz))))) {
            offsets.add(new double[] { offset[0], offset[1], offset[2] });
        }
        return offsets;
    }

    /**
     * The cradle whose stabiliser reach covers {@code stabiliser}, preferring a running one;
     * null if there is none in loaded chunks.
     */
    @Nullable
    public static CollapseCradleBlockEntity steadiedFrom(@Nullable Level level, BlockPos stabiliser) {
        if (level == null) {
            return null;
        }
        int reach = AWConfig.COLLAPSE_STABILISER_REACH.get();
        CollapseCradleBlockEntity found = null;
        // The shift by 4 turns block coordinates into chunk coordinates and rounds negatives down.
        // For example, x = -1 lies in chunk -1, not chunk 0.
        for (int cx = (stabiliser.getX() - reach) >> 4; cx <= (stabiliser.getX() + reach) >> 4; cx++) {
            for (int cz = (stabiliser.getZ() - reach) >> 4; cz <= (stabiliser.getZ() + reach) >> 4; cz++) {
                // getChunkNow does not load chunks, so cradles in unloaded chunks are never found.
                LevelChunk chunk = level.getChunkSource().getChunkNow(cx, cz);
                if (chunk == null) {
                    continue;
                }
                for (BlockEntity blockEntity : chunk.getBlockEntities().values()) {
                    if (!(blockEntity instanceof CollapseCradleBlockEntity cradle) || cradle.isRemoved()) {
                        continue;
                    }
                    BlockPos master = cradle.getBlockPos();
                    if (CradleRing.steadies(stabiliser.getX() - master.getX(), stabiliser.getY() - master.getY(),
                            stabiliser.getZ() - master.getZ(), reach)) {
                        // A running cradle wins at once. Otherwise the last idle cradle seen in
                        // reach is returned.
                        if (cradle.running()) {
                            return cradle;
                        }
                        found = cradle;
                    }
                }
            }
        }
        return found;
    }

    /** The menu's contents. */
    public CradlePanel panel(ServerLevel serverLevel) {
        int mode = running() ? CradlePanel.COLLAPSE : folding() ? CradlePanel.FOLD : CradlePanel.IDLE;
        double foldSpeed = AWConfig.COLLAPSE_FOLD_MINIMUM_SPEED.get();
        CollapseFailure refusal;
        int needed;
        double minimum;
        double optimal;
        ItemStack recipeResult;
        int next;
        if (folding()) {
            next = CradlePanel.FOLD;
            refusal = CollapseFailure.BUSY;
            needed = 0;
            minimum = foldSpeed;
            optimal = foldSpeed;
            recipeResult = foldResult;
        } else if (core().isEmpty() || collapseCore(serverLevel, core())) {
            CollapsePlan armed = collapsePlan(serverLevel);
            CollapseRecipe recipe = running() ? recipe(serverLevel) : armed.recipe().map(RecipeHolder::value).orElse(null);
            // Nothing is next for an empty core while idle.
            next = core().isEmpty() && !running() ? CradlePanel.IDLE : CradlePanel.COLLAPSE;
            refusal = running() ? CollapseFailure.BUSY : armed.failure();
            needed = running() ? essenceTotal : recipe == null ? 0 : recipe.essence();
            minimum = recipe == null ? 0D : recipe.driveTier().minimumRpm();
            optimal = recipe == null ? 0D : recipe.driveTier().optimalRpm();
            List<ItemStack> make = recipe == null ? List.of() : recipe.getRollableResultsAsItemStacks();
            recipeResult = make.isEmpty() ? ItemStack.EMPTY : make.get(0).copy();
        } else {
            FoldPlan folds = foldPlan(serverLevel);
            refusal = folds.failure();
            // When no crafts fit, one craft's essence is shown, so the panel still tells the
            // player what a fold costs.
            needed = folds.count() > 0 ? folds.essence() : folds.recipe() == null ? 0 : folds.recipe().value().essence();
            next = CradlePanel.FOLD;
            minimum = foldSpeed;
            optimal = foldSpeed;
            recipeResult = folds.result();
        }
        List<double[]> offsets = stabiliserOffsets(serverLevel);
        int reach = stabiliserReach();
        double leanX = 0D;
        double leanZ = 0D;
        for (double[] offset : offsets) {
            leanX += offset[0];
            leanZ += offset[2];
        }
        if (!offsets.isEmpty()) {
            // The average stabiliser offset, in units of reach. For example, stabilisers at x = +6
            // and x = +2 with a reach of 6 lean by 8 / 12 ≈ 0.67.
            leanX /= offsets.size() * (double) reach;
            leanZ /= offsets.size() * (double) reach;
        }
        List<CradlePanel.Offering> offered = new ArrayList<>();
        if (running()) {
            // While running, show what was drawn rather than what the depots hold now.
            for (int i = 0; i < Math.min(drawn.size(), drawnFrom.size()); i++) {
                offered.add(new CradlePanel.Offering(drawn.get(i).copy(),
                        drawnFrom.get(i).getX() - worldPosition.getX(),
                        drawnFrom.get(i).getZ() - worldPosition.getZ()));
            }
        } else {
            List<ItemStack> held = new ArrayList<>();
            List<BlockPos> at = new ArrayList<>();
            depots(serverLevel, held, new ArrayList<>(), at);
            for (int i = 0; i < held.size(); i++) {
                offered.add(new CradlePanel.Offering(held.get(i).copy(),
                        at.get(i).getX() - worldPosition.getX(), at.get(i).getZ() - worldPosition.getZ()));
            }
        }
        // The panel carries failures as ordinals, so the client and the server must share one
        // CollapseFailure order.
        return new CradlePanel(worldPosition, mode, next, refusal.ordinal(), mode == CradlePanel.FOLD ? foldProgress(1F) : progress(),
                instability(), unrest(), held(),
                tank.getFluidAmount(), TANK_CAPACITY, needed, getSpeed(), (float) minimum, (float) optimal,
                offsets.size(), (float) leanX, (float) leanZ,
                AWConfig.COLLAPSE_SETTLE_BELOW.get().floatValue(), AWConfig.COLLAPSE_SPIT_ABOVE.get().floatValue(),
                offered, recipeResult, lastFailure.ordinal(), lastOutcome);
    }

    // ----- the container screen ---------------------------------------------

    @Override
    public Component getDisplayName() {
        return Component.translatable("block.aerowarptics.collapse_cradle");
    }

    @Override
    public AbstractContainerMenu createMenu(int id, Inventory inventory, Player player) {
        return new CollapseCradleMenu(id, inventory, this);
    }

    // ----- nbt, client, render ------------------------------------------------

    private void sync(boolean now) {
        // Resetting the timer makes the next periodic sync count from this send.
        syncTimer = SYNC_INTERVAL;
        setChanged();
        sendData();
    }

    @Override
    protected void write(CompoundTag tag, HolderLookup.Provider registries, boolean clientPacket) {
        super.write(tag, registries, clientPacket);
        tag.put("Slots", slots.serializeNBT(registries));
        tag.put("Tank", tank.writeToNBT(registries, new CompoundTag()));
        tag.putBoolean("Powered", powered);
        // The failure is stored by name rather than by ordinal, so reordering CollapseFailure does
        // not scramble saved cradles.
        tag.putString("LastFailure", lastFailure.getSerializedName());
        tag.putString("LastOutcome", lastOutcome);
        tag.putInt("Collapses", collapses);
        tag.putInt("Folds", folds);
        // Sent only to clients, so the client's goggles and panel use the server's reach instead
        // of its own config.
        if (clientPacket) {
            // The client uses the server's reach.
            tag.putInt("StabiliserReach", AWConfig.COLLAPSE_STABILISER_REACH.get());
        }
        int[] depots = new int[linkedDepots.size() * 3];
        for (int i = 0; i < linkedDepots.size(); i++) {
            System.arraycopy(linkedDepots.get(i), 0, depots, i * 3, 3);
        }
        tag.putIntArray("LinkedDepots", depots);
        // Length and Elapsed share their keys with the ritual block below. Because that block is
        // written later, its values would win if both were set.
        if (foldLength > 0) {
            tag.putBoolean("Folding", true);
            tag.putInt("Length", foldLength);
            tag.putInt("Elapsed", foldElapsed);
            tag.putInt("FoldCount", foldCount);
            tag.put("FoldResult", foldResult.saveOptional(registries));
            // Only the server needs the recipe id.
            if (!clientPacket && foldRecipe != null) {
                tag.putString("FoldRecipe", foldRecipe.toString());
            }
        }
        if (ritual != null) {
            tag.putBoolean("Running", true);
            tag.putFloat("Progress", (float) ritual.progress());
            tag.putFloat("Instability", (float) ritual.instability());
            tag.putInt("Length", ritual.length());
            tag.putInt("Elapsed", ritual.elapsed());
            ListTag disks = new ListTag();
            for (int i = 0; i < drawn.size(); i++) {
                CompoundTag disk = new CompoundTag();
                disk.put("Item", drawn.get(i).saveOptional(registries));
                disk.put("From", NbtUtils.writeBlockPos(drawnFrom.get(i)));
                disks.add(disk);
            }
            tag.put("Drawn", disks);
            if (clientPacket) {
                tag.putBoolean("Held", held);
                tag.putFloat("Heading", (float) heading);
            } else {
                // Server-side only: what is needed to rebuild the run.
                tag.putDouble("RitualInstability", ritual.instability());
                if (recipeId != null) {
                    tag.putString("Recipe", recipeId.toString());
                }
                tag.putInt("EssenceTotal", essenceTotal);
                tag.putInt("EssencePaid", essencePaid);
                tag.putInt("EssenceShort", essenceShort);
            }
        }
    }

    @Override
    protected void read(CompoundTag tag, HolderLookup.Provider registries, boolean clientPacket) {
        super.read(tag, registries, clientPacket);
        // Remembered so the client can tell when this sync ends a run or a collapse.
        int collapsesBefore = collapses;
        boolean wasRunning = syncedRunning;
        boolean wasFolding = syncedFolding;

        // The slot count is always three, whatever the saved size.
        CompoundTag saved = tag.getCompound("Slots").copy();
        // The saved size is overwritten, so a tag with a different slot count still loads into
        // exactly three cells.
        saved.putInt("Size", SLOTS);
        slots.deserializeNBT(registries, saved);
        tank.readFromNBT(registries, tag.getCompound("Tank"));
        powered = tag.getBoolean("Powered");
        lastFailure = failureNamed(tag.getString("LastFailure"));
        lastOutcome = tag.getString("LastOutcome");
        collapses = tag.getInt("Collapses");
        folds = tag.getInt("Folds");
        int[] depots = tag.getIntArray("LinkedDepots");
        List<int[]> remembered = new ArrayList<>();
        // At most eight depots are read back. Any trailing numbers that do not make up a whole
        // offset are ignored.
        for (int i = 0; i + 2 < depots.length && remembered.size() < CradleRing.MOST_DEPOTS; i += 3) {
            remembered.add(new int[] { depots[i], depots[i + 1], depots[i + 2] });
        }
        linkedDepots = remembered;
        syncedRunning = tag.getBoolean("Running");
        syncedFolding = tag.getBoolean("Folding");
        foldResult = ItemStack.parseOptional(registries, tag.getCompound("FoldResult"));
        foldCount = tag.getInt("FoldCount");
        syncedProgress = tag.getFloat("Progress");
        syncedInstability = tag.getFloat("Instability");
        drawn.clear();
        drawnFrom.clear();
        for (Tag element : tag.getList("Drawn", Tag.TAG_COMPOUND)) {
            CompoundTag disk = (CompoundTag) element;
            drawn.add(ItemStack.parseOptional(registries, disk.getCompound("Item")));
            // Falls back to the cradle's own position.
            drawnFrom.add(NbtUtils.readBlockPos(disk, "From").orElse(worldPosition));
        }

        // The client returns here, so server-only fields such as the ritual and the recipe ids are
        // never touched by a sync.
        if (clientPacket) {
            if (tag.contains("StabiliserReach")) {
                stabiliserReach = tag.getInt("StabiliserReach");
            }
            readClock(tag, wasRunning || wasFolding);
            // clientKnown stays false until the first sync, so loading a cradle does not replay
            // its last collapse.
            if (clientKnown && collapses != collapsesBefore) {
                AWClientHooks.cradleCollapsed(this);
            }
            // A run just ended: start the after-move.
            if (clientKnown && wasRunning && !syncedRunning) {
                clientAfter = 0;
            }
            clientKnown = true;
            return;
        }

        if (tag.getBoolean("Folding") && tag.contains("Length")) {
            // A saved fold never comes back with zero length. That would read as not folding and
            // strand the fold, so the smallest length is 1, which finishes on the next tick.
            foldLength = Math.max(1, tag.getInt("Length"));
            foldElapsed = tag.getInt("Elapsed");
            foldRecipe = tag.contains("FoldRecipe") ? ResourceLocation.tryParse(tag.getString("FoldRecipe")) : null;
        } else {
            clearFold();
        }
        if (tag.getBoolean("Running") && tag.contains("Length")) {
            ritual = new CollapseRitual(tag.getInt("Length"), tag.getInt("Elapsed"), tag.getDouble("RitualInstability"));
            recipeId = tag.contains("Recipe") ? ResourceLocation.tryParse(tag.getString("Recipe")) : null;
            essenceTotal = tag.getInt("EssenceTotal");
            essencePaid = tag.getInt("EssencePaid");
            essenceShort = tag.getInt("EssenceShort");
        } else {
            // Without a running ritual, no drawn offerings are kept on the server.
            ritual = null;
            recipeId = null;
            drawn.clear();
            drawnFrom.clear();
        }
    }

    /** Reads the client clock; it only jumps on a new run or when it has drifted too far. */
    private void readClock(CompoundTag tag, boolean wasRunning) {
        clientHeld = tag.getBoolean("Held");
        clientHeading = tag.getFloat("Heading");
        // Idle clears the client clock so the next run starts from zero.
        if (!syncedRunning && !syncedFolding) {
            clientElapsed = 0F;
            clientLastElapsed = 0F;
            clientLength = 0;
            return;
        }
        // Never below 1, so progress never divides by zero.
        clientLength = Math.max(1, tag.getInt("Length"));
        int elapsed = tag.getInt("Elapsed");
        // A drift of four ticks or less leaves the client clock alone, so a routine sync does not
        // make the rings stutter. A larger gap, or a run the client did not know was going, snaps
        // the clock to the server's count.
        if (wasRunning && Math.abs(clientElapsed - elapsed) <= 4F) {
            return; // close enough: keep ticking smoothly
        }
        clientElapsed = elapsed;
        clientLastElapsed = elapsed;
    }

    private static CollapseFailure failureNamed(String name) {
        for (CollapseFailure failure : CollapseFailure.values()) {
            if (failure.getSerializedName().equals(name)) {
                return failure;
            }
        }
        // An unknown or empty name reads as no failure.
        return CollapseFailure.NONE;
    }

    @Override
    public boolean addToGoggleTooltip(List<Component> tooltip, boolean isPlayerSneaking) {
        uk.co.quaronix.aerowarptics.util.AWLang.translate("gui.goggles.collapse_cradle")
                .forGoggles(tooltip);
        uk.co.quaronix.aerowarptics.util.AWLang.translate("gui.collapse_cradle.core",
                core().isEmpty() ? uk.co.quaronix.aerowarptics.util.AWLang.translate("gui.collapse_cradle.nothing").component()
                        : core().getHoverName()).style(ChatFormatting.GRAY).forGoggles(tooltip, 1);
        uk.co.quaronix.aerowarptics.util.AWLang.translate("gui.collapse_cradle.heart",
                heart().isEmpty() ? uk.co.quaronix.aerowarptics.util.AWLang.translate("gui.collapse_cradle.nothing").component()
                        : heart().getHoverName()).style(ChatFormatting.GRAY).forGoggles(tooltip, 1);
        uk.co.quaronix.aerowarptics.util.AWLang.translate("gui.collapse_cradle.essence",
                uk.co.quaronix.aerowarptics.util.AWLang.count(tank.getFluidAmount()), uk.co.quaronix.aerowarptics.util.AWLang.count(TANK_CAPACITY))
                .style(tank.getFluidAmount() > 0 ? ChatFormatting.AQUA : ChatFormatting.GRAY)
                .forGoggles(tooltip, 1);
        if (!output().isEmpty()) {
            uk.co.quaronix.aerowarptics.util.AWLang.translate("gui.collapse_cradle.made", uk.co.quaronix.aerowarptics.util.AWLang.count(output().getCount()), output().getHoverName())
                    .style(ChatFormatting.GRAY).forGoggles(tooltip, 1);
        }
        if (running()) {
            uk.co.quaronix.aerowarptics.util.AWLang
                    .translate("gui.collapse_cradle.running", uk.co.quaronix.aerowarptics.util.AWLang.percent(progress()),
                            uk.co.quaronix.aerowarptics.util.AWLang.percent(instability()))
                    .style(ChatFormatting.LIGHT_PURPLE).forGoggles(tooltip, 1);
        } else if (folding()) {
            // The fold's progress and what it will make.
            uk.co.quaronix.aerowarptics.util.AWLang
                    .translate("gui.collapse_cradle.folding", uk.co.quaronix.aerowarptics.util.AWLang.percent(foldProgress(1F)),
                            uk.co.quaronix.aerowarptics.util.AWLang.count(foldResult.getCount()), foldResult.getHoverName())
                    .style(ChatFormatting.LIGHT_PURPLE).forGoggles(tooltip, 1);
        } else if (lastFailure.isFailure()) {
            uk.co.quaronix.aerowarptics.util.AWLang.translate(lastFailure.translationKey())
                    .style(ChatFormatting.RED).forGoggles(tooltip, 1);
        } else if (!lastOutcome.isEmpty()) {
            uk.co.quaronix.aerowarptics.util.AWLang.translate("gui.collapse_cradle.outcome." + lastOutcome)
                    .style(ChatFormatting.GOLD).forGoggles(tooltip, 1);
        }
        kineticGoggles(tooltip, isPlayerSneaking);
        return true;
    }

    // ----- hardware: the relic stress floor ---------------------------------

    private boolean retell = true;

    /**
     * The speed every check reads comes from RelicFloor; lineSpeed gives the shaft's own speed.
     */
    @Override public float getSpeed() { return RelicFloor.speed(level, worldPosition); }
    @Override public float lineSpeed() { return super.getSpeed(); }
    @Override public void onSpeedChanged(float previousSpeed) { super.onSpeedChanged(previousSpeed); RelicFloor.changed(level, worldPosition); }
    @Override public void retell() { retell = true; }

    /** Server-side relic upkeep: drops stray links once, and re-tells the floor when asked. */
    private void settleKinetics() {
        if (level == null || level.isClientSide) return;
        // Only once per load.
        if (!kineticsSettled) {
            kineticsSettled = true;
            RelicFloor.dropStrayLinks(this);
        }
        if (retell) {
            retell = false;
            RelicFloor.tell(this);
        }
    }

    /** The kinetic goggle lines, from the relic floor. */
    private void kineticGoggles(List<Component> tooltip, boolean isPlayerSneaking) {
        RelicFloor.goggles(level, worldPosition, tooltip, isPlayerSneaking);
    }

    /**
     * The plain kinetic goggle lines from {@code KineticBlockEntity.addToGoggleTooltip}.
     */
    @Override public boolean lineGoggles(List<Component> tooltip, boolean isPlayerSneaking) {
        return super.addToGoggleTooltip(tooltip, isPlayerSneaking);
    }

    @Override public float relicImpact() {
        return (float) BlockStressValues.getImpact(getStressConfigKey());
    }
    @Override public float calculateStressApplied() {
        float impact = RelicFloor.load(this, worldPosition);
        // Recorded so the kinetic network sees the floor's load as this block's stress.
        lastStressApplied = impact;
        return impact;
    }

    @Override
    public void registerControllers(AnimatableManager.ControllerRegistrar controllers) {
        // Empty: the cradle is animated in code from the synced state.
    }

    @Override
    public AnimatableInstanceCache getAnimatableInstanceCache() {
        return animationCache;
    }

    /**
     * While running, covers the area the rings sweep; otherwise the body, slightly inflated.
     */
    public AABB getRenderBoundingBox() {
        if (running()) {
            // While running, the box covers nine blocks to each side and reaches four blocks up
            // from the cradle's block.
            return new AABB(worldPosition).inflate(9D, 0D, 9D).expandTowards(0D, 4D, 0D);
        }
        return body().inflate(0.25D);
    }
}
