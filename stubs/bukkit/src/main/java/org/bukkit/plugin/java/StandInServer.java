// Stand-in for a Minecraft server: loads plugins/*.jar as their plugin.yml says, enables them,
// then reads console lines until "stop": "join NAME" lets a player join, any other line is a command.
package org.bukkit.plugin.java;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.Logger;
import org.bukkit.Bukkit;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.event.player.PlayerJoinEvent;
import org.yaml.snakeyaml.Yaml;

public final class StandInServer {
    private static final Map<String, JavaPlugin> plugins = new HashMap<>();
    private static final Map<String, Map<?, ?>> commands = new HashMap<>();

    public static void main(String[] args) throws Exception {
        for (File jar : new File("plugins").listFiles((dir, name) -> name.endsWith(".jar"))) {
            load(new URLClassLoader(new URL[] {jar.toURI().toURL()}, StandInServer.class.getClassLoader()), new File("."));
        }
        console(new BufferedReader(new InputStreamReader(System.in)));
    }

    public static void load(ClassLoader loader, File folder) throws Exception {
        Map<String, Object> description;
        try (InputStream in = loader.getResourceAsStream("plugin.yml")) {
            description = new Yaml().load(in);
        }
        JavaPlugin plugin = (JavaPlugin) loader.loadClass((String) description.get("main")).getConstructor().newInstance();
        plugin.dataFolder = new File(folder, "plugins/" + description.get("name"));
        plugin.logger = Logger.getLogger((String) description.get("name"));
        Map<String, Map<?, ?>> declared = (Map<String, Map<?, ?>>) description.getOrDefault("commands", Map.of());
        commands.putAll(declared);
        // Only command names are mapped; Bukkit also registers the aliases that plugin.yml lists.
        declared.keySet().forEach(command -> plugins.put(command, plugin));
        plugin.onEnable();
    }

    public static void console(BufferedReader in) throws Exception {
        CommandSender console = message -> System.out.println("[CONSOLE] " + message);
        for (String line; (line = in.readLine()) != null && !line.equals("stop"); ) {
            String[] words = line.split(" ");
            if (words[0].equals("join") && words.length > 1) {
                Bukkit.getPluginManager().callEvent(new PlayerJoinEvent(new Player(words[1])));
            } else if (!plugins.containsKey(words[0])) {
                console.sendMessage("Unknown command: " + line);
            } else if (!plugins.get(words[0]).onCommand(console, new Command(words[0]), words[0],
                    Arrays.copyOfRange(words, 1, words.length))) {
                // Prints the usage as declared, unlike Bukkit, which replaces <command> with the
                // label and sends nothing for an empty usage.
                console.sendMessage((String) commands.get(words[0]).get("usage"));
            }
        }
    }
}
