/*
 * Prepares one resource pack when the plugin starts and sends it to each player who joins.
 * initializeResourcePack reads the config and gets a download URL, either from
 * OSSUtil.generatePresignedUrl or from customUrl. It then downloads the file to a temp file and
 * hashes it with SHA-1. The URL, hash and expiry time are kept in fields that the join handler and
 * the reload command share. On join, an expired URL triggers a new initialization before the pack
 * and its hash are sent. The forcerp reload command rereads the config and runs the same
 * initialization.
 */
package resourcepack.forceresourcepackplugin;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Date;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.plugin.java.JavaPlugin;

public class ForceResourcePackPlugin  extends JavaPlugin implements Listener  {
    /**
     * URL that players are sent. It is assigned only after the pack at that URL has been
     * downloaded and hashed. It stays null if no initialization has succeeded.
     */
    private String resourceUrl;

    private File tempFile; // 临时文件
    private String sha1; // SHA-1 哈希值

    /**
     * Starts at 0, so if startup failed the first join sees the URL as expired and retries the
     * initialization.
     */
    private long urlExpireTime; // URL 过期时间

    @Override
    public void onEnable() {
        saveDefaultConfig(); // 创建默认配置文件
        getLogger().info("-------------------------------");
        getLogger().info("| [ForceResourcePack] starting |");
        getLogger().info("-------------------------------");
        getLogger().info("[ResourcePack] If you have any questions or feedback about this plugin, please feel free to submit an issue on GitHub.");
        getLogger().info("[ResourcePack] 如果你对如插件的使用有任何的疑问，欢迎在qq上联系我 https://contact.example/forceresourcepack");
        Bukkit.getPluginManager().registerEvents(this, this);

        // A failure is logged, not rethrown, so the plugin stays enabled without a pack and later
        // joins retry.
        try {
            initializeResourcePack(); // 初始化资源包
        } catch (Exception e) {
            getLogger().severe(ChatColor.RED + "" + ChatColor.BOLD + "[ForceResourcePack] " + ChatColor.WHITE + "资源包初始化失败，插件可能无法正常运行！");
            e.printStackTrace();
        }
    }

    private void initializeResourcePack() throws IOException, NoSuchAlgorithmException {
        // 从配置文件读取
        getLogger().info("读取配置...");
        getLogger().info("accessKeyId = " + getConfig().getString("oss.accessKeyId", null));
        // 密钥不以明文写入日志
        getLogger().info("accessKeySecret = " + (getConfig().getString("oss.accessKeySecret", null) == null ? null : "******"));


        // Both keys are required even when downloadType picks a custom URL, because these checks
        // run before the mode is read.
        String accessKeyId = getConfig().getString("oss.accessKeyId", null);
        String accessKeySecret = getConfig().getString("oss.accessKeySecret", null);
        if(accessKeyId == null || accessKeyId.isEmpty()){
            getLogger().warning("[ForceResourcePack]" + ChatColor.WHITE + "accessKeyId 未配置！");
            throw new RuntimeException("请检查配置文件以配置accessKeyId");
        }
        if (accessKeySecret == null || accessKeySecret.isEmpty()){
            getLogger().warning("accessKeySecret 未配置！");
            throw new RuntimeException("请检查配置文件以配置accessKeySecret");
        }

        String downloadType = getConfig().getString("downloadType", "oss");
        long expirationSeconds = getConfig().getLong("expirationSeconds", 3600);
        String url;
        if ("oss".equalsIgnoreCase(downloadType)) {
            url = OSSUtil.generatePresignedUrl(getConfig());
        } else {
            url = getConfig().getString("customUrl");

        }
        if(url == null || url.isEmpty()){
            throw new IOException("请检查配置文件以配置oss资源包名称");
        }
        // For example, expirationSeconds 3600 gives the current time plus 3,600,000 ms. The same
        // lifetime also applies to a custom URL.
        long expireTime = System.currentTimeMillis() + (expirationSeconds * 1000); // 记录过期时间
        getLogger().info(" 临时 URL: " + url + " 过期时间: " + new Date(expireTime));

        downloadAndVerify(url);
        // The URL and expiry are assigned only after the download and hash succeed. A failed
        // refresh therefore keeps the old URL and leaves the expiry in the past, so the next join
        // tries again.
        resourceUrl = url;
        urlExpireTime = expireTime;
        getLogger().info("资源包初始化完成，SHA-1: " + sha1);
    }

    private void downloadAndVerify(String url) throws IOException, NoSuchAlgorithmException {
        getLogger().info("请求 URL 并下载资源包...");
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setRequestMethod("GET");
        connection.setConnectTimeout(5000);
        connection.setReadTimeout(10000);

        // Any status other than 200 stops here, before the previous temp file and hash are
        // touched.
        int responseCode = connection.getResponseCode();
        if (responseCode != HttpURLConnection.HTTP_OK) {
            throw new IOException(ChatColor.RED+""+ChatColor.BOLD+"[ForceResourcePack] "+ChatColor.WHITE+"访问资源包失败，HTTP 状态码: " + responseCode);
        }

        // Each call deletes the previous temp file, and tempFile then points to the newest download.
        if (tempFile != null) {
            tempFile.delete();
        }
        tempFile = File.createTempFile("resourcepack", ".zip");
        try (InputStream in = connection.getInputStream();
             FileOutputStream out = new FileOutputStream(tempFile)) {
            in.transferTo(out); // 一次性读取并写入
        }
        // The hash is taken from the saved file, not the stream, so it matches the exact bytes the
        // players will download.
        sha1 = calculateSHA1(tempFile);
    }

    private String calculateSHA1(File file) throws IOException, NoSuchAlgorithmException {
        MessageDigest digest = MessageDigest.getInstance("SHA-1");
        try (InputStream fis = new FileInputStream(file)) {
            byte[] buffer = new byte[8192];
            int bytesRead;
            // read returns -1 at end of stream, which ends the loop. The digest only ever covers
            // the bytes actually read.
            while ((bytesRead = fis.read(buffer)) > 0) {
                digest.update(buffer, 0, bytesRead);
            }
        }
        return bytesToHex(digest.digest());
    }

    private static String bytesToHex(byte[] bytes) {
        StringBuilder sb = new StringBuilder();
        for (byte b : bytes) {
            // %02x prints a byte as two unsigned hex digits, so byte -93 becomes "a3". A 20-byte
            // SHA-1 digest gives 40 characters.
            sb.append(String.format("%02x", b));
        }
        return sb.toString();
    }

    @EventHandler
    public void onPlayerJoin(PlayerJoinEvent event)  {
        Player player = event.getPlayer();

        // 检查 URL 是否过期并重新生成
        try {
            // The expiry check runs on every join, so the URL is refreshed lazily and never on a
            // timer.
            if (System.currentTimeMillis() > urlExpireTime) {
                initializeResourcePack();
            }
        } catch (Exception e) {
            // 处理 URL 生成失败的异常
            getLogger().warning(ChatColor.RED+""+ChatColor.BOLD+"[ForceResourcePack] "+ChatColor.WHITE+"重新生成临时 URL 失败: " + e.getMessage());
        }

        // 发送资源包给玩家
        try {
            // If no pack was ever prepared, sha1 is null and the conversion throws, so the player
            // is kicked with downloadFailedMessage.
            player.setResourcePack(resourceUrl, hexStringToByteArray(sha1));
        } catch (Exception e) {
            player.kickPlayer(getConfig().getString("downloadFailedMessage", "资源包下载失败，请联系管理员！"));
            getLogger().warning(ChatColor.RED+""+ChatColor.BOLD+"[ForceResourcePack] "+ChatColor.WHITE+"玩家 " + player.getName() + " 资源包发送失败！");
            e.printStackTrace();
        }

        // 向玩家发送加入消息
        player.sendMessage(ChatColor.RED + "" + ChatColor.BOLD + "[ForceResourcePack] " + getConfig().getString("joinMessage", "资源包已加载"));
    }


    /**
     * Each pair of hex digits becomes one byte: "a3" gives (10 << 4) + 3 = 163, stored as byte
     * -93. This undoes bytesToHex, so the 40-character hash becomes the 20 bytes that
     * setResourcePack takes. Input of odd length makes charAt(i + 1) throw.
     */
    public static byte[] hexStringToByteArray(String s) {
        int len = s.length();
        byte[] data = new byte[len / 2];
        for (int i = 0; i < len; i += 2) {
            data[i / 2] = (byte) ((Character.digit(s.charAt(i), 16) << 4)
                    + Character.digit(s.charAt(i + 1), 16));
        }
        return data;
    }

    @Override
    public boolean onCommand(CommandSender sender, Command cmd, String label, String[] args) {
        // Only forcerp reload returns true. Any other name or argument returns false, which makes
        // Bukkit show the command's usage.
        if (cmd.getName().equalsIgnoreCase("forcerp")) {
            if (args.length > 0) {
                if (args[0].equalsIgnoreCase("reload")) {
                    try {
                        // The config is reloaded first, so the initialization reads the new values
                        // for keys, mode, URL and expiry.
                        reloadConfig(); // 重新读取配置文件
                        initializeResourcePack(); // 重新初始化资源包
                        sender.sendMessage(ChatColor.RED + "" + ChatColor.BOLD + "[ForceResourcePack] " + ChatColor.WHITE + "配置已重新加载！");
                    } catch (Exception e) {
                        sender.sendMessage(ChatColor.RED + "" + ChatColor.BOLD + "[ForceResourcePack] " + ChatColor.WHITE + "重新加载失败: " + e.getMessage());
                        getLogger().warning(ChatColor.RED + "" + ChatColor.BOLD + "[ForceResourcePack] " + ChatColor.WHITE + "重新加载失败！");
                        e.printStackTrace();
                    }
                    return true;
                }
            }
        }
        return false;
    }


}
