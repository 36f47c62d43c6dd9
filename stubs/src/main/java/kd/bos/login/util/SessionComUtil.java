// Stand-in for the host platform: the login session helper. The clients of a type come from clients.properties
// on the classpath, as lines "<type>.<code>.<language>=<name>".
package kd.bos.login.util;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

public class SessionComUtil {
    public static Map<String, Map<String, String>> getClients(String type) {
        Properties properties = new Properties();
        try (InputStream in = SessionComUtil.class.getResourceAsStream("/clients.properties")) {
            properties.load(new InputStreamReader(in, StandardCharsets.UTF_8));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        Map<String, Map<String, String>> clients = new HashMap<>();
        for (String key : properties.stringPropertyNames()) {
            String[] parts = key.split("\\.");
            if (parts[0].equals(type)) {
                clients.computeIfAbsent(parts[1], code -> new HashMap<>()).put(parts[2], properties.getProperty(key));
            }
        }
        return clients;
    }
}
