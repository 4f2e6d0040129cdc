// Stand-in for the Bukkit server API, not the real API.
// Its main is the stand-in server: it loads the plug-in that plugin.yml names and plays the lines of
// standard input (join, block, grant, reload, or NAME /LABEL ARGS...) against it.
package org.bukkit;

import com.nijikokun.bukkit.Permissions.Permissions;
import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginDescriptionFile;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.java.JavaPlugin;

public class Server {
    private final PluginManager pluginManager = new PluginManager();
    private final List<Player> players = new ArrayList<Player>();
    private final World world = new World();
    private final CommandSender console = new CommandSender("console");
    private final PluginDescriptionFile description = new PluginDescriptionFile(Server.class.getResourceAsStream("/plugin.yml"));
    private JavaPlugin plugin;

    public PluginManager getPluginManager() {
        return pluginManager;
    }

    public Player[] getOnlinePlayers() {
        return players.toArray(new Player[0]);
    }

    /**
     * Bukkit's Server is an interface with no main; here main is the whole server loop.
     */
    public static void main(String[] args) throws Exception {
        Server server = new Server();
        server.plugin = (JavaPlugin) Class.forName(server.description.getMain()).getDeclaredConstructor().newInstance();
        server.plugin.initialize(server, server.description);
        server.pluginManager.addPlugin(server.description.getName(), server.plugin);
        server.plugin.onEnable();
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        for (String line = in.readLine(); line != null; line = in.readLine()) {
            server.run(line.trim().split("\\s+"));
        }
        for (Plugin p : server.pluginManager.getPlugins()) {
            p.onDisable();
        }
    }

    private void run(String[] w) {
        switch (w[0]) {
            case "join":
                players.add(new Player(w[1], new Location(world,
                        Double.parseDouble(w[2]), Double.parseDouble(w[3]), Double.parseDouble(w[4]), 0, 0)));
                break;
            case "block":
                world.setBlock(Integer.parseInt(w[1]), Integer.parseInt(w[2]), Integer.parseInt(w[3]), Material.valueOf(w[4]));
                break;
            case "grant":
                if (pluginManager.getPlugin("Permissions") == null) {
                    pluginManager.addPlugin("Permissions", new Permissions());
                }
                ((Permissions) pluginManager.getPlugin("Permissions")).getHandler().grant(w[1], w[2]);
                break;
            case "reload":
                // Calls onDisable then onEnable on the same plug-in objects, while Bukkit's reload
                // discards them and loads new instances.
                for (Plugin p : pluginManager.getPlugins()) {
                    p.onDisable();
                }
                for (Plugin p : pluginManager.getPlugins()) {
                    p.onEnable();
                }
                break;
            default:
                CommandSender sender = w[0].equals("console") ? console : null;
                for (Player p : players) {
                    if (p.getName().equals(w[0])) {
                        sender = p;
                    }
                }
                if (sender == null || w.length < 2 || !w[1].startsWith("/")) {
                    System.out.println("Unknown line.");
                    return;
                }
                String label = w[1].substring(1).toLowerCase();
                // Only the lower-cased label is looked up; aliases listed in plugin.yml are not
                // resolved as Bukkit resolves them.
                Map<String, Object> entry = description.getCommands().get(label);
                if (entry == null) {
                    sender.sendMessage("Unknown command.");
                    return;
                }
                Command command = new Command((String) entry.get("usage"));
                if (!plugin.onCommand(sender, command, label, Arrays.copyOfRange(w, 2, w.length))) {
                    sender.sendMessage(command.getUsage().replace("<command>", label));
                }
        }
    }
}
