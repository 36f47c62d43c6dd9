// Stand-in for the host platform: a property of an entity type.
package kd.bos.dataentity.metadata.dynamicobject;

public class DynamicSimpleProperty {
    private final String name;
    private final Class<?> propertyType;
    private final Object defaultValue;

    public DynamicSimpleProperty(String name, Class<?> propertyType, Object defaultValue) {
        this.name = name;
        this.propertyType = propertyType;
        this.defaultValue = defaultValue;
    }

    public String getName() {
        return name;
    }

    public Object getDefaultValue() {
        return defaultValue;
    }
}
