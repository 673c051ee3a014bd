package cody.bgplus.client.features;

import static cody.bgplus.client.TestGame.run;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import cody.bgplus.client.TestGame;
import cody.bgplus.client.mixin.AltarContainerMixin;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import net.minecraft.class_1132;
import net.minecraft.class_1263;
import net.minecraft.class_1268;
import net.minecraft.class_1713;
import net.minecraft.class_1799;
import net.minecraft.class_1802;
import net.minecraft.class_1937;
import net.minecraft.class_2246;
import net.minecraft.class_2248;
import net.minecraft.class_2281;
import net.minecraft.class_2338;
import net.minecraft.class_2350;
import net.minecraft.class_243;
import net.minecraft.class_2561;
import net.minecraft.class_2649;
import net.minecraft.class_2680;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_3218;
import net.minecraft.class_332;
import net.minecraft.class_3917;
import net.minecraft.class_3944;
import net.minecraft.class_3965;
import net.minecraft.class_636;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** The rune vault as a user runs it: the altar set by command, its room, the Rune Library, a withdraw. */
class AltarFeatureTest {
    /**
     * ALTAR is on the room floor; STORE and SHELF sit in its walls.
     */
    private static final class_2338 ALTAR = new class_2338(1, 64, 1), STORE = new class_2338(1, 64, 3),
            SHELF = new class_2338(-1, 64, 0);
    private static final class_2680 CHEST = new class_2281(class_2960.method_60656("chest")).method_9564(),
            STONE = new class_2248(class_2960.method_60656("stone"), false, false).method_9564();
    private static class_310 mc;

    @BeforeAll
    static void start() {
        TestGame.started(null);
        mc = class_310.method_1551();
        // /bgdev commands need dev tools on.
        TestGame.config().devToolsEnabled = true;
        build(mc.field_1687);
        // The player stands on the altar's block, inside the room.
        mc.field_1724.method_5814(1.5, 64, 1.5);
    }

    @BeforeEach
    void clearAltar() {
        // Each test sets its own altar, so none carries over.
        run("/bgdev altar clear");
    }

    @AfterEach
    void leaveSingleplayer() {
        // Undoes the singleplayer server the second test sets up.
        mc.field_1766 = null;
        mc.method_1507(null);
    }

    /** A room as the server sends it: 3x3x3 walled in stone, the altar chest on its floor, a second chest in a wall, three bookshelves and an outline block. */
    private static void build(class_1937 world) {
        // Stone only outside the 3x3x3 inside, leaving 27 cells; with the altar chest in one, the
        // room reports volume 26.
        for (int x = -1; x <= 3; x++) for (int y = 63; y <= 67; y++) for (int z = -1; z <= 3; z++) {
            if (x < 0 || x > 2 || y < 64 || y > 66 || z < 0 || z > 2) world.method_8501(new class_2338(x, y, z), STONE);
        }
        world.method_8501(ALTAR, CHEST);
        world.method_8501(STORE, CHEST);
        // Three wall blocks at x = -1 replace stone, keeping the room sealed.
        for (int z = 0; z < 3; z++) world.method_8501(new class_2338(-1, 64, z), class_2246.field_10504.method_9564());
        world.method_8501(new class_2338(3, 64, 1), class_2246.field_10552.method_9564());
    }

    private static class_1799 rune(String name, String kind, int count) {
        class_1799 s = TestGame.item(class_1802.field_8477, name, "« " + kind + " Rune »", "Damage: +5%");
        s.method_7939(count);
        return s;
    }

    private static void look(class_2338 pos) {
        // Sets the hit result directly; /bgdev altar set acts on this block.
        mc.field_1765 = new class_3965(class_243.method_24953(pos), class_2350.field_11043, pos, false);
    }

    private static void use(class_2338 pos) {
        mc.field_1761.method_2896(mc.field_1724, class_1268.field_5808, new class_3965(class_243.method_24953(pos), class_2350.field_11043, pos, false));
    }

    /** The server opens a chest holding {@code stacks} and sends its contents; the mod's hooks run first, as the mixin's do. */
    private static void serverOpens(int syncId, class_1799... stacks) {
        class_3944 open = new class_3944(syncId, class_3917.field_17326, class_2561.method_43470("Chest"));
        // A true result means the hook took the packet, so the default handler is skipped, as a
        // cancelled mixin would.
        if (!TestGame.handler(AltarContainerMixin.class, "bgplus$altarOpen", open)) mc.method_1562().method_17587(open);
        // All 63 slots are sent, empty except the first stacks.length.
        List<class_1799> slots = new ArrayList<>(Collections.nCopies(63, class_1799.field_8037));
        for (int i = 0; i < stacks.length; i++) slots.set(i, stacks[i]);
        class_2649 contents = new class_2649(syncId, 1, slots, class_1799.field_8037);
        if (!TestGame.handler(AltarContainerMixin.class, "bgplus$altarContent", contents)) mc.method_1562().method_11153(contents);
    }

    /** Clicks the open screen's drawn text that contains {@code text}. */
    private static String clickText(String text) {
        class_332.DrawnText t = TestGame.drawn().stream().filter(d -> d.text().contains(text)).findFirst().orElseThrow(() -> new AssertionError(text));
        // Clicks one pixel inside the text's top-left corner.
        return run("click " + (t.x() + 1) + " " + (t.y() + 1));
    }

    @Test
    void altarSetRoomDiagnosticAndLibraryCountsTheWholeRoom() {
        look(SHELF);
        assertTrue(run("/bgdev altar set").contains("That block has no inventory"));
        look(ALTAR);
        assertTrue(run("/bgdev altar set").contains("[bgdev] Altar set to Chest at 1,64,1"));
        assertTrue(run("/bgdev altar info").contains("Altar: Chest at 1,64,1"));
        String room = run("/bgdev altar room");
        assertTrue(room.contains("[room] sealed | volume 26 | size 3x3x3") && room.contains("containers 1/2 read")
                && room.contains("bookshelves 3 | outline yes"), room);

        // The second chest opened once is remembered; then the altar is used and the server opens it.
        use(STORE);
        // The second chest holds 2 Ember and 1 Frost.
        serverOpens(2, rune("Ember - Rank 2", "Fire", 2), rune("Frost - Rank 1", "Ice", 1));
        run("tick 1");
        run("press escape");
        use(ALTAR);
        serverOpens(3, rune("Ember - Rank 2", "Fire", 3));
        String shown = run("tick 1");
        // 6 runes: Ember 2 + 3 = 5 and Frost 1, from both chests.
        assertTrue(shown.contains("[chat] The Rune Vault hums to life.") && shown.contains("[screen RuneLibraryScreen]")
                && shown.contains("6 / 6 runes  ·  Rune Vault · 2/2 read") && shown.contains("Ember - Rank 2 | 5 | Frost - Rank 1 | 1"), shown);

        // A withdraw from the altar chest: what that chest holds is remembered as the altar's, not as the chest used before it.
        clickText("Ember - Rank 2");
        clickText("Withdraw");
        serverOpens(5, rune("Ember - Rank 2", "Fire", 3));
        shown = run("tick 1");
        // 3 runes left, Ember 2 and Frost 1, as the second chest held.
        assertTrue(shown.contains("3 / 3 runes") && shown.contains("Ember - Rank 2 | 2 | Frost - Rank 1 | 1"), shown);

        run("press escape");
        // Removing one roof block breaks the seal; the next step puts it back for later tests.
        mc.field_1687.method_8501(new class_2338(1, 67, 1), class_2246.field_10124.method_9564());
        assertTrue(run("/bgdev altar room").contains("[room] NOT sealed"));
        mc.field_1687.method_8501(new class_2338(1, 67, 1), STONE);
    }

    @Test
    void withdrawOpensTheAltarChestHoldingTheRuneAndClicksItOut() {
        // Singleplayer: the integrated server's world holds the room too, each chest with its slots.
        class_3218 server = new class_3218(mc.field_1687.method_27983());
        build(server);
        ((class_1263) server.method_8321(ALTAR)).method_5447(0, rune("Ember - Rank 2", "Fire", 3));
        ((class_1263) server.method_8321(STORE)).method_5447(0, rune("Frost - Rank 1", "Ice", 1));
        // Setting an integrated server makes this singleplayer; the room's server world is
        // registered under its key.
        mc.field_1766 = new class_1132();
        mc.field_1766.worlds.put(server.method_27983(), server);
        look(ALTAR);
        run("/bgdev altar set");
        use(ALTAR);
        serverOpens(3, rune("Ember - Rank 2", "Fire", 3));
        // 4 runes, 3 Ember in the altar plus 1 Frost in the second chest, read from the server
        // world without opening it.
        assertTrue(run("tick 1").contains("4 / 4 runes  ·  Rune Vault · 2/2 read"));

        // The rune is in the altar chest itself: the vault's own click opens it as a chest.
        clickText("Ember - Rank 2");
        assertTrue(clickText("Withdraw").contains("[chat] [vault] Fetching the rune..."));
        serverOpens(4, rune("Ember - Rank 2", "Fire", 3));
        String out = run("tick 1");
        // Slot 0 of container 4, the chest just opened, where the rune was stored.
        assertTrue(mc.field_1761.slotClicks().contains(new class_636.SlotClick(4, 0, 0, class_1713.field_7794)), out);
        assertTrue(out.contains("[chat] [vault] Withdrew the rune to your inventory.") && out.contains("[screen RuneLibraryScreen]"), out);
        // The chest is closed for the player too, so the Library's Refresh scan can run after it.
        assertSame(mc.field_1724.field_7498, mc.field_1724.field_7512);
    }
}
