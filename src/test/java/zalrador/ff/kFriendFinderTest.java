package zalrador.ff;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import org.bukkit.Server;
import org.junit.Test;

/** Drives the stand-in server with the lines a user types, and reads what it prints. */
public class kFriendFinderTest
{
    /**
     * Prefix of each chat reply; in the ChatColor stub §f is WHITE and §a is GREEN.
     */
    private static final String HEAD = "\u00a7f[\u00a7akFriendFinder\u00a7f] ";
    private static final Logger LOG = Logger.getLogger("Minecraft");

    static {
        // Reads System.out at each publish, so lines logged while run has swapped it land in the
        // captured text.
        LOG.addHandler(new Handler() {
            public void publish(LogRecord r) { System.out.println(r.getMessage()); }
            public void flush() {}
            public void close() {}
        });
    }

    private static String run(String... lines) throws Exception {
        // Server.main reads until end of input, so run() with no lines only loads and unloads the
        // plug-in.
        System.setIn(new ByteArrayInputStream(String.join("\n", lines).getBytes("UTF-8")));
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        PrintStream old = System.out;
        System.setOut(new PrintStream(out, true, "UTF-8"));
        try {
            Server.main(new String[0]);
        } finally {
            System.setOut(old);
        }
        return out.toString("UTF-8");
    }

    private static void has(String out, String... expected) {
        for (String e : expected) {
            // The trailing newline anchors a match to a line end: "(v1.0)" won't match a line that
            // goes on with " [Permissions enabled]".
            assertTrue("missing: " + e + "\nin:\n" + out, out.contains(e + "\n"));
        }
    }

    /** bob amid block (b, 64, b) and alice at 0.5 64 0.5, the blocks given in the eight columns around bob's, then the lines. */
    private static String ffp(int b, String material, int fromY, int toY, String... lines) throws Exception {
        List<String> all = new ArrayList<String>(Arrays.asList("join bob " + (b + 0.5) + " 64 " + (b + 0.5), "join alice 0.5 64 0.5"));
        for (int x = b - 1; x <= b + 1; x++) {
            for (int z = b - 1; z <= b + 1; z++) {
                // No step runs for bob's own column, where x and z both equal b, so only the eight
                // neighbours get blocks.
                for (int y = fromY; y <= toY && (x != b || z != b); y++) {
                    all.add("block " + x + " " + y + " " + z + " " + material);
                }
            }
        }
        // Later block lines overwrite ring blocks, as "block 6 63 5 STONE" does for b = 5.
        all.addAll(Arrays.asList(lines));
        all.add("alice /ffp bob");
        return run(all.toArray(new String[0]));
    }

    @Test
    public void enablesAndDetectsPermissions() throws Exception {
        has(run(), "[kFriendFinder] finished loading (v1.0)");
        // The grant creates the Permissions stub after loading, so only the second load, after the
        // reload, can detect it.
        has(run("grant alice kff.teleport", "reload"), "[kFriendFinder] finished loading (v1.0) [Permissions enabled]");
    }

    @Test
    public void teleportsBesideTheFriendFacingThem() throws Exception {
        String out = ffp(5, "LAVA", 63, 63, "block 6 63 5 STONE");
        has(out, "alice teleported to 6.5 64.0 5.5 yaw 90.0 pitch -0.0", "alice: " + HEAD + "thank you for using FriendFinder!");
        // beside a ledge: down to the floor two blocks below, not left in the air
        has(ffp(5, "LAVA", 63, 63, "block 6 63 5 AIR", "block 6 61 5 STONE"), "alice teleported to 6.5 62.0 5.5 yaw 90.0 pitch -63.434948");
    }

    @Test
    public void looksAtTheFriend() throws Exception {
        // From alice, bob is 10 blocks toward negative x and 10 up, so she looks up at 45 degrees
        // (pitch -45, yaw 90) without moving.
        has(run("join bob -9.5 74 0.5", "join alice 0.5 64 0.5", "alice /ffl bob"),
                "alice teleported to 0.5 64.0 0.5 yaw 90.0 pitch -45.0");
    }

    @Test
    public void tellsTheCoordinates() throws Exception {
        // z -2.5 is expected as -2: cut toward zero, not floored to -3.
        has(run("join alice 1.5 64 -2.5", "alice /ffc"), "alice: " + HEAD + "your current location is: 1,64,-2");
    }

    @Test
    public void refusesPlayersWithoutTheNodes() throws Exception {
        // Grants and reload come first, so Permissions is detected with alice holding all three
        // nodes and bob none.
        String out = run("join bob 5.5 64 5.5", "join alice 0.5 64 0.5", "grant alice kff.teleport",
                "grant alice kff.lookAt", "grant alice kff.coordinates", "reload",
                "alice /ffc", "bob /ffp alice", "bob /ffl alice", "bob /ffc");
        has(out, "alice: " + HEAD + "your current location is: 0,64,0",
                "bob: " + HEAD + "you do not have the necessary rights to port to a friend!",
                "bob: " + HEAD + "you do not have the necessary rights to look towards a friend!",
                "bob: " + HEAD + "you do not have the necessary rights to ask for your coordinates!");
        assertFalse(out, out.contains("bob teleported"));
    }

    @Test
    public void givesTheConsoleTheUsage() throws Exception {
        has(run("join bob 5.5 64 5.5", "console /ffp bob", "console /ffc"), "console: /ffp PLAYERNAME", "console: /ffc");
    }

    @Test
    public void answersAMissingOrOfflineFriend() throws Exception {
        String out = run("join alice 0.5 64 0.5", "alice /ffp carol", "alice /ffl", "alice /ffl carol", "alice /ffp");
        has(out, "alice: " + HEAD + "your friend is not online (\u00a7ccarol\u00a7f)..",
                "alice: " + HEAD + "usage: \u00a7a/ffp PLAYERNAME", "alice: " + HEAD + "usage: \u00a7a/ffl PLAYERNAME");
        assertFalse(out, out.contains("teleported"));
    }

    @Test
    public void leavesThePlayerWhereSheIsWhenTheFriendIsSurroundedByLava() throws Exception {
        // Her teleport line still appears, back at her start with yaw and pitch 0.
        has(ffp(5, "LAVA", 63, 63), "alice: " + HEAD + "sorry, but your friend is surrounded by lava!",
                "bob: " + HEAD + "your friend wanted to port to you, but you are surrounded by lava!",
                "alice teleported to 0.5 64.0 0.5 yaw 0.0 pitch 0.0");
    }

    @Test
    public void climbsOneBlockInTheWay() throws Exception {
        // Stone at y 63 and 64 at (6, 5) puts alice on top at y 65, one above bob, looking down at
        // pitch 45.
        has(ffp(5, "LAVA", 63, 63, "block 6 63 5 STONE", "block 6 64 5 STONE"),
                "alice teleported to 6.5 65.0 5.5 yaw 90.0 pitch 45.0");
    }

    @Test
    public void sendsThePlayerToTheFriendWhenEveryNeighbourIsWalledTooHigh() throws Exception {
        // at negative x and z, so that the neighbours' blocks are -2..0, not the friend's own column
        has(ffp(-1, "STONE", 64, 67), "alice teleported to -0.5 64.0 -0.5 yaw 0.0 pitch 0.0");
    }
}
