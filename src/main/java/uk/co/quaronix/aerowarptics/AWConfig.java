/*
 * Declares every tunable setting of the mod as a static ModConfigSpec value and builds them in one
 * static initialiser into two independent specs. One builder collects the server-side rules and
 * numbers, the other the client-side visual and sound choices. Each value is defined with its key,
 * its default and, for numbers, an allowed range, inside push/pop sections that become the nested
 * tables of its config file. The wellhead section repeats a set of keys once per WellheadTier,
 * storing each in EnumMaps keyed by tier. Key names repeat across sections, since only the full
 * section path must be unique.
 */
package uk.co.quaronix.aerowarptics;

import java.util.EnumMap;
import java.util.List;

import net.neoforged.neoforge.common.ModConfigSpec;

import uk.co.quaronix.aerowarptics.gate.GatePassageStyle;
import uk.co.quaronix.aerowarptics.warp.CorridorTime;
import uk.co.quaronix.aerowarptics.wellhead.WellheadTier;

/**
 * The mod's config: {@link #SERVER_SPEC} holds the rules and numbers the server plays by,
 * {@link #CLIENT_SPEC} the purely visual and audible choices of each player.
 */
public final class AWConfig {

    // ---- server: permissions ----
    public static final ModConfigSpec.BooleanValue ALLOW_CROSS_DIMENSION_WARP;
    public static final ModConfigSpec.BooleanValue ALLOW_ANCHOR_NETWORKS;
    /**
     * Allowed from 0 to 256, default 8; 0 is a legal value.
     */
    public static final ModConfigSpec.IntValue MAX_NETWORKS_PER_PLAYER;
    /**
     * Allowed from 1 to 1024, default 32, so the limit can never be set below one member.
     */
    public static final ModConfigSpec.IntValue MAX_NETWORK_MEMBERS;
    public static final ModConfigSpec.DoubleValue MAX_INTERACTION_DISTANCE;

    // ---- server: warp ----
    public static final ModConfigSpec.DoubleValue BASE_WARP_COST;
    public static final ModConfigSpec.DoubleValue DISTANCE_MULTIPLIER;
    public static final ModConfigSpec.DoubleValue SIZE_MULTIPLIER;
    public static final ModConfigSpec.DoubleValue MASS_REFERENCE;
    public static final ModConfigSpec.DoubleValue MINIMUM_WARP_DISTANCE;
    /**
     * Holds a CorridorTime.Scaling constant, which the config file stores by the constant's name.
     */
    public static final ModConfigSpec.EnumValue<CorridorTime.Scaling> WARP_TIME_SCALING;
    public static final ModConfigSpec.DoubleValue WARP_TIME_MULTIPLIER;
    public static final ModConfigSpec.IntValue WARP_TIME_LIMIT;
    public static final ModConfigSpec.DoubleValue ARRIVAL_CLEARANCE;
    public static final ModConfigSpec.BooleanValue ASTROLABE_LOADS_PREVIEWS;
    /**
     * A list of strings whose validator accepts only String elements; the default is the single
     * entry "*".
     */
    public static final ModConfigSpec.ConfigValue<List<? extends String>> PROBE_DIMENSIONS;
    public static final ModConfigSpec.DoubleValue CRUISE_TOP_SPEED;
    public static final ModConfigSpec.IntValue CRUISE_ACCELERATION_TICKS;
    public static final ModConfigSpec.IntValue CRUISE_BRAKE_TICKS;

    // ---- server: airship ----
    public static final ModConfigSpec.BooleanValue HOLD_ATTITUDE;
    public static final ModConfigSpec.DoubleValue BOND_REACH;
    public static final ModConfigSpec.BooleanValue BEACON_REACHES_SHIPS;
    public static final ModConfigSpec.IntValue BEACON_BEAM_TICKS;
    public static final ModConfigSpec.IntValue SUMMON_REACH_TIMEOUT_TICKS;
    public static final ModConfigSpec.BooleanValue KEEP_AIRSHIPS_LOADED;

    // ---- server: rifting ----
    public static final ModConfigSpec.BooleanValue RIFTING_HOPS;
    public static final ModConfigSpec.IntValue RIFTING_HOP_RANGE;
    public static final ModConfigSpec.BooleanValue RIFT_PEARL_HOPS;
    public static final ModConfigSpec.IntValue BRAZIER_BURN_RATE;
    public static final ModConfigSpec.IntValue STORMGLASS_SET_TICKS;

    // ---- server: machines ----
    public static final ModConfigSpec.DoubleValue COOLING_VENT_STRESS;
    public static final ModConfigSpec.IntValue COOLING_VENT_MINIMUM_RPM;
    public static final ModConfigSpec.DoubleValue GATE_STRESS;
    public static final ModConfigSpec.IntValue GATE_PASSAGE_TICKS;
    public static final ModConfigSpec.DoubleValue STABILISER_CUSHION;
    public static final ModConfigSpec.DoubleValue STABILISER_SETTLE;
    public static final ModConfigSpec.DoubleValue STABILISER_JOLT_LIMIT;
    public static final ModConfigSpec.DoubleValue STABILISER_SPIN_JOLT_LIMIT;
    public static final ModConfigSpec.IntValue DETECTOR_MAX_RANGE;
    public static final ModConfigSpec.IntValue DETECTOR_PULSE_TICKS;
    public static final ModConfigSpec.IntValue EMERGENCY_LID_TICKS;

    // ---- server: berth ----
    public static final ModConfigSpec.BooleanValue BERTH_ENABLED;
    public static final ModConfigSpec.BooleanValue BERTH_KEEP_MOORED_LOADED;
    public static final ModConfigSpec.DoubleValue BERTH_CAPTURE_SPEED;
    public static final ModConfigSpec.IntValue BERTH_LINK_REACH;
    public static final ModConfigSpec.IntValue BERTH_MAX_PER_ANCHOR;
    public static final ModConfigSpec.IntValue BERTH_MAX_LENGTH;
    public static final ModConfigSpec.IntValue BERTH_MAX_WIDTH;
    public static final ModConfigSpec.IntValue BERTH_MAX_HEIGHT;
    public static final ModConfigSpec.IntValue BERTH_RESERVE_MARGIN;

    // ---- server: flotilla ----
    public static final ModConfigSpec.IntValue FOLD_COUNTDOWN_TICKS;
    public static final ModConfigSpec.IntValue APPROACH_LIMIT_TICKS;
    public static final ModConfigSpec.IntValue HARMONISE_TICKS;
    public static final ModConfigSpec.IntValue RIPPLE_TICKS;
    public static final ModConfigSpec.IntValue SLOT_SURVEY_INTERVAL;
    public static final ModConfigSpec.IntValue RIFT_TRANSIT_TICKS;
    public static final ModConfigSpec.IntValue WAKE_ECHO_DELAY_TICKS;
    public static final ModConfigSpec.DoubleValue WAKE_ECHO_MIN_OFFSET;
    public static final ModConfigSpec.DoubleValue WAKE_ECHO_MAX_OFFSET;
    public static final ModConfigSpec.IntValue COUPLER_UPKEEP_COST;
    public static final ModConfigSpec.IntValue COUPLER_UPKEEP_INTERVAL;
    public static final ModConfigSpec.DoubleValue FLOTILLA_MASS_EXPONENT;
    public static final ModConfigSpec.DoubleValue STATION_TOLERANCE;
    public static final ModConfigSpec.IntValue TAKE_STATION_RANGE;
    public static final ModConfigSpec.DoubleValue FORMATION_REACH;
    public static final ModConfigSpec.DoubleValue RIFT_LEAD_DISTANCE;
    public static final ModConfigSpec.DoubleValue EMERGE_DISTANCE_FACTOR;
    public static final ModConfigSpec.DoubleValue CROSS_DIMENSION_DISTANCE;

    // ---- server: plotter ----
    public static final ModConfigSpec.BooleanValue PLOTTER_ENABLED;
    public static final ModConfigSpec.BooleanValue PLOTTER_CARRIES_ENTITIES;
    public static final ModConfigSpec.DoubleValue PLOTTER_STRESS;
    public static final ModConfigSpec.DoubleValue PLOTTER_MINIMUM_SPEED;
    public static final ModConfigSpec.IntValue PLOTTER_DRAW_RATE;
    public static final ModConfigSpec.DoubleValue PLOTTER_MAX_RADIUS;
    public static final ModConfigSpec.IntValue PLOTTER_BASE_COST;
    public static final ModConfigSpec.IntValue PLOTTER_COST_PER_KM;
    public static final ModConfigSpec.IntValue PLOTTER_COST_PER_RADIUS;
    public static final ModConfigSpec.DoubleValue PLOTTER_LANE_UPKEEP;
    public static final ModConfigSpec.IntValue PLOTTER_REACH_TIMEOUT;
    public static final ModConfigSpec.IntValue PLOTTER_SURVEY_CHUNKS;
    public static final ModConfigSpec.DoubleValue PLOTTER_CATCHMENT;
    public static final ModConfigSpec.IntValue PLOTTER_ARRIVAL_HOLD_SECONDS;
    public static final ModConfigSpec.IntValue PLOTTER_MAX_OPEN_SECONDS;
    public static final ModConfigSpec.DoubleValue PLOTTER_MAX_EXIT_SPEED;
    public static final ModConfigSpec.IntValue PLOTTER_DOCK_REACH;
    public static final ModConfigSpec.IntValue PLOTTER_MAX_DOCK_RADIUS;
    public static final ModConfigSpec.IntValue PLOTTER_MAX_DOCK_DEPTH;
    public static final ModConfigSpec.DoubleValue PLOTTER_DOCK_CAPTURE_SPEED;
    public static final ModConfigSpec.DoubleValue PLOTTER_LAUNCH_SPEED;

    // ---- server: rail ----
    public static final ModConfigSpec.BooleanValue RAIL_GATES;
    public static final ModConfigSpec.BooleanValue RAIL_CROSS_DIMENSION;
    public static final ModConfigSpec.IntValue RAIL_MAX_LANES;
    public static final ModConfigSpec.IntValue RAIL_CORRIDOR_LENGTH;
    public static final ModConfigSpec.IntValue RAIL_PRE_DIAL_DISTANCE;
    public static final ModConfigSpec.IntValue RAIL_RETRY_TICKS;
    public static final ModConfigSpec.IntValue RAIL_VISIT_TICKS;
    public static final ModConfigSpec.IntValue RAIL_RESCUE_GRACE_TICKS;

    // ---- server: collapse ----
    public static final ModConfigSpec.DoubleValue COLLAPSE_FOLD_MINIMUM_SPEED;
    public static final ModConfigSpec.IntValue COLLAPSE_STABILISER_REACH;
    public static final ModConfigSpec.IntValue COLLAPSE_DEPOT_REACH;
    public static final ModConfigSpec.IntValue COLLAPSE_RESUME_GRACE;
    public static final ModConfigSpec.DoubleValue COLLAPSE_SETTLE_BELOW;
    public static final ModConfigSpec.DoubleValue COLLAPSE_SPIT_ABOVE;
    public static final ModConfigSpec.IntValue COLLAPSE_PULL_RANGE;
    public static final ModConfigSpec.IntValue COLLAPSE_FLING_RANGE;
    public static final ModConfigSpec.IntValue COLLAPSE_BLAST_RANGE;
    public static final ModConfigSpec.DoubleValue COLLAPSE_BLAST_DAMAGE;

    // ---- server: ward ----
    public static final ModConfigSpec.BooleanValue WARD_ENABLED;
    public static final ModConfigSpec.DoubleValue WARD_STRESS;
    public static final ModConfigSpec.DoubleValue WARD_MINIMUM_SPEED;
    public static final ModConfigSpec.IntValue WARD_DRAW_RATE;
    public static final ModConfigSpec.IntValue WARD_MAX_RADIUS;
    public static final ModConfigSpec.DoubleValue WARD_CAPACITY;
    public static final ModConfigSpec.DoubleValue WARD_UPKEEP;
    public static final ModConfigSpec.DoubleValue WARD_RECOVER_FRACTION;
    public static final ModConfigSpec.DoubleValue WARD_STORM_THINNING;
    public static final ModConfigSpec.BooleanValue WARD_SCRAMBLES_SCANS;
    public static final ModConfigSpec.IntValue WARD_SCAN_COST;
    public static final ModConfigSpec.BooleanValue WARD_DEFLECTS_PLOTTERS;
    public static final ModConfigSpec.DoubleValue WARD_PLOTTER_BASE;
    public static final ModConfigSpec.DoubleValue WARD_PLOTTER_PER_RADIUS;
    public static final ModConfigSpec.IntValue WARD_TOLL_RANGE;
    public static final ModConfigSpec.DoubleValue WARD_SPECTACLE_RANGE;

    // ---- server: sunderer ----
    public static final ModConfigSpec.BooleanValue SUNDERER_ENABLED;
    public static final ModConfigSpec.DoubleValue SUNDERER_STRESS;
    public static final ModConfigSpec.DoubleValue SUNDERER_MINIMUM_SPEED;
    public static final ModConfigSpec.IntValue SUNDERER_CHARGE;
    public static final ModConfigSpec.IntValue SUNDERER_LEAST_OPENING;
    public static final ModConfigSpec.IntValue SUNDERER_MOST_OPENING;
    public static final ModConfigSpec.IntValue SUNDERER_SPACING;
    public static final ModConfigSpec.IntValue SUNDERER_ANCHOR_SPACING;
    /**
     * Same list shape as the probe dimensions, but the default is empty, so no dimension is
     * excluded until one is added.
     */
    public static final ModConfigSpec.ConfigValue<List<? extends String>> SUNDERER_FORBIDDEN_DIMENSIONS;
    public static final ModConfigSpec.DoubleValue SUNDERER_SHATTER;
    public static final ModConfigSpec.DoubleValue SUNDERER_HAND_CHANCE;
    public static final ModConfigSpec.IntValue SUNDERER_FISSURE_ESSENCE;
    public static final ModConfigSpec.IntValue SUNDERER_UNSETTLED_MINUTES;
    public static final ModConfigSpec.IntValue SUNDERER_RUPTURE_CRATER;
    public static final ModConfigSpec.BooleanValue SUNDERER_RUPTURE_BREAKS_BLOCKS;
    public static final ModConfigSpec.IntValue SUNDERER_RUPTURE_ZONE_MINUTES;
    public static final ModConfigSpec.IntValue SUNDERER_SPECTACLE_RANGE;

    // ---- server: wellhead ----
    public static final ModConfigSpec.BooleanValue WELLHEAD_ENABLED;
    /**
     * These maps are initialised inline, and field initialisers run in textual order before the
     * later static block. They therefore exist, empty, when the wellhead loop fills them with one
     * entry per tier.
     */
    public static final EnumMap<WellheadTier, ModConfigSpec.DoubleValue> WELLHEAD_STRESS = new EnumMap<>(WellheadTier.class);
    public static final EnumMap<WellheadTier, ModConfigSpec.DoubleValue> WELLHEAD_MINIMUM_SPEED = new EnumMap<>(WellheadTier.class);
    public static final EnumMap<WellheadTier, ModConfigSpec.IntValue> WELLHEAD_STABILISERS = new EnumMap<>(WellheadTier.class);
    public static final EnumMap<WellheadTier, ModConfigSpec.IntValue> WELLHEAD_TANK = new EnumMap<>(WellheadTier.class);
    public static final EnumMap<WellheadTier, ModConfigSpec.DoubleValue> WELLHEAD_DIGESTION = new EnumMap<>(WellheadTier.class);
    public static final EnumMap<WellheadTier, ModConfigSpec.IntValue> WELLHEAD_GULLET = new EnumMap<>(WellheadTier.class);
    public static final EnumMap<WellheadTier, ModConfigSpec.IntValue> WELLHEAD_CRATER = new EnumMap<>(WellheadTier.class);
    public static final ModConfigSpec.DoubleValue WELLHEAD_YIELD_GAIN;
    public static final ModConfigSpec.DoubleValue WELLHEAD_PRESSURE;
    public static final ModConfigSpec.DoubleValue WELLHEAD_FEEDBACK;
    public static final ModConfigSpec.DoubleValue WELLHEAD_DAMPING;
    public static final ModConfigSpec.DoubleValue WELLHEAD_CAGE_FLOOR;
    public static final ModConfigSpec.DoubleValue WELLHEAD_STORM_FACTOR;
    public static final ModConfigSpec.DoubleValue WELLHEAD_BLEED;
    public static final ModConfigSpec.IntValue WELLHEAD_STABILISER_REACH;
    public static final ModConfigSpec.IntValue WELLHEAD_RESUME_GRACE;
    public static final ModConfigSpec.IntValue WELLHEAD_SCRAM_LOCKOUT;
    public static final ModConfigSpec.IntValue FISSURE_RESERVOIR_LEAST;
    public static final ModConfigSpec.IntValue FISSURE_RESERVOIR_MOST;
    public static final ModConfigSpec.DoubleValue WELLHEAD_HARM;
    public static final ModConfigSpec.IntValue WELLHEAD_MELTDOWN_TICKS;
    public static final ModConfigSpec.BooleanValue WELLHEAD_MELTDOWN_BREAKS_BLOCKS;
    public static final ModConfigSpec.IntValue WELLHEAD_CARVE_BUDGET;
    public static final ModConfigSpec.IntValue WELLHEAD_DEBRIS;
    public static final ModConfigSpec.IntValue WELLHEAD_SPECTACLE_RANGE;
    public static final ModConfigSpec.IntValue WELLHEAD_ZONE_MINUTES;
    public static final ModConfigSpec.DoubleValue WELLHEAD_ZONE_HARM;

    // ---- server: debug ----
    public static final ModConfigSpec.BooleanValue TRACE;

    /**
     * Built only after every server value has been defined on the first builder. A value defined
     * after `build()` would not belong to this spec.
     */
    public static final ModConfigSpec SERVER_SPEC;

    // ---- client: visuals ----
    public static final ModConfigSpec.DoubleValue PARTICLE_DENSITY;
    public static final ModConfigSpec.BooleanValue SCREEN_SHAKE;
    public static final ModConfigSpec.BooleanValue RIFT_DISTORTION;
    public static final ModConfigSpec.BooleanValue RIFT_LENSING;
    public static final ModConfigSpec.BooleanValue RIFT_LIGHTNING;

    // ---- client: warp ----
    public static final ModConfigSpec.BooleanValue WARP_CORRIDOR;
    public static final ModConfigSpec.BooleanValue WARP_FOV;
    public static final ModConfigSpec.BooleanValue WARP_SOUNDS;
    public static final ModConfigSpec.EnumValue<GatePassageStyle> GATE_PASSAGE;

    // ---- client: audio ----
    public static final ModConfigSpec.DoubleValue EFFECT_VOLUME;

    // ---- client: flotilla ----
    public static final ModConfigSpec.BooleanValue FLOTILLA_TITLES;
    public static final ModConfigSpec.BooleanValue SLOT_MARKERS;
    public static final ModConfigSpec.BooleanValue HARMONIC_TETHERS;
    public static final ModConfigSpec.BooleanValue STATION_HUD;
    public static final ModConfigSpec.DoubleValue COUNTDOWN_SHAKE;
    public static final ModConfigSpec.DoubleValue COUNTDOWN_DIMMING;
    public static final ModConfigSpec.IntValue FORCE_FOLD_HOLD_TICKS;

    // ---- client: machines ----
    public static final ModConfigSpec.BooleanValue PLOTTER_DOCK_GUIDE;
    public static final ModConfigSpec.BooleanValue CRADLE_LINKS;
    public static final ModConfigSpec.BooleanValue WARD_SPECTACLE;
    public static final ModConfigSpec.BooleanValue WARD_MOTES;
    public static final ModConfigSpec.BooleanValue WELLHEAD_SPECTACLE;
    public static final ModConfigSpec.DoubleValue WELLHEAD_SHAKE;
    public static final ModConfigSpec.BooleanValue WELLHEAD_WORKS;
    public static final ModConfigSpec.BooleanValue WELLHEAD_CAGE_MOTES;
    public static final ModConfigSpec.BooleanValue WELLHEAD_CAGE_GUIDE;

    // ---- client: debug ----
    public static final ModConfigSpec.BooleanValue CLIENT_TRACE;

    /**
     * Built from the second builder alone, so no client value appears in the server spec or the
     * other way round.
     */
    public static final ModConfigSpec CLIENT_SPEC;

    static {
        // Every field above is a blank static final, so Java requires this block to assign each
        // one exactly once. A new setting needs both a declaration and a define call here.
        ModConfigSpec.Builder b = new ModConfigSpec.Builder();

        // Each push opens a named table and the matching pop closes it. An unbalanced pair would
        // move every later key into the wrong table.
        b.push("permissions");
        ALLOW_CROSS_DIMENSION_WARP = b.comment("Let warps cross into other dimensions (needs Dimensional Sable).")
                .define("allowCrossDimensionWarp", false);
        // Plain boolean with no range; default true.
        ALLOW_ANCHOR_NETWORKS = b.comment("Let players join warp anchors into networks.")
                .define("allowAnchorNetworks", true);
        // Default 8, accepted from 0 to 256.
        MAX_NETWORKS_PER_PLAYER = b.comment("Most warp networks one player may own.")
                .defineInRange("maxNetworksPerPlayer", 8, 0, 256);
        MAX_NETWORK_MEMBERS = b.comment("Most anchors in one warp network.")
                .defineInRange("maxNetworkMembers", 32, 1, 1024);
        // A double from 1 to 64 blocks, default 8.
        MAX_INTERACTION_DISTANCE = b.comment("How far a player may be from a block to work its panel, in blocks.")
                .defineInRange("maxInteractionDistance", 8.0, 1.0, 64.0);
        b.pop();

        b.push("warp");
        // Default 0.2 of a full charge, bounded to 0..1, so this part alone never exceeds one
        // charge.
        BASE_WARP_COST = b.comment("Fixed share of a full charge every warp costs.")
                .defineInRange("baseCost", 0.2, 0.0, 1.0);
        // At the default 0.00004 per block, a 5000-block warp adds 0.2 of a charge and a
        // 25000-block warp a whole charge. The 128-block minimum adds 0.00512.
        DISTANCE_MULTIPLIER = b.comment("Share of a full charge per block of distance.")
                .defineInRange("distanceMultiplier", 0.00004, 0.0, 1.0);
        // Default 0.15 per reference mass; up to 10 is allowed, so this part alone may exceed a
        // full charge.
        SIZE_MULTIPLIER = b.comment("Share of a full charge a ship of the reference mass adds.")
                .defineInRange("sizeMultiplier", 0.15, 0.0, 10.0);
        // Defaults to 40,000. The lower bound of 1 keeps the reference mass above zero.
        MASS_REFERENCE = b.comment("The ship mass the size multiplier is given for.")
                .defineInRange("massReference", 40_000.0, 1.0, 1.0E9);
        MINIMUM_WARP_DISTANCE = b.comment("Shortest warp, in blocks.")
                .defineInRange("minimumDistance", 128.0, 0.0, 1.0E6);
        // Default SQUARE_ROOT; the file must name one of the Scaling constants.
        WARP_TIME_SCALING = b.comment("How a warp's corridor time grows with its distance.")
                .defineEnum("timeScaling", CorridorTime.Scaling.SQUARE_ROOT);
        // Default 0.5 of the base time per 1000 blocks, accepted up to 100.
        WARP_TIME_MULTIPLIER = b.comment("Extra corridor time per 1000 blocks, as a share of the base time, before scaling.")
                .defineInRange("timeMultiplier", 0.5, 0.0, 100.0);
        // Default 600 ticks, 30 seconds at 20 ticks per second. The upper bound, 72,000 ticks, is
        // one hour.
        WARP_TIME_LIMIT = b.comment("Longest corridor time, in ticks (never below the base time).")
                .defineInRange("timeLimit", 600, 1, 72_000);
        ARRIVAL_CLEARANCE = b.comment("Space kept clear around an arriving ship, in blocks.")
                .defineInRange("arrivalClearance", 2.0, 0.0, 64.0);
        ASTROLABE_LOADS_PREVIEWS = b.comment("Let the astrolabe load the chunks round an anchor to preview it.")
                .define("astrolabeLoadsPreviews", true);
        // The validator runs on each element, so a list holding any non-string is rejected.
        PROBE_DIMENSIONS = b.comment("Dimension ids a probe may offer; \"*\" offers every dimension.")
                .defineList("probeDimensions", List.of("*"), o -> o instanceof String);
        // Default 20 blocks per second. Reached over the default 100 ticks (5 seconds), that is a
        // gain of 4 blocks per second each second.
        CRUISE_TOP_SPEED = b.comment("A free cruise's speed at full throttle, in blocks per second.")
                .defineInRange("cruiseTopSpeed", 20.0, 0.0, 2000.0);
        CRUISE_ACCELERATION_TICKS = b.comment("Ticks a free cruise takes to reach its top speed.")
                .defineInRange("cruiseAccelerationTicks", 100, 1, 72_000);
        // Default 40 ticks, 2 seconds from full speed to rest; at least 1 tick is required.
        CRUISE_BRAKE_TICKS = b.comment("Ticks a free cruise takes to brake from its top speed to rest.")
                .defineInRange("cruiseBrakeTicks", 40, 1, 72_000);
        b.pop();

        b.push("airship");
        HOLD_ATTITUDE = b.comment("Keep moored and held ships level.")
                .define("holdAttitude", true);
        // A double from 1 to 30,000,000 blocks, default 256.
        BOND_REACH = b.comment("How far a rift bond reaches, in blocks.")
                .defineInRange("bondReach", 256.0, 1.0, 30_000_000.0);
        BEACON_REACHES_SHIPS = b.comment("Let a rift beacon summon ships.")
                .define("beaconReachesShips", true);
        // Default 100 ticks, 5 seconds; at most 1200 ticks, one minute.
        BEACON_BEAM_TICKS = b.comment("How long the beacon's beam shows, in ticks.")
                .defineInRange("beaconBeamTicks", 100, 1, 1200);
        // Default 600 ticks (30 seconds), bounded from 20 ticks (1 second) to 12,000 ticks (10
        // minutes).
        SUMMON_REACH_TIMEOUT_TICKS = b.comment("How long a summon waits for its ship, in ticks.")
                .defineInRange("summonReachTimeoutTicks", 600, 20, 12_000);
        KEEP_AIRSHIPS_LOADED = b.comment("Let a rift drive keep its airship loaded where it rests, with nobody near.")
                .define("keepAirshipsLoaded", true);
        b.pop();

        b.push("rifting");
        RIFTING_HOPS = b.comment("Let rifting hop living things about.")
                .define("riftingHops", true);
        // An integer from 1 to 64 blocks, default 8.
        RIFTING_HOP_RANGE = b.comment("How far a rifting hop may go, in blocks.")
                .defineInRange("riftingHopRange", 8, 1, 64);
        RIFT_PEARL_HOPS = b.comment("Let a rift pearl hop what it hits.")
                .define("riftPearlHops", true);
        // Default 2 mB per second, so 1000 mB lasts 500 seconds. 0 is allowed.
        BRAZIER_BURN_RATE = b.comment("Rift Essence a lit brazier burns, in mB per second.")
                .defineInRange("brazierBurnRate", 2, 0, 1000);
        // Default 1200 ticks, one minute of storm.
        STORMGLASS_SET_TICKS = b.comment("Ticks of storm an unset stormglass needs to set.")
                .defineInRange("stormglassSetTicks", 1200, 1, 72_000);
        b.pop();

        b.push("machines");
        COOLING_VENT_STRESS = b.comment("Stress a cooling vent puts on its network.")
                .defineInRange("coolingVentStress", 4.0, 0.0, 1024.0);
        // An integer RPM from 0 to 256, default 32.
        COOLING_VENT_MINIMUM_RPM = b.comment("Speed a cooling vent needs to count as turning, in RPM.")
                .defineInRange("coolingVentMinimumRpm", 32, 0, 256);
        GATE_STRESS = b.comment("Stress a rift gate puts on its network.")
                .defineInRange("gateStress", 16.0, 0.0, 1024.0);
        // Default 40 ticks, 2 seconds; 0 is inside the range and is the value its own comment
        // gives for turning passages off.
        GATE_PASSAGE_TICKS = b.comment("Length of a gate passage, in ticks; 0 turns passages off.")
                .defineInRange("gatePassageTicks", 40, 0, 1200);
        // Default 0.8, capped at 0.95 so the value can never reach 1. At 0.8 a change of 1.0 block
        // per tick would be cut to 0.2.
        STABILISER_CUSHION = b.comment("Share of each tick's change in motion a stabiliser takes out.")
                .defineInRange("stabiliserCushion", 0.8, 0.0, 0.95);
        // Default 0.05, capped at 0.5.
        STABILISER_SETTLE = b.comment("Share of the motion a stabiliser settles toward rest each tick.")
                .defineInRange("stabiliserSettle", 0.05, 0.0, 0.5);
        // Default 0.5 blocks per tick, which is 10 blocks per second.
        STABILISER_JOLT_LIMIT = b.comment("Change in speed, in blocks per tick, past which a stabiliser lets a blow through.")
                .defineInRange("stabiliserJoltLimit", 0.5, 0.0, 100.0);
        // Default 0.2 radians per tick, about 11.5 degrees.
        STABILISER_SPIN_JOLT_LIMIT = b.comment("Change in spin, in radians per tick, past which a stabiliser lets a blow through.")
                .defineInRange("stabiliserSpinJoltLimit", 0.2, 0.0, 100.0);
        // Default 64, accepted from 1 to 1024 blocks.
        DETECTOR_MAX_RANGE = b.comment("Farthest a spatial wave detector may listen, in blocks.")
                .defineInRange("detectorMaxRange", 64, 1, 1024);
        DETECTOR_PULSE_TICKS = b.comment("Length of a detector's redstone pulse, in ticks.")
                .defineInRange("detectorPulseTicks", 20, 1, 1200);
        // Default 100 ticks, 5 seconds.
        EMERGENCY_LID_TICKS = b.comment("How long an emergency button's lid stays open, in ticks.")
                .defineInRange("emergencyLidTicks", 100, 1, 1200);
        b.pop();

        b.push("berth");
        BERTH_ENABLED = b.comment("Let berths moor ships.")
                .define("enabled", true);
        BERTH_KEEP_MOORED_LOADED = b.comment("Keep moored ships loaded.")
                .define("keepMooredLoaded", true);
        // Default 4 blocks per second, which is 0.2 blocks per tick.
        BERTH_CAPTURE_SPEED = b.comment("Fastest a ship may go and still be drawn in, in blocks per second.")
                .defineInRange("captureSpeed", 4.0, 0.0, 100.0);
        BERTH_LINK_REACH = b.comment("How far a new berth looks for an anchor to link to, in blocks.")
                .defineInRange("linkReach", 64, 1, 1024);
        BERTH_MAX_PER_ANCHOR = b.comment("Most berths one anchor may have.")
                .defineInRange("maxPerAnchor", 8, 1, 256);
        // Slip length, width and height all have a floor of 3 blocks and a ceiling of 512.
        BERTH_MAX_LENGTH = b.comment("Longest slip, in blocks.")
                .defineInRange("maxLength", 128, 3, 512);
        BERTH_MAX_WIDTH = b.comment("Widest slip, in blocks.")
                .defineInRange("maxWidth", 64, 3, 512);
        BERTH_MAX_HEIGHT = b.comment("Tallest slip, in blocks.")
                .defineInRange("maxHeight", 64, 3, 512);
        // Default 100 ticks (5 seconds) past the expected arrival; 0 adds no margin.
        BERTH_RESERVE_MARGIN = b.comment("Ticks a berth stays reserved past a ship's expected arrival.")
                .defineInRange("reserveMargin", 100, 0, 12_000);
        b.pop();

        b.push("flotilla");
        // Default 120 ticks, 6 seconds; 0 is allowed.
        FOLD_COUNTDOWN_TICKS = b.comment("Length of the fold countdown, in ticks.")
                .defineInRange("foldCountdownTicks", 120, 0, 1200);
        // Default 100 ticks (5 seconds), accepted up to 2400 ticks (2 minutes).
        APPROACH_LIMIT_TICKS = b.comment("Longest escorts may take to reach their stations, in ticks.")
                .defineInRange("approachLimitTicks", 100, 1, 2400);
        // Default 40 ticks, 2 seconds.
        HARMONISE_TICKS = b.comment("Ticks every escort must hold station before the flotilla is harmonised.")
                .defineInRange("harmoniseTicks", 40, 1, 1200);
        // Default 4 ticks between ships, so the fifth ship folds 16 ticks after the first.
        RIPPLE_TICKS = b.comment("Ticks between ships in the fold's ripple.")
                .defineInRange("rippleTicks", 4, 1, 100);
        SLOT_SURVEY_INTERVAL = b.comment("Ticks between surveys of the formation slots.")
                .defineInRange("slotSurveyInterval", 20, 1, 1200);
        RIFT_TRANSIT_TICKS = b.comment("Ticks the flotilla spends in the rift.")
                .defineInRange("riftTransitTicks", 30, 1, 1200);
        // Default 40 ticks (2 seconds); 0 is allowed.
        WAKE_ECHO_DELAY_TICKS = b.comment("Ticks a straggler comes out after the flotilla.")
                .defineInRange("wakeEchoDelayTicks", 40, 0, 1200);
        // The nearest and farthest offsets are separate settings, each bounded 0..1024, with
        // defaults 16 and 48.
        WAKE_ECHO_MIN_OFFSET = b.comment("Nearest a straggler comes out beyond the formation, in blocks.")
                .defineInRange("wakeEchoMinOffset", 16.0, 0.0, 1024.0);
        WAKE_ECHO_MAX_OFFSET = b.comment("Farthest a straggler comes out beyond the formation, in blocks.")
                .defineInRange("wakeEchoMaxOffset", 48.0, 0.0, 1024.0);
        // Paired with the 20-tick interval below, the default 5 mB works out to 5 mB per second
        // per escort, so three escorts cost 15 mB each second.
        COUPLER_UPKEEP_COST = b.comment("Rift Essence, in mB, each escort costs per upkeep interval.")
                .defineInRange("couplerUpkeepCost", 5, 0, 10_000);
        COUPLER_UPKEEP_INTERVAL = b.comment("Ticks between coupler upkeep payments.")
                .defineInRange("couplerUpkeepInterval", 20, 1, 1200);
        // Bounded 1.0 to 4.0, default 1.5; 1.0 is the floor.
        FLOTILLA_MASS_EXPONENT = b.comment("How steeply the fold's cost rises with the flotilla's mass; 1 costs no more than the flagship alone.")
                .defineInRange("massExponent", 1.5, 1.0, 4.0);
        // Default 2.0 blocks; the range starts at 0.1, so it can never be zero.
        STATION_TOLERANCE = b.comment("How far a ship may drift from its station and still hold it, in blocks.")
                .defineInRange("stationTolerance", 2.0, 0.1, 32.0);
        // An integer from 1 to 1024 blocks, default 128.
        TAKE_STATION_RANGE = b.comment("How near a flagship must be for a ship to take station with it, in blocks.")
                .defineInRange("takeStationRange", 128, 1, 1024);
        FORMATION_REACH = b.comment("Farthest a station may be set from the flagship, in blocks.")
                .defineInRange("formationReach", 64.0, 1.0, 512.0);
        RIFT_LEAD_DISTANCE = b.comment("How far ahead of the flagship the fold's rift opens, in blocks.")
                .defineInRange("riftLeadDistance", 32.0, 0.0, 512.0);
        EMERGE_DISTANCE_FACTOR = b.comment("How far apart the flotilla comes out, as a share of its formation.")
                .defineInRange("emergeDistanceFactor", 1.0, 0.0, 10.0);
        // A flat 10,000 blocks by default; at the default distance multiplier that prices a fold
        // into another dimension at 0.4 of a charge.
        CROSS_DIMENSION_DISTANCE = b.comment("Distance a fold into another dimension is priced as, in blocks.")
                .defineInRange("crossDimensionDistance", 10_000.0, 0.0, 30_000_000.0);
        b.pop();

        b.push("plotter");
        PLOTTER_ENABLED = b.comment("Let rift plotters fire.")
                .define("enabled", true);
        PLOTTER_CARRIES_ENTITIES = b.comment("Let a plot carry loose entities with it.")
                .define("carriesEntities", true);
        // Default 32, from 0 to 1024.
        PLOTTER_STRESS = b.comment("Stress a working plotter puts on its network.")
                .defineInRange("stress", 32.0, 0.0, 1024.0);
        // Default 64 RPM, from 0 to 256.
        PLOTTER_MINIMUM_SPEED = b.comment("Speed a plotter needs to work, in RPM.")
                .defineInRange("minimumSpeed", 64.0, 0.0, 256.0);
        // Default 5 mB per second at the minimum speed; the range starts at 1.
        PLOTTER_DRAW_RATE = b.comment("Rift Essence a plotter draws per second at its minimum speed, in mB.")
                .defineInRange("drawRate", 5, 1, 10_000);
        // Default 64 blocks, from 1 to 256.
        PLOTTER_MAX_RADIUS = b.comment("Largest plot radius, in blocks.")
                .defineInRange("maxRadius", 64.0, 1.0, 256.0);
        // Default 10 mB, from 0 to 1,000,000.
        PLOTTER_BASE_COST = b.comment("Rift Essence every plot costs, in mB.")
                .defineInRange("baseCost", 10, 0, 1_000_000);
        // At the default 5 mB per 1000 blocks, a 4000-block plot's distance part is 20 mB.
        PLOTTER_COST_PER_KM = b.comment("Rift Essence per 1000 blocks of distance, in mB.")
                .defineInRange("costPerKm", 5, 0, 1_000_000);
        // At the default 3 mB per block, a radius of 16 comes to 48 mB for the radius part.
        PLOTTER_COST_PER_RADIUS = b.comment("Rift Essence per block of plot radius, in mB.")
                .defineInRange("costPerRadius", 3, 0, 1_000_000);
        // A percentage rather than a fraction: the default 2.0 on a 500 mB lane price is 10 mB.
        PLOTTER_LANE_UPKEEP = b.comment("Upkeep of a standing lane, as a percentage of its price.")
                .defineInRange("laneUpkeep", 2.0, 0.0, 100.0);
        // Default 200 ticks (10 seconds), bounded from 20 ticks (1 second) to 12,000 ticks (10
        // minutes).
        PLOTTER_REACH_TIMEOUT = b.comment("Ticks a plotter may reach before it gives up.")
                .defineInRange("reachTimeout", 200, 20, 12_000);
        // Default 4 chunks; 0 is allowed.
        PLOTTER_SURVEY_CHUNKS = b.comment("Chunks round the far end surveyed before a plot fires.")
                .defineInRange("surveyChunks", 4, 0, 16);
        PLOTTER_CATCHMENT = b.comment("Extra reach past the plot radius that loose entities are caught in, in blocks.")
                .defineInRange("catchment", 2.0, 0.0, 32.0);
        // Measured in seconds, unlike the tick-based settings around it; default 3.
        PLOTTER_ARRIVAL_HOLD_SECONDS = b.comment("Seconds the far end is held loaded after an arrival.")
                .defineInRange("arrivalHoldSeconds", 3, 0, 600);
        // Also in seconds: default 60, one minute, and up to 3600, one hour.
        PLOTTER_MAX_OPEN_SECONDS = b.comment("Longest a plotter may hold a lane open, in seconds.")
                .defineInRange("maxOpenSeconds", 60, 1, 3600);
        // Default 20 blocks per second, accepted up to 200.
        PLOTTER_MAX_EXIT_SPEED = b.comment("Fastest exit speed a plot may be set to, in blocks per second.")
                .defineInRange("maxExitSpeed", 20.0, 0.0, 200.0);
        // Dock reach, radius and depth are each integers from 1 to 128 blocks, default 16.
        PLOTTER_DOCK_REACH = b.comment("How far a plotter's dock reaches, in blocks.")
                .defineInRange("dockReach", 16, 1, 128);
        PLOTTER_MAX_DOCK_RADIUS = b.comment("Largest dock radius, in blocks.")
                .defineInRange("maxDockRadius", 16, 1, 128);
        PLOTTER_MAX_DOCK_DEPTH = b.comment("Deepest dock, in blocks.")
                .defineInRange("maxDockDepth", 16, 1, 128);
        // Default 4 blocks per second, from 0 to 100.
        PLOTTER_DOCK_CAPTURE_SPEED = b.comment("Fastest a ship may go and still be caught by a dock, in blocks per second.")
                .defineInRange("dockCaptureSpeed", 4.0, 0.0, 100.0);
        // Default 10 blocks per second, from 0 to 100.
        PLOTTER_LAUNCH_SPEED = b.comment("Speed a docked ship is launched at, in blocks per second.")
                .defineInRange("launchSpeed", 10.0, 0.0, 100.0);
        b.pop();

        b.push("rail");
        RAIL_GATES = b.comment("Let trains run through rift gates.")
                .define("gates", true);
        RAIL_CROSS_DIMENSION = b.comment("Let rail routes cross into other dimensions.")
                .define("crossDimension", true);
        // Default 4 lanes, from 1 to 64.
        RAIL_MAX_LANES = b.comment("Most rail lanes one gate may have.")
                .defineInRange("maxLanes", 4, 1, 64);
        // The range starts at 16 blocks; default 64, maximum 4096.
        RAIL_CORRIDOR_LENGTH = b.comment("Least length of a rail corridor, in blocks.")
                .defineInRange("corridorLength", 64, 16, 4096);
        // Default 128 blocks; 0 is inside the range and is the value its own comment gives for
        // turning this off.
        RAIL_PRE_DIAL_DISTANCE = b.comment("How far ahead a scheduled train asks a gate to dial, in blocks; 0 turns this off.")
                .defineInRange("preDialDistance", 128, 0, 4096);
        // Default 100 ticks, 5 seconds between attempts.
        RAIL_RETRY_TICKS = b.comment("Ticks between a waiting train's dial attempts.")
                .defineInRange("retryTicks", 100, 1, 12_000);
        // Default 200 ticks, 10 seconds.
        RAIL_VISIT_TICKS = b.comment("Ticks a gate opened for a train stays open.")
                .defineInRange("visitTicks", 200, 1, 12_000);
        // Default 600 ticks (30 seconds), bounded from 20 ticks to 72,000 ticks (one hour).
        RAIL_RESCUE_GRACE_TICKS = b.comment("Ticks before a train stuck in a corridor is rescued.")
                .defineInRange("rescueGraceTicks", 600, 20, 72_000);
        b.pop();

        b.push("collapse");
        // Default 64 RPM, from 0 to 256.
        COLLAPSE_FOLD_MINIMUM_SPEED = b.comment("Speed a collapse cradle needs to fold items, in RPM.")
                .defineInRange("foldMinimumSpeed", 64.0, 0.0, 256.0);
        // Default 8 blocks, from 1 to 32.
        COLLAPSE_STABILISER_REACH = b.comment("How far from the cradle stabilisers count, in blocks.")
                .defineInRange("stabiliserReach", 8, 1, 32);
        // Default 4 blocks, from 1 to 16.
        COLLAPSE_DEPOT_REACH = b.comment("How far from the cradle offering depots are found, in blocks.")
                .defineInRange("depotReach", 4, 1, 16);
        // Default 60 ticks, 3 seconds; 0 is allowed.
        COLLAPSE_RESUME_GRACE = b.comment("Ticks a stalled collapse may wait before it fails.")
                .defineInRange("resumeGrace", 60, 0, 1200);
        // Both instability thresholds lie on a 0..1 scale. With the defaults, below 0.35 the core
        // settles, from 0.7 up it is spat out, and the band between is the one the spit comment
        // sets apart as flung.
        COLLAPSE_SETTLE_BELOW = b.comment("Instability below which the core settles.")
                .defineInRange("settleBelow", 0.35, 0.0, 1.0);
        COLLAPSE_SPIT_ABOVE = b.comment("Instability from which the core is spat out instead of flung.")
                .defineInRange("spitAbove", 0.7, 0.0, 1.0);
        // Pull, fling and blast ranges are separate integers; pull and blast allow 0, while fling
        // starts at 1.
        COLLAPSE_PULL_RANGE = b.comment("How far the winding collapse drags loose things in, in blocks.")
                .defineInRange("pullRange", 12, 0, 64);
        COLLAPSE_FLING_RANGE = b.comment("How far a flung result may be thrown, in blocks.")
                .defineInRange("flingRange", 16, 1, 64);
        COLLAPSE_BLAST_RANGE = b.comment("How far the collapse's blast reaches, in blocks.")
                .defineInRange("blastRange", 8, 0, 64);
        // A double from 0 to 1000, default 10.
        COLLAPSE_BLAST_DAMAGE = b.comment("Most damage an unsteady collapse deals.")
                .defineInRange("blastDamage", 10.0, 0.0, 1000.0);
        b.pop();

        b.push("ward");
        WARD_ENABLED = b.comment("Let rift wards stand.")
                .define("enabled", true);
        // Default 32, from 0 to 1024.
        WARD_STRESS = b.comment("Stress a working ward puts on its network.")
                .defineInRange("stress", 32.0, 0.0, 1024.0);
        // Default 64 RPM, from 0 to 256.
        WARD_MINIMUM_SPEED = b.comment("Speed a ward needs to charge, in RPM.")
                .defineInRange("minimumSpeed", 64.0, 0.0, 256.0);
        // Default 5 mB per second, from 1 to 10,000.
        WARD_DRAW_RATE = b.comment("Rift Essence a ward draws per second at its minimum speed, in mB.")
                .defineInRange("drawRate", 5, 1, 10_000);
        // The range starts at 16 blocks; default 48, maximum 256.
        WARD_MAX_RADIUS = b.comment("Largest ward radius, in blocks.")
                .defineInRange("maxRadius", 48, 16, 256);
        // Default 32,000 mB, from 1 to 10,000,000.
        WARD_CAPACITY = b.comment("Charge a ward holds, in mB.")
                .defineInRange("capacity", 32_000.0, 1.0, 1.0E7);
        // Upkeep is given for radius 32. By the square rule in its comment, radius 48 would lose
        // 10 × (48/32)² = 22.5 mB per second, and radius 16 would lose 2.5.
        WARD_UPKEEP = b.comment("Charge a ward of radius 32 loses per second, in mB; grows with the square of the radius.")
                .defineInRange("upkeep", 10.0, 0.0, 10_000.0);
        // At the defaults, a fallen ward needs 0.25 × 32,000 = 8,000 mB before it stands again.
        WARD_RECOVER_FRACTION = b.comment("Share of its capacity a fallen ward needs before it stands again.")
                .defineInRange("recoverFraction", 0.25, 0.0, 1.0);
        // Default 0.5, from 0 to 1.
        WARD_STORM_THINNING = b.comment("Share of a ward's strength a raging rift storm takes away.")
                .defineInRange("stormThinning", 0.5, 0.0, 1.0);
        WARD_SCRAMBLES_SCANS = b.comment("Let wards scramble scans of what they cover.")
                .define("scramblesScans", true);
        // Default 50 mB; 0 is allowed.
        WARD_SCAN_COST = b.comment("Charge scrambling one scan costs, in mB.")
                .defineInRange("scanCost", 50, 0, 1_000_000);
        WARD_DEFLECTS_PLOTTERS = b.comment("Let wards turn plots aside.")
                .define("deflectsPlotters", true);
        // The base charge (default 20 mB) and the per-block charge (default 2 mB) are separate
        // settings; at those defaults, turning a plot aside by 10 blocks adds 20 mB on top of the
        // base.
        WARD_PLOTTER_BASE = b.comment("Charge turning a plot aside costs, in mB.")
                .defineInRange("plotterBase", 20.0, 0.0, 1_000_000.0);
        WARD_PLOTTER_PER_RADIUS = b.comment("Extra charge per block a plot is turned aside, in mB.")
                .defineInRange("plotterPerRadius", 2.0, 0.0, 1_000_000.0);
        // Default 64 blocks; 0 is allowed.
        WARD_TOLL_RANGE = b.comment("How far a ward's toll is heard, in blocks.")
                .defineInRange("tollRange", 64, 0, 512);
        // A double from 0 to 512 blocks, default 64.
        WARD_SPECTACLE_RANGE = b.comment("How far past its rim a ward's show is sent, in blocks.")
                .defineInRange("spectacleRange", 64.0, 0.0, 512.0);
        b.pop();

        b.push("sunderer");
        SUNDERER_ENABLED = b.comment("Let rift sunderers fire.")
                .define("enabled", true);
        // Default 64, from 0 to 1024.
        SUNDERER_STRESS = b.comment("Stress a sunderer puts on its network.")
                .defineInRange("stress", 64.0, 0.0, 1024.0);
        // Default 128 RPM, from 0 to 256.
        SUNDERER_MINIMUM_SPEED = b.comment("Speed a sunderer needs, in RPM.")
                .defineInRange("minimumSpeed", 128.0, 0.0, 256.0);
        // Default 4000 mB, between 1 and 64,000.
        SUNDERER_CHARGE = b.comment("Rift Essence one firing takes, in mB.")
                .defineInRange("charge", 4000, 1, 64_000);
        // Narrowest and widest openings are separate settings, each bounded 1..64, with defaults 3
        // and 7.
        SUNDERER_LEAST_OPENING = b.comment("Narrowest ring opening, in blocks.")
                .defineInRange("leastOpening", 3, 1, 64);
        SUNDERER_MOST_OPENING = b.comment("Widest ring opening, in blocks.")
                .defineInRange("mostOpening", 7, 1, 64);
        // Default 64 blocks; 0 is allowed.
        SUNDERER_SPACING = b.comment("Least distance from another tear, in blocks.")
                .defineInRange("spacing", 64, 0, 1024);
        // Default 32 blocks; 0 is allowed.
        SUNDERER_ANCHOR_SPACING = b.comment("Least distance from a warp anchor, in blocks.")
                .defineInRange("anchorSpacing", 32, 0, 1024);
        // Full ids with a namespace are expected; the validator only checks that each entry is a
        // string.
        SUNDERER_FORBIDDEN_DIMENSIONS = b.comment("Dimension ids a sunderer may not tear, such as \"minecraft:the_end\".")
                .defineList("forbiddenDimensions", List.of(), o -> o instanceof String);
        // Default 0.33, from 0 to 1.
        SUNDERER_SHATTER = b.comment("Share of the ring's frame a firing lifts out.")
                .defineInRange("shatter", 0.33, 0.0, 1.0);
        // Default 0.1, which is one firing in ten on average.
        SUNDERER_HAND_CHANCE = b.comment("Chance a firing shows the hand.")
                .defineInRange("handChance", 0.1, 0.0, 1.0);
        // Default 1000 mB; 0 is allowed.
        SUNDERER_FISSURE_ESSENCE = b.comment("Rift Essence a torn fissure holds, in mB.")
                .defineInRange("fissureEssence", 1000, 0, 1_000_000);
        // Default 20 minutes, which is 24,000 ticks at 20 ticks per second; 1 to 1440 minutes, up
        // to a full day.
        SUNDERER_UNSETTLED_MINUTES = b.comment("Minutes a torn fissure stays open without a wellhead.")
                .defineInRange("unsettledMinutes", 20, 1, 1440);
        // Default radius 4 blocks; 0 is allowed.
        SUNDERER_RUPTURE_CRATER = b.comment("Radius of a rupture's crater, in blocks.")
                .defineInRange("ruptureCrater", 4, 0, 32);
        SUNDERER_RUPTURE_BREAKS_BLOCKS = b.comment("Let a rupture break blocks.")
                .define("ruptureBreaksBlocks", true);
        // Default 10 minutes; 0 is allowed.
        SUNDERER_RUPTURE_ZONE_MINUTES = b.comment("Minutes a rupture's scar zone lasts.")
                .defineInRange("ruptureZoneMinutes", 10, 0, 1440);
        // The range starts at 16 blocks; default 128, maximum 512.
        SUNDERER_SPECTACLE_RANGE = b.comment("How far a firing is seen and heard, in blocks.")
                .defineInRange("spectacleRange", 128, 16, 512);
        b.pop();

        b.push("wellhead");
        WELLHEAD_ENABLED = b.comment("Let rift wellheads form and work.")
                .define("enabled", true);
        // Each WellheadTier gets its own table of per-tier keys, walked in the enum's declared
        // order.
        for (WellheadTier tier : WellheadTier.values()) {
            // `step` is 1 for the first constant, 2 for the second and so on, and every per-tier
            // default is a multiple or linear function of it.
            int step = tier.ordinal() + 1;
            // Each tier's keys sit in a nested table named "tier" plus the constant's name, so the
            // same key names repeat safely per tier.
            b.push("tier" + tier.name());
            // For example, at step 2 the defaults are stress 64, minimum speed 64 RPM, 4
            // stabilisers, an 8000 mB tank, 20 mB per second of digestion and a 400 mB gullet.
            WELLHEAD_STRESS.put(tier, b.comment("Stress the collar puts on its network.")
                    .defineInRange("stress", 32.0 * step, 0.0, 4096.0));
            WELLHEAD_MINIMUM_SPEED.put(tier, b.comment("Speed the collar needs, in RPM; twice this is its best speed.")
                    .defineInRange("minimumSpeed", 32.0 * step, 0.0, 256.0));
            // Default 2 × step stabilisers, bounded 0..32.
            WELLHEAD_STABILISERS.put(tier, b.comment("Switched-on stabilisers the cage needs.")
                    .defineInRange("stabilisers", 2 * step, 0, 32));
            // Default 4000 × step mB; the lower bound is 1000.
            WELLHEAD_TANK.put(tier, b.comment("The collar's tank, in mB.")
                    .defineInRange("tank", 4000 * step, 1000, 1_000_000));
            // Default 10 × step mB per second, from 0 to 10,000.
            WELLHEAD_DIGESTION.put(tier, b.comment("Matter the wellhead works through per second, in mB.")
                    .defineInRange("digestion", 10.0 * step, 0.0, 10_000.0));
            // Default 200 × step mB, from 1 to 100,000.
            WELLHEAD_GULLET.put(tier, b.comment("Matter the wellhead can hold, in mB.")
                    .defineInRange("gullet", 200 * step, 1, 100_000));
            // Default radius 6 + 4 × step: 10 blocks at step 1 and 14 at step 2, with a ceiling of
            // 61.
            WELLHEAD_CRATER.put(tier, b.comment("Radius of a meltdown's crater, in blocks (at most 61).")
                    .defineInRange("crater", 6 + 4 * step, 0, 61));
            // Closes the tier table before the next tier or the shared wellhead keys; without it,
            // the shared keys below would land inside the last tier.
            b.pop();
        }
        // Default 1.0 mB made per mB worked, from 0 to 100.
        WELLHEAD_YIELD_GAIN = b.comment("Rift Essence made per mB of matter worked.")
                .defineInRange("yieldGain", 1.0, 0.0, 100.0);
        // Pressure, feedback and damping are each bounded 0..1, with defaults 0.02, 0.01 and 0.02.
        WELLHEAD_PRESSURE = b.comment("How fast strain builds from the matter held.")
                .defineInRange("pressure", 0.02, 0.0, 1.0);
        WELLHEAD_FEEDBACK = b.comment("How much strain feeds on itself.")
                .defineInRange("feedback", 0.01, 0.0, 1.0);
        WELLHEAD_DAMPING = b.comment("How fast strain eases back each second.")
                .defineInRange("damping", 0.02, 0.0, 1.0);
        // Default 0.25, from 0 to 1.
        WELLHEAD_CAGE_FLOOR = b.comment("Share of its damping a cage keeps even when short of stabilisers.")
                .defineInRange("cageFloor", 0.25, 0.0, 1.0);
        // Default 1.5, from 0 to 10.
        WELLHEAD_STORM_FACTOR = b.comment("How much a raging rift storm adds to the strain.")
                .defineInRange("stormFactor", 1.5, 0.0, 10.0);
        // Default 0.1, from 0 to 1.
        WELLHEAD_BLEED = b.comment("Share of the matter bled off when the tank is full.")
                .defineInRange("bleed", 0.1, 0.0, 1.0);
        // Default 8 blocks, from 1 to 32.
        WELLHEAD_STABILISER_REACH = b.comment("How far from the centre stabilisers count, in blocks.")
                .defineInRange("stabiliserReach", 8, 1, 32);
        // Default 60 ticks, 3 seconds; 0 is allowed.
        WELLHEAD_RESUME_GRACE = b.comment("Ticks of grace after a wellhead resumes.")
                .defineInRange("resumeGrace", 60, 0, 1200);
        // Measured in seconds: default 30, up to 3600, one hour.
        WELLHEAD_SCRAM_LOCKOUT = b.comment("Seconds a scrammed wellhead stays locked out.")
                .defineInRange("scramLockout", 30, 0, 3600);
        // The least and most reservoir sizes are separate settings, defaults 1000 and 5000 mB. The
        // least may be 0, but the most must be at least 1.
        FISSURE_RESERVOIR_LEAST = b.comment("Least Rift Essence a fissure's reservoir holds, in mB.")
                .defineInRange("fissureReservoirLeast", 1000, 0, 10_000_000);
        FISSURE_RESERVOIR_MOST = b.comment("Most Rift Essence a fissure's reservoir holds, in mB.")
                .defineInRange("fissureReservoirMost", 5000, 1, 10_000_000);
        // A double from 0 to 100, default 2.
        WELLHEAD_HARM = b.comment("Damage the tearing wellhead deals to those near it.")
                .defineInRange("harm", 2.0, 0.0, 100.0);
        // Default 400 ticks (20 seconds), bounded from 20 ticks to 12,000 ticks.
        WELLHEAD_MELTDOWN_TICKS = b.comment("Length of a meltdown, in ticks.")
                .defineInRange("meltdownTicks", 400, 20, 12_000);
        WELLHEAD_MELTDOWN_BREAKS_BLOCKS = b.comment("Let a meltdown break blocks.")
                .define("meltdownBreaksBlocks", true);
        // Default 400 blocks per tick, with a floor of 2 and a ceiling of 65,536.
        WELLHEAD_CARVE_BUDGET = b.comment("Blocks a meltdown carves per tick.")
                .defineInRange("carveBudget", 400, 2, 65_536);
        // Counted per tier: default 40, from 0 to 1000.
        WELLHEAD_DEBRIS = b.comment("Debris pieces a meltdown throws per tier.")
                .defineInRange("debris", 40, 0, 1000);
        // The range starts at 16 blocks; default 128, maximum 512.
        WELLHEAD_SPECTACLE_RANGE = b.comment("How far a meltdown is seen and heard, in blocks.")
                .defineInRange("spectacleRange", 128, 16, 512);
        // Default 20 minutes; 0 is allowed.
        WELLHEAD_ZONE_MINUTES = b.comment("Minutes a meltdown's scar zone lasts.")
                .defineInRange("zoneMinutes", 20, 0, 1440);
        // A double from 0 to 100, default 1.
        WELLHEAD_ZONE_HARM = b.comment("Damage a scar zone deals per hurt.")
                .defineInRange("zoneHarm", 1.0, 0.0, 100.0);
        b.pop();

        b.push("debug");
        // Default off, so the server logs no trace unless the file turns it on.
        TRACE = b.comment("Log verbose server-side diagnostics.")
                .define("trace", false);
        b.pop();

        // Freezes the server section layout; every server value must be defined above this call.
        SERVER_SPEC = b.build();

        // A second builder, so the client keys start from the root of their own file.
        ModConfigSpec.Builder c = new ModConfigSpec.Builder();

        c.push("visuals");
        // Default 1.0, from 0 to 2.
        PARTICLE_DENSITY = c.comment("Scales the mod's particles; 0 shows none.")
                .defineInRange("particleDensity", 1.0, 0.0, 2.0);
        SCREEN_SHAKE = c.comment("Shake the screen during warps.")
                .define("screenShake", true);
        RIFT_DISTORTION = c.comment("Draw the rift distortion shows.")
                .define("riftDistortion", true);
        RIFT_LENSING = c.comment("Bend the view round rifts.")
                .define("riftLensing", true);
        RIFT_LIGHTNING = c.comment("Draw rift lightning.")
                .define("riftLightning", true);
        c.pop();

        c.push("warp");
        WARP_CORRIDOR = c.comment("Draw the hyperspace streaks in a warp.")
                .define("warpCorridor", true);
        WARP_FOV = c.comment("Widen the field of view in a warp.")
                .define("warpFov", true);
        WARP_SOUNDS = c.comment("Play the warp sounds.")
                .define("warpSounds", true);
        // Default KAWOOSH; the file must name a GatePassageStyle constant.
        GATE_PASSAGE = c.comment("How a gate passage is drawn.")
                .defineEnum("gatePassage", GatePassageStyle.KAWOOSH);
        c.pop();

        c.push("audio");
        // Bounded 0..1, default 1.0, so this setting can only lower the volume.
        EFFECT_VOLUME = c.comment("Volume of the mod's effect sounds.")
                .defineInRange("effectVolume", 1.0, 0.0, 1.0);
        c.pop();

        c.push("flotilla");
        FLOTILLA_TITLES = c.comment("Show the flotilla titles.")
                .define("titles", true);
        SLOT_MARKERS = c.comment("Mark the formation slots.")
                .define("slotMarkers", true);
        HARMONIC_TETHERS = c.comment("Draw the tethers between harmonised ships.")
                .define("harmonicTethers", true);
        STATION_HUD = c.comment("Show the station HUD.")
                .define("stationHud", true);
        // Default 0.5, from 0 to 2.
        COUNTDOWN_SHAKE = c.comment("How hard the fold countdown shakes the screen.")
                .defineInRange("countdownShake", 0.5, 0.0, 2.0);
        // Default 0.5, from 0 to 1.
        COUNTDOWN_DIMMING = c.comment("How far the fold countdown dims the sky.")
                .defineInRange("countdownDimming", 0.5, 0.0, 1.0);
        // Default 40 ticks, 2 seconds; 0 is allowed, up to 200 ticks (10 seconds).
        FORCE_FOLD_HOLD_TICKS = c.comment("Ticks the force-fold button must be held.")
                .defineInRange("forceFoldHoldTicks", 40, 0, 200);
        c.pop();

        c.push("machines");
        PLOTTER_DOCK_GUIDE = c.comment("Draw the plotter dock guides.")
                .define("plotterDockGuide", true);
        CRADLE_LINKS = c.comment("Draw the collapse cradle's links.")
                .define("cradleLinks", true);
        WARD_SPECTACLE = c.comment("Draw the ward shows.")
                .define("wardSpectacle", true);
        WARD_MOTES = c.comment("Draw the motes on a standing ward.")
                .define("wardMotes", true);
        WELLHEAD_SPECTACLE = c.comment("Draw the wellhead meltdown show.")
                .define("wellheadSpectacle", true);
        // Default 1.0, from 0 to 2.
        WELLHEAD_SHAKE = c.comment("How hard a meltdown shakes the screen.")
                .defineInRange("wellheadShake", 1.0, 0.0, 2.0);
        WELLHEAD_WORKS = c.comment("Draw the wellhead's works.")
                .define("wellheadWorks", true);
        WELLHEAD_CAGE_MOTES = c.comment("Draw the motes in a wellhead's cage.")
                .define("wellheadCageMotes", true);
        WELLHEAD_CAGE_GUIDE = c.comment("Draw the guides in a wellhead's cage.")
                .define("wellheadCageGuide", true);
        c.pop();

        c.push("debug");
        // The key "trace" repeats the server debug key name, but each belongs to its own spec.
        CLIENT_TRACE = c.comment("Log verbose client-side diagnostics.")
                .define("trace", false);
        c.pop();

        CLIENT_SPEC = c.build();
    }

    /**
     * Private and empty, so no instance is ever made; everything here is static.
     */
    private AWConfig() {
    }
}
