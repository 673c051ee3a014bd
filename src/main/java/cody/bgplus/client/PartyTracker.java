package cody.bgplus.client;

import java.util.ArrayList;
import java.util.List;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_1799;

/**
 * Shared party state written from several places; lists are replaced rather than mutated so
 * readers never see one changing.
 */
@Environment(EnvType.CLIENT)
public class PartyTracker {

    public static class Member {
        public final String name;
        public final String rank;
        public class_1799 head;
        /**
         * Starts false; the head stack may be swapped out later, since the field is not final.
         */
        public boolean headResolved = false;

        public Member(String name, String rank, class_1799 head) {
            this.name = name; this.rank = rank; this.head = head;
        }
    }

    /**
     * Volatile covers only the reference, so a list must be fully built before it is assigned
     * here.
     */
    public volatile static List<Member> members = new ArrayList<>();
    public volatile static String partyName  = "";
    public volatile static boolean inParty   = false;
    public volatile static long lastReadMs   = 0L;

    /** Whether a party menu read is pending. Not reset by {@link #clear()}. */
    public volatile static boolean pendingPartyRead = false;

    /** Container ID stored when the party menu opens. */
    public volatile static int    pendingContainerId = -1;
    /** Title stored alongside containerId, to confirm the menu type. */
    public volatile static String pendingTitle       = "";
    /** Timeout for a pending party read. */
    public volatile static long readTimeoutMs        = 0L;

    /** Container ID of the last party screen we actually opened. */
    public volatile static int    lastOpenId    = -1;
    /** Title of the last party screen we opened. */
    public volatile static String lastOpenTitle = "";
    /** If non-zero, time at which a refresh is due. */
    public volatile static long   refreshDueMs = 0L;

    public static void clear() {
        // A new list is assigned rather than clearing the old one, so a reader still holding it
        // keeps a stable snapshot.
        members = new ArrayList<>();
        // The pending-read and last-open fields are left alone so an in-flight menu read survives
        // a clear.
        partyName = ""; inParty = false; lastReadMs = 0;
    }
}
