/*
 * Builds an OSS client from the oss endpoint and key settings, signs a URL for
 * oss.bucketName/oss.objectName, and shuts the client down in finally so it is released even when
 * signing throws.
 */
package resourcepack.forceresourcepackplugin;

import java.util.Date;

import org.bukkit.configuration.file.FileConfiguration;

import com.aliyun.oss.OSS;
import com.aliyun.oss.OSSClientBuilder;

public class OSSUtil {
    // 生成资源包的 OSS 临时签名 URL，有效期与插件的 expirationSeconds 一致
    public static String generatePresignedUrl(FileConfiguration config) {
        OSS ossClient = new OSSClientBuilder().build(config.getString("oss.endpoint"),
                config.getString("oss.accessKeyId"), config.getString("oss.accessKeySecret"));
        try {
            // Now plus expirationSeconds (3600 if unset) in milliseconds; 0 gives a URL that
            // expires at once.
            Date expiration = new Date(System.currentTimeMillis() + config.getLong("expirationSeconds", 3600) * 1000);
            return ossClient.generatePresignedUrl(config.getString("oss.bucketName"),
                    config.getString("oss.objectName"), expiration).toString();
        } finally {
            ossClient.shutdown();
        }
    }
}
