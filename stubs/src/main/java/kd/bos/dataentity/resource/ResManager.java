// Stand-in for the host platform: the resource manager: the text of an id in the request's language from
// kdres/<project>_<lang>.properties on the classpath, else the default text.
package kd.bos.dataentity.resource;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.util.Properties;

import kd.bos.context.RequestContext;

public class ResManager {
    public static String loadKDString(String text, String resId, String project, Object... args) {
        String file = "/kdres/" + project + "_" + RequestContext.get().getLang() + ".properties";
        try (InputStream in = ResManager.class.getResourceAsStream(file)) {
            if (in == null) {
                return text;
            }
            Properties properties = new Properties();
            properties.load(new InputStreamReader(in, StandardCharsets.UTF_8));
            return properties.getProperty(resId, text);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
