// Stand-in of the host platform: metadata cache; reads metadata/<number>.json from the classpath, else from the
// directory named by the setting bos.metadata.dir.
package kd.bos.entity;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.stub.Settings;

public class EntityMetadataCache {

    private static final Map<String, MainEntityType> CACHE = new ConcurrentHashMap<>();

    /** The entity's type; an entity with no metadata file gets a dynamic type that keeps any property. */
    public static MainEntityType getDataEntityType(String number) {
        return CACHE.computeIfAbsent(number, EntityMetadataCache::read);
    }

    /** Whether metadata/<number>.json exists (stand-in extra). */
    public static boolean exists(String number) {
        return !getDataEntityType(number).isDynamic();
    }

    /** metadata/<number>.json from the classpath, else <bos.metadata.dir>/<number>.json; null when neither (stand-in extra). */
    public static InputStream open(String number) throws IOException {
        InputStream in = EntityMetadataCache.class.getClassLoader().getResourceAsStream("metadata/" + number + ".json");
        String dir = Settings.get("bos.metadata.dir", null);
        Path file = dir == null ? null : Paths.get(dir, number + ".json");
        return in != null || file == null || !Files.isRegularFile(file) ? in : Files.newInputStream(file);
    }

    private static MainEntityType read(String number) {
        try (InputStream in = open(number)) {
            if (in == null) {
                MainEntityType t = new MainEntityType(number);
                t.setDynamic(true);
                return t;
            }
            return build(number, new ObjectMapper().readTree(in));
        } catch (IOException e) {
            throw new IllegalStateException("bad metadata of " + number, e);
        }
    }

    private static MainEntityType build(String number, JsonNode n) {
        MainEntityType t = "bill".equals(n.path("kind").asText())
                ? new BillEntityType(number, n.path("billStatus").asText(null)) : new MainEntityType(number);
        t.setDisplayName(new LocaleString(n.path("name").asText(number)));
        n.path("plugins").forEach(p -> t.getFormPlugins().add(p.asText()));
        n.path("listPlugins").forEach(p -> t.getListPlugins().add(p.asText()));
        n.path("controls").fields().forEachRemaining(e -> t.getControls().put(e.getKey(), e.getValue().asText()));
        t.addProperty(new DynamicProperty("id", "string".equals(n.path("pk").asText()) ? "text" : "long"));
        addFields(t, t, n.path("fields"));
        return t;
    }

    private static void addFields(MainEntityType main, EntityType owner, JsonNode fields) {
        Iterator<Map.Entry<String, JsonNode>> it = fields.fields();
        while (it.hasNext()) {
            Map.Entry<String, JsonNode> e = it.next();
            String key = e.getKey();
            JsonNode f = e.getValue();
            String type = f.path("type").asText("text");
            DynamicProperty p;
            if ("entry".equals(type)) {
                EntryType et = new EntryType(key);
                et.setDisplayName(new LocaleString(f.path("caption").asText(key)));
                et.addProperty(new DynamicProperty("id", "long"));
                et.addProperty(new DynamicProperty("seq", "integer"));
                main.getAllEntities().put(key, et);
                addFields(main, et, f.path("fields"));
                p = new EntryProp(key, et);
            } else if ("basedata".equals(type)) {
                p = new BasedataProp(key, f.path("ref").asText());
            } else {
                p = new DynamicProperty(key, type);
            }
            p.setCaption(f.path("caption").asText(key));
            JsonNode def = f.get("default");
            if (def != null && !def.isNull()) {
                p.setDefaultValue(def.isBoolean() ? def.asBoolean() : def.isNumber() ? def.numberValue() : def.asText());
            }
            owner.addProperty(p);
            main.getAllFields().put(key, p);
        }
    }
}
