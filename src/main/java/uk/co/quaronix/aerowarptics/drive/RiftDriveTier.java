package uk.co.quaronix.aerowarptics.drive;

import com.mojang.serialization.Codec;

import java.util.Locale;

import net.minecraft.util.StringRepresentable;

import uk.co.quaronix.aerowarptics.warp.WarpCost;

/**
 * The rift drive tiers, one drive block each. A higher tier reaches further for less charge,
 * takes more stress, and leads more escorts.
 */
public enum RiftDriveTier implements StringRepresentable {
    MK_I(new Defaults(5_000, 1.0), 16, 1, 60, 100, 40, 16, 64, 1200),
    MK_II(new Defaults(25_000, 1.25), 32, 2, 50, 80, 36, 32, 96, 900),
    MK_III(new Defaults(150_000, 1.5), 64, 4, 40, 60, 32, 48, 128, 700),
    SINGULARITY(new Defaults(2_000_000, 2.0), 128, 8, 30, 40, 28, 64, 192, 500),
    CREATIVE(new Defaults(WarpCost.WORLD_SPAN, 1.0), 0, -1, 20, 20, 20, 0, 1, 1);

    public static final Codec<RiftDriveTier> CODEC = StringRepresentable.fromEnum(RiftDriveTier::values);

    /** The tier's built-in warp range and how far a full charge goes. */
    public record Defaults(double maximumRange, double costEfficiency) {}

    private final Defaults defaults;
    private final double stress;
    private final int escorts;
    private final int warpTicks;
    private final int stabilizeTicksFar;
    private final int arriveTicks;
    private final int minimumRpm;
    private final int optimalRpm;
    private final int chargeTicks;

    RiftDriveTier(Defaults defaults, double stress, int escorts, int warpTicks, int stabilizeTicksFar,
                  int arriveTicks, int minimumRpm, int optimalRpm, int chargeTicks) {
        this.defaults = defaults;
        this.stress = stress;
        this.escorts = escorts;
        this.warpTicks = warpTicks;
        this.stabilizeTicksFar = stabilizeTicksFar;
        this.arriveTicks = arriveTicks;
        this.minimumRpm = minimumRpm;
        this.optimalRpm = optimalRpm;
        this.chargeTicks = chargeTicks;
    }

    @Override
    public String getSerializedName() {
        return name().toLowerCase(Locale.ROOT);
    }

    public String translationKey() {
        return "drive.tier." + getSerializedName();
    }

    public int index() {
        return ordinal();
    }

    /** Out-of-range indices give MK_I. */
    public static RiftDriveTier byIndex(int index) {
        RiftDriveTier[] values = values();
        return index >= 0 && index < values.length ? values[index] : MK_I;
    }

    public boolean creative() {
        return this == CREATIVE;
    }

    public Defaults defaults() {
        return defaults;
    }

    public double maximumRange() {
        return defaults.maximumRange();
    }

    public double costEfficiency() {
        return defaults.costEfficiency();
    }

    /** Stress per RPM the drive puts on its network. */
    public double stressImpact() {
        return stress;
    }

    /** Escorts this tier may lead in a flotilla; -1 is unlimited. */
    public int flotillaEscorts() {
        return escorts;
    }

    /** Base corridor time, in ticks. */
    public int warpTicks() {
        return warpTicks;
    }

    /** Ticks spent stabilising before a long warp. */
    public int stabilizeTicksFar() {
        return stabilizeTicksFar;
    }

    /** Ticks the emerging ship takes to settle. */
    public int arriveTicks() {
        return arriveTicks;
    }

    public int minimumRpm() {
        return minimumRpm;
    }

    public int optimalRpm() {
        return optimalRpm;
    }

    /** Ticks to charge from empty to full at the optimal speed. */
    public int chargeTicks() {
        return chargeTicks;
    }
}
