/*
 * Immutable description of one parsed rune, with its labelled stats and identity key; display
 * appends " - Rank n" only when rank is positive.
 */
package cody.bgplus.client.rune;

import java.util.List;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;

@Environment(EnvType.CLIENT)
public record RuneEntry(
        String name,
        int rank,
        String baseItemId,
        String rarity,
        List<Stat> stats,
        String key
) {
    @Environment(EnvType.CLIENT)
    public record Stat(String label, String value) {}

    public String display() {
        return rank > 0 ? name + " - Rank " + rank : name;
    }
}
