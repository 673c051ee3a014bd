/*
 * Has the auction feature adopt a server container and then let it go. It checks that the close
 * packet is held back at once, sent on the next tick with that container's id, and not sent again
 * on the tick after. Close packets are counted from the client's cumulative packet log, so each
 * check compares against the count taken before the release.
 */
package cody.bgplus.client.features;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import cody.bgplus.client.SilentReadCloser;
import cody.bgplus.client.TestGame;

import java.util.List;

import net.minecraft.class_2561;
import net.minecraft.class_2815;
import net.minecraft.class_310;
import net.minecraft.class_3917;
import net.minecraft.class_3944;

import org.junit.jupiter.api.Test;

/** A hidden server menu is closed on the server with one close packet, on the next tick. */
class SilentCloseTest {

    /**
     * The packet log keeps growing during the test, so callers compare sizes or slice off the part
     * after a saved count.
     */
    private static List<class_2815> closes(class_310 mc) {
        return mc.method_1562().sentPackets().stream()
                .filter(p -> p instanceof class_2815).map(p -> (class_2815) p).toList();
    }

    @Test
    void hiddenMenuClosedOnServerNextTick() {
        class_310 mc = TestGame.client();
        TestGame.config().customMenusEnabled = true;
        TestGame.config().auctionScreenEnabled = true;
        // Registered before the release, so the closer is in place when the ticks below run.
        SilentReadCloser.register();

        // The auction house adopts container 7, then lets it go (as its screen does on close).
        assertTrue(AuctionFeature.onOpenScreen(
                new class_3944(7, class_3917.field_17326, class_2561.method_43470("Auction House"))));
        int before = closes(mc).size();
        AuctionFeature.onScreenClosed();
        assertEquals(before, closes(mc).size(), "queued, not sent at once");
        assertSame(mc.field_1724.field_7498, mc.field_1724.field_7512, "player's own menu back");

        Object screen = mc.field_1755;
        TestGame.tick(mc, 1);
        assertSame(screen, mc.field_1755, "the screen is left alone");
        List<class_2815> sent = closes(mc).subList(before, closes(mc).size());
        assertEquals(1, sent.size());
        assertEquals(7, sent.get(0).syncId());

        TestGame.tick(mc, 1);
        assertEquals(before + 1, closes(mc).size(), "sent once only");
        // Leaves no screen open on the shared client for the next test.
        mc.method_1507(null);
    }
}
