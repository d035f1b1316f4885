// Stand-in for Bukkit's Player: prints what the player receives, a line each starting [NAME].
package org.bukkit.entity;

import java.math.BigInteger;

public class Player {
    private final String name;

    public Player(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public void sendMessage(String message) {
        System.out.println("[" + name + "] " + message);
    }

    public void setResourcePack(String url, byte[] hash) {
        // Only prints the URL and hex hash; Bukkit sends them to the client.
        sendMessage("resource pack " + url + " " + String.format("%040x", new BigInteger(1, hash)));
    }

    public void kickPlayer(String message) {
        sendMessage("kicked: " + message);
    }
}
