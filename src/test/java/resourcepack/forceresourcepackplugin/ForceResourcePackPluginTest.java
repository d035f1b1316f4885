/*
 * Each test writes config.yml into a fresh temporary server folder, loads the plug-in with
 * StandInServer.load, types console lines and then searches what they printed. The local HTTP
 * server from serve both hosts custom-URL packs and acts as the OSS endpoint, recording each
 * requested path, so serve must set base before configure builds URLs from it.
 */
package resourcepack.forceresourcepackplugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpServer;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.io.StringReader;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import org.bukkit.plugin.java.StandInServer;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

// Runs the plug-in in the stand-in server; packs are served on localhost, a.zip as "A", others as "B".
public class ForceResourcePackPluginTest {
    /**
     * Hex hashes a player line must show for a pack whose body is A or B.
     */
    private static final String SHA1_A = "6dcd4ce23d88e2ee9568ba546c007c63d9131c1b";
    private static final String SHA1_B = "ae4f281df5a5d0ff3cad6371f76d5c29b6d953ec";
    private File folder;
    /**
     * Paths the HTTP server was asked for, in order, used to count pack downloads.
     */
    private final List<String> requests = new ArrayList<>();
    private HttpServer http;
    private String base;

    @Before
    public void serve() throws Exception {
        folder = Files.createTempDirectory("server").toFile();
        // Port 0 lets the system pick a free port; base reads the real one back after start.
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        http.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            requests.add(path);
            // The body is always one byte; missing.zip answers 404 so a failed download can be
            // tested, yet still sends B.
            exchange.sendResponseHeaders(path.endsWith("missing.zip") ? 404 : 200, 1);
            exchange.getResponseBody().write(path.endsWith("a.zip") ? 'A' : 'B');
            exchange.close();
        });
        http.start();
        base = "http://127.0.0.1:" + http.getAddress().getPort();
    }

    @After
    public void stop() {
        http.stop(0);
    }

    private void configure(String object, String keyId) throws Exception {
        File file = new File(folder, "plugins/ForceResourcePack/config.yml");
        file.getParentFile().mkdirs();
        // A null object gives OSS mode with expirationSeconds 0, so signed URLs expire at once;
        // otherwise customUrl points at base/object.
        Files.writeString(file.toPath(), (object == null ? "expirationSeconds: 0\n" : "downloadType: custom\ncustomUrl: "
                + base + "/" + object + "\n") + "oss: {endpoint: '" + base + "', accessKeyId: '" + keyId
                + "', accessKeySecret: s, bucketName: bucket, objectName: a.zip}\njoinMessage: hi\ndownloadFailedMessage: no pack");
    }

    private String console(String lines) throws Exception {
        PrintStream out = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        System.setOut(new PrintStream(printed, true, "UTF-8"));
        StandInServer.console(new BufferedReader(new StringReader(lines)));
        System.setOut(out);
        return printed.toString("UTF-8");
    }

    private void start(String object, String keyId) throws Exception {
        configure(object, keyId);
        // The test class loader finds plugin.yml and the plug-in classes on the test classpath, so
        // no jar is needed.
        StandInServer.load(getClass().getClassLoader(), folder);
    }

    @Test
    public void joiningPlayerIsSentCustomUrlPack() throws Exception {
        start("a.zip", "id");
        String printed = console("join Steve");
        assertTrue(printed.contains("[Steve] resource pack " + base + "/a.zip " + SHA1_A));
        assertTrue(printed.contains("[ForceResourcePack] hi"));
    }

    @Test
    public void joiningPlayerIsKickedWithoutAccessKey() throws Exception {
        // An empty accessKeyId must get the joining player kicked with downloadFailedMessage.
        start("a.zip", "");
        assertTrue(console("join Steve").contains("[Steve] kicked: no pack"));
    }

    @Test
    public void ossUrlIsPresignedAndMadeAnewOnceExpired() throws Exception {
        start(null, "id");
        File tmp = new File(System.getProperty("java.io.tmpdir"));
        int files = tmp.list().length;
        // Lets time pass so the zero-second URL has surely expired before the join.
        Thread.sleep(5);
        assertTrue(console("join Steve").matches("(?s).*\\[Steve] resource pack " + base
                + "/bucket/a\\.zip\\?\\S*OSSAccessKeyId=id\\S*Signature=\\S+ " + SHA1_A + "\n.*"));
        // Two fetches of the signed object are expected, the second made after the URL expired.
        assertEquals(List.of("/bucket/a.zip", "/bucket/a.zip"), requests);
        // An unchanged entry count means the run left no temporary file behind.
        assertEquals(files, tmp.list().length);
    }

    @Test
    public void reloadReadsEditedConfigAndKeepsUrlAndHashWhenPackIsMissing() throws Exception {
        start("a.zip", "id");
        configure("b.zip", "id");
        String printed = console("forcerp reload\njoin Alex");
        assertTrue(printed.contains("[ForceResourcePack] \u00a7f配置已重新加载！"));
        assertTrue(printed.contains("[Alex] resource pack " + base + "/b.zip " + SHA1_B));
        // missing.zip answers 404, so this reload must fail and Bob must still get b.zip's URL and
        // hash.
        configure("missing.zip", "id");
        printed = console("forcerp reload\njoin Bob\nforcerp");
        assertTrue(printed.contains("重新加载失败: "));
        assertTrue(printed.contains("[Bob] resource pack " + base + "/b.zip " + SHA1_B));
        assertTrue(printed.contains("[CONSOLE] /forcerp reload"));
    }
}
