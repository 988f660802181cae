package uk.co.quaronix.aerowarptics.flotilla;

import net.minecraft.util.StringRepresentable;

/**
 * The role a coupler holds in a flotilla.
 */
public enum CouplerRole implements StringRepresentable
{

    /**
     * Follows a flagship.
     */
    ESCORT("escort"),
    /**
     * Leads the flotilla and holds its muster.
     */
    FLAGSHIP("flagship");

    private final String name;

    CouplerRole(String name)
    {
        this.name = name;
    }

    @Override
    public String getSerializedName()
    {
        return this.name;
    }

    public String translationKey()
    {
        // For example, ESCORT gives "flotilla.role.escort".
        return "flotilla.role." + this.name;
    }

    public static CouplerRole byIndex(int index)
    {
        CouplerRole[] values = values();
        // Any index outside the constants falls back to ESCORT.
        return index >= 0 && index < values.length ? values[index] : ESCORT;
    }

}
