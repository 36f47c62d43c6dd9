// Stand-in for the host platform: the metadata, read from forms.json on the classpath: the entities with their
// fields ("long", "int", "string", "date", or the basedata entity a field references), the entities'
// operations, and the forms with their plugins.
package kd.bos.entity;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.Feature;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicSimpleProperty;
import kd.bos.entity.property.BasedataProp;

public class EntityMetadataCache {
    private static final Map<String, Class<?>> TYPES = Map.of("long", Long.class, "int", Integer.class,
            "string", String.class, "date", java.util.Date.class);
    private static JSONObject metadata;

    private static synchronized JSONObject metadata() {
        if (metadata == null) {
            try (InputStream in = EntityMetadataCache.class.getResourceAsStream("/forms.json")) {
                metadata = JSON.parseObject(new String(in.readAllBytes(), "UTF-8"), Feature.OrderedField);
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        }
        return metadata;
    }

    public static DynamicObjectType getDataEntityType(String number) {
        DynamicObjectType type = new DynamicObjectType(number);
        for (Map.Entry<String, Object> field : metadata().getJSONObject("entities").getJSONObject(number).entrySet()) {
            String kind = (String) field.getValue();
            type.registerSimpleProperty(TYPES.containsKey(kind) ? new DynamicSimpleProperty(field.getKey(), TYPES.get(kind), null)
                    : new BasedataProp(field.getKey(), getDataEntityType(kind)));
        }
        return type;
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    public static Map<String, List<Map<String, Object>>> getDataEntityOperations(Set<String> numbers) {
        Map<String, List<Map<String, Object>>> operations = new HashMap<>();
        for (String number : numbers) {
            List operationList = metadata().getJSONObject("operations").getJSONArray(number);
            if (operationList != null) {
                operations.put(number, operationList);
            }
        }
        return operations;
    }

    /** The form's entry in forms.json, or null where the form has none. */
    public static JSONObject getForm(String formId) {
        return metadata().getJSONObject("forms").getJSONObject(formId);
    }
}
