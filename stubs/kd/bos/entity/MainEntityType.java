// Stand-in of the host platform: type of an entity (form, base data or bill) read from its metadata.
package kd.bos.entity;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.metadata.IDataEntityProperty;

public class MainEntityType extends EntityType {

    private final Map<String, EntityType> allEntities = new LinkedHashMap<>();
    private final Map<String, IDataEntityProperty> allFields = new LinkedHashMap<>();
    private final List<String> formPlugins = new ArrayList<>();
    private final List<String> listPlugins = new ArrayList<>();
    private final Map<String, String> controls = new LinkedHashMap<>();

    public MainEntityType(String name) {
        super(name);
        allEntities.put(name, this);
    }

    /** The head entity under its number, then each entry under its key. */
    public Map<String, EntityType> getAllEntities() {
        return allEntities;
    }

    /** Every field of the head and of the entries, by key. */
    public Map<String, IDataEntityProperty> getAllFields() {
        return allFields;
    }

    /** Form plug-in class names, in order (stand-in extra). */
    public List<String> getFormPlugins() {
        return formPlugins;
    }

    /** Plug-in class names of the entity's list (stand-in extra). */
    public List<String> getListPlugins() {
        return listPlugins;
    }

    /** Control key -> simple class name of the control (stand-in extra). */
    public Map<String, String> getControls() {
        return controls;
    }
}
