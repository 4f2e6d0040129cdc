/*
 * Bukkit plugin that handles three chat commands for players: teleport next to a named online
 * friend, turn to face a friend, and report your own coordinates. onCommand picks the action by
 * label and checks a Permissions node when that plugin is loaded. The teleport path tries the
 * friend's eight horizontal neighbours in random order and asks getTmpY for a height the player
 * can stand at, using block-id sets filled in the constructor. getLookAtLocation then turns the
 * arrival spot toward the friend. The static fields are set in onEnable and cleared in onDisable,
 * so log prints nothing outside that span.
 */
package zalrador.ff;

import com.nijiko.permissions.PermissionHandler;
import com.nijikokun.bukkit.Permissions.Permissions;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.bukkit.ChatColor;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.util.Vector;

public class kFriendFinder extends JavaPlugin
{
    /**
     * Mutable holder for one candidate neighbour position; getSafeNeighbourLocation builds eight
     * of these around the friend.
     */
    static class Coordinates {
        public double x;
        public double y;
        public double z;

        public Coordinates(double x, double y, double z) {
            this.x = x;
            this.y = y;
            this.z = z;
        }
    }

    /**
     * Read by the static log method to get the plugin name; it is null before onEnable and after
     * onDisable.
     */
    private static kFriendFinder instance = null;
    private static Logger logger = null;
    /**
     * When this is null, every command is allowed for every player.
     */
    private static PermissionHandler permissions = null;
    /**
     * Block ids are stored as bytes, and each lookup casts getId() to byte the same way, so both
     * sides compare the same low 8 bits.
     */
    private final HashSet<Byte> walkthroughBlocks = new HashSet<Byte>();
    /**
     * getTmpY needs both the feet block and the head block above it to be in this set before a
     * player can stand there.
     */
    private final HashSet<Byte> allowedBlocks = new HashSet<Byte>();
    /**
     * If the block under the height that getTmpY finds is in this set, getTmpY returns the -500
     * lava marker.
     */
    private final HashSet<Byte> dangerousBlocks = new HashSet<Byte>();

    public kFriendFinder() {
        // add some blocks which we treat as "empty" blocks (walkthrough)
        walkthroughBlocks.add((byte)Material.AIR.getId());
        walkthroughBlocks.add((byte)Material.BED_BLOCK.getId());
        walkthroughBlocks.add((byte)Material.FENCE.getId());
        walkthroughBlocks.add((byte)Material.GLASS.getId());
        walkthroughBlocks.add((byte)Material.LADDER.getId());
        walkthroughBlocks.add((byte)Material.TORCH.getId());
        walkthroughBlocks.add((byte)Material.RED_ROSE.getId());
        walkthroughBlocks.add((byte)Material.REDSTONE_TORCH_ON.getId());
        walkthroughBlocks.add((byte)Material.REDSTONE_TORCH_OFF.getId());
        walkthroughBlocks.add((byte)Material.REDSTONE_WIRE.getId());
        walkthroughBlocks.add((byte)Material.STATIONARY_WATER.getId());
        walkthroughBlocks.add((byte)Material.STONE_PLATE.getId());
        walkthroughBlocks.add((byte)Material.WATER.getId());
        walkthroughBlocks.add((byte)Material.YELLOW_FLOWER.getId());

        // add some blocks where an extra space ("room") for the head above is needed (allowed)
        allowedBlocks.add((byte)Material.AIR.getId());
        allowedBlocks.add((byte)Material.FENCE.getId());
        allowedBlocks.add((byte)Material.LADDER.getId());
        allowedBlocks.add((byte)Material.TORCH.getId());
        allowedBlocks.add((byte)Material.RED_ROSE.getId());
        allowedBlocks.add((byte)Material.REDSTONE_TORCH_ON.getId());
        allowedBlocks.add((byte)Material.REDSTONE_TORCH_OFF.getId());
        allowedBlocks.add((byte)Material.REDSTONE_WIRE.getId());
        allowedBlocks.add((byte)Material.STATIONARY_WATER.getId());
        allowedBlocks.add((byte)Material.STONE_PLATE.getId());
        allowedBlocks.add((byte)Material.WATER.getId());
        allowedBlocks.add((byte)Material.YELLOW_FLOWER.getId());

        // dangerous blocks while porting a player (lava)
        dangerousBlocks.add((byte)Material.LAVA.getId());
        dangerousBlocks.add((byte)Material.STATIONARY_LAVA.getId());
    }


    @Override
    public void onEnable()
    {
        instance = this;
        logger = Logger.getLogger("Minecraft");
        // default: no permissions
        permissions = null;

        // The Permissions plugin is looked up by name; if it is absent, the permission checks in
        // onCommand are skipped.
        Plugin test = this.getServer().getPluginManager().getPlugin("Permissions");
        if (test != null) {
            permissions = ((Permissions)test).getHandler();
        }

        log("finished loading (v" + this.getDescription().getVersion() + ")" +
                ((permissions != null) ? " [Permissions enabled]" : ""));
    }

    public void onDisable()
    {
        instance = null;
        logger = null;
        permissions = null;
    }

    /**
     * Returns true for each of the three labels, even after a denial or a usage message, so Bukkit
     * does not print its own usage text. Returns false for senders that are not players and for
     * other labels. Labels are compared ignoring case.
     */
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args)
    {
        if (sender instanceof Player) {
            Player p = (Player)sender;

            // /ffp - teleport to a friend
            if (label.compareToIgnoreCase("ffp") == 0) {
                // check rights
                if (permissions != null && !permissions.has(p, "kff.teleport")) {
                    p.sendMessage(getChatHeader() + "you do not have the necessary rights to port to a friend!");
                    return true;
                }

                if (args.length < 1) {
                    p.sendMessage(getChatHeader() + "usage: " + ChatColor.GREEN + "/ffp PLAYERNAME");
                } else {
                    teleportPlayerToFriend(p, args[0].trim());
                }
                return true;
            }

            // /ffl - look at a friend
            if (label.compareToIgnoreCase("ffl") == 0) {
                // check rights
                if (permissions != null && !permissions.has(p, "kff.lookAt")) {
                    p.sendMessage(getChatHeader() + "you do not have the necessary rights to look towards a friend!");
                    return true;
                }

                if (args.length < 1) {
                    sender.sendMessage(getChatHeader() + "usage: " + ChatColor.GREEN + "/ffl PLAYERNAME");
                } else {
                    this.setPlayerLookAtFriend(p, args[0].trim());
                }
                return true;
            }

            // /ffc - ask for coordinates
            if (label.compareToIgnoreCase("ffc") == 0) {
                // check rights
                if (permissions != null && !permissions.has(p, "kff.coordinates")) {
                    p.sendMessage(getChatHeader() + "you do not have the necessary rights to ask for your coordinates!");
                    return true;
                }
                
                // The casts to int truncate toward zero, so x=-1.5 is shown as -1, unlike the
                // floor used in getTmpY.
                Location l = p.getLocation();
                p.sendMessage(getChatHeader() + "your current location is: " +
                        (int)l.getX() + "," + (int)l.getY() + "," + (int)l.getZ());
                return true;
            }

        }

        return false;
    }


    /**
     * Scans the online players and acts on the first one whose full name matches ignoring case; a
     * partial name does not match.
     */
    private void teleportPlayerToFriend(Player player, String friendName)
    {
        // no friend-name is given -> no valid try to teleport ;-)
        if (player == null || friendName.length() < 1) {
            return;
        }

        Player[] players = this.getServer().getOnlinePlayers();
        for (Player friend : players) {

            // The safe location is worked out before the teleport, from where the friend is at
            // this moment.
            if (friend.getName().compareToIgnoreCase(friendName) == 0) {
                // send the player to the current-position of the friend ;-)
                player.teleport(getSafeNeighbourLocation(player, friend));
                player.sendMessage(getChatHeader() + "thank you for using FriendFinder!");
                return;
            }
        }

        player.sendMessage(getChatHeader() + "your friend is not online (" + ChatColor.RED + friendName + ChatColor.WHITE + ")..");
    }
    /**
     * Turns the player in place: the teleport target is the player's own position with a new yaw
     * and pitch.
     */
    private void setPlayerLookAtFriend(Player player, String friendName)
    {
        if (friendName.length() < 1) {
            return;
        }

        Player[] players = this.getServer().getOnlinePlayers();
        for (Player friend : players) {
            if (friend.getName().compareToIgnoreCase(friendName) == 0) {

                player.teleport(getLookAtLocation(player.getLocation(), friend.getLocation()));
                return;
            }
        }

        player.sendMessage(getChatHeader() + "your friend is not online (" + ChatColor.RED + friendName + ChatColor.WHITE + ")..");
    }

    /**
     * Changes l itself and returns it. The unit vector from l to the friend gives pitch =
     * asin(-dy) and yaw = atan2(-dx, dz). For example, a friend one block toward +x at the same
     * height gives dir (1,0,0), so pitch is 0 and yaw is -90 degrees.
     */
    private Location getLookAtLocation(Location l, Location friend) {
        Vector friendLocation = friend.toVector();
        Vector dir = friendLocation.subtract(l.toVector()).normalize();
        // On the friend's own spot there is no direction, so the facing stays.
        if (Double.isNaN(dir.getY())) {
            return l;
        }
        l.setPitch((float)Math.toDegrees(Math.asin(-dir.getY())));
        l.setYaw((float)Math.toDegrees(Math.atan2(-dir.getX(), dir.getZ())));
        return l;
    }

    /**
     * Candidates share the friend's y and differ by one block in x and/or z. A candidate is taken
     * when getTmpY finds a height that differs from the friend's y by less than 3. For example,
     * friend y=64 and candidate height 66 is taken, but 67 is not.
     */
    private Location getSafeNeighbourLocation(Player player, Player friend) {
        Location friendLocation = friend.getLocation();

        World w = friendLocation.getWorld();
        double x = friendLocation.getX();
        double y = friendLocation.getY();
        double z = friendLocation.getZ();

        ArrayList<Coordinates> toCheck = new ArrayList<Coordinates>();
        toCheck.add(new Coordinates(x-1, y, z-1));
        toCheck.add(new Coordinates(x-1, y, z));
        toCheck.add(new Coordinates(x-1, y, z+1));
        toCheck.add(new Coordinates(x, y, z-1));
        toCheck.add(new Coordinates(x, y, z+1));
        toCheck.add(new Coordinates(x+1, y, z-1));
        toCheck.add(new Coordinates(x+1, y, z));
        toCheck.add(new Coordinates(x+1, y, z+1));

        int lavaCount = 0;
        // get a random order - otherwise we are always in a corner
        while (!toCheck.isEmpty()) {
            // Math.random()*size lies in [0,size), so the cast always gives a valid index.
            // Removing the entry means each neighbour is tried at most once.
            Coordinates c = toCheck.remove((int)(Math.random() * toCheck.size()));

            double tmpY;
            // -400 means no standing height was found within the ±256 limits; such spots count
            // neither as lava nor as candidates.
            if ((tmpY = getTmpY(w, c.x, c.y, c.z)) != -400.0) {
                // check how many squares are surrounded by lava ;-)
                if (tmpY == -500.0) {
                    lavaCount++;

                // we found an "safe" place! (not too heigh-different and no lava)
                } else if (Math.abs(y - tmpY) < 3.0) {
                    // The candidate keeps the friend's fractional x and z offset by one block, and
                    // starts with the friend's facing before it is turned toward the friend.
                    return getLookAtLocation(new Location(w, c.x, tmpY, c.z, friendLocation.getYaw(), friendLocation.getPitch()),
                            friendLocation);
                }
            }
        }


        // no place was found - return error or emergency teleport (to the friend ;-))
        if (lavaCount > 7) {
            player.sendMessage(getChatHeader() + "sorry, but your friend is surrounded by lava!");
            friend.sendMessage(getChatHeader() + "your friend wanted to port to you, but you are surrounded by lava!");
            return player.getLocation();
        } else {
            return friendLocation;
        }
    }

    /**
     * If the feet and head blocks at y are both open, y walks down while the block below is open,
     * so the player lands on the first solid block. Otherwise y walks up until two stacked blocks
     * are open. For example, y=64 with air at 63, 64 and 65 and stone at 62 returns 63. Fractions
     * in y are kept, and only the block lookups truncate them.
     */
    private double getTmpY(World w, double x, double y, double z) {
        // Block indices are floored, so x=-1.5 checks block -2.
        x = Math.floor(x);
        z = Math.floor(z);
        if (allowedBlocks.contains((byte)w.getBlockAt((int)x, (int)y, (int)z).getType().getId()) &&
                allowedBlocks.contains((byte)w.getBlockAt((int)x, (int)y+1, (int)z).getType().getId())) {
            // move down while the block below is open too
            while (y > -256 && allowedBlocks.contains((byte)w.getBlockAt((int)x, (int)y-1, (int)z).getType().getId())) {
                y--;
            }

        } else {
            // move up
            while (y < 256 && (!allowedBlocks.contains((byte)w.getBlockAt((int)x, (int)y, (int)z).getType().getId()) ||
                    !allowedBlocks.contains((byte)w.getBlockAt((int)x, (int)y+1, (int)z).getType().getId()))) {
                y++;
            }
        }

        // Either loop stops at the ±256 bound, and reaching that bound is reported as -400 rather
        // than as a height.
        if (y <= -256 || 256 <= y) {
            return -400.0;
        } else if (dangerousBlocks.contains((byte)w.getBlockAt((int)x, (int)y-1, (int)z).getType().getId())) {
            return -500.0;
        } else {
            return y;
        }
    }

    /**
     * Prefix for every chat message: the plugin name in green between white brackets.
     */
    public String getChatHeader() {
        return ChatColor.WHITE + "[" + ChatColor.GREEN + this.getDescription().getName() + ChatColor.WHITE + "] ";
    }

    /**
     * Prints nothing when logger is null; instance is set in the same onEnable call as logger, so
     * it is non-null whenever logger is.
     */
    public static void log(String msg)
    {
        if (logger != null) {
            logger.log(Level.INFO, "[" + instance.getDescription().getName() + "] " + msg);
        }
    }

}
