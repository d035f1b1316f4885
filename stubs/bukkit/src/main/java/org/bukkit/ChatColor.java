// Stand-in for Bukkit's ChatColor: the colour codes that the plug-in uses.
package org.bukkit;

public enum ChatColor {
    /**
     * Bukkit's ChatColor has many more constants than these three.
     */
    RED('c'), BOLD('l'), WHITE('f');

    private final char code;

    ChatColor(char code) {
        this.code = code;
    }

    @Override
    public String toString() {
        return "\u00a7" + code;
    }
}
