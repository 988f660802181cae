package uk.co.quaronix.aerowarptics.collapse;

import java.util.List;

import net.minecraft.network.chat.Component;

/**
 * What a floor's master is asked for beyond what {@link RelicFloor} can answer alone:
 * its own load, its own line, and the request to re-report stress.
 */
public interface RelicMaster {
    /**
     * The stress this machine asks of the network rotating it.
     */
    float relicImpact();

    /**
     * The rotation it carries, as the inputs turn it.
     */
    float lineSpeed();

    /**
     * The goggle readout for when the master itself feeds the floor.
     */
    boolean lineGoggles(List<Component> tooltip, boolean isPlayerSneaking);

    /**
     * Asks the master to re-report its stress on its next tick.
     */
    void retell();
}
