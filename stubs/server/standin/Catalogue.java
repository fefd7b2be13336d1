// Stand-in for the platform server: the catalogue (content products), its collections and the
// files they name, read from stubs/data/catalogue.json; file sizes are taken from the files.
package standin;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.codehaus.jackson.JsonNode;
import org.codehaus.jackson.map.ObjectMapper;
import org.codehaus.jackson.node.ArrayNode;
import org.codehaus.jackson.node.JsonNodeFactory;
import org.codehaus.jackson.node.ObjectNode;

final class Catalogue {

    static final class Asset {
        String id;
        String name;
        String displayname;
        File file;
        File cover;
        /** Property name -> value as sent ("1"/"0" for booleans); types kept beside. */
        final Map<String, String> properties = new LinkedHashMap<String, String>();
        final Map<String, String> types = new LinkedHashMap<String, String>();

        boolean isFree() {
            return !"1".equals(properties.get("android_paid"));
        }
    }

    static final class Collection {
        String id;
        String name;
        String displayname;
        String parent;
        final List<String> assetIds = new ArrayList<String>();
    }

    final String application;
    final File filesDir;
    final File coversDir;
    final Map<String, Asset> assets = new LinkedHashMap<String, Asset>();
    final Map<String, Collection> collections = new LinkedHashMap<String, Collection>();
    final JsonNode accounts;

    Catalogue(File dataDir) throws IOException {
        JsonNode root = new ObjectMapper().readTree(new File(dataDir, "catalogue.json"));
        application = root.get("application").getTextValue();
        filesDir = new File(dataDir, "files");
        coversDir = new File(dataDir, "covers");
        accounts = root.get("accounts");
        for (JsonNode a : root.get("assets")) {
            Asset asset = new Asset();
            asset.id = a.get("id").asText();
            asset.name = a.get("name").asText();
            asset.displayname = a.get("displayname").asText();
            asset.file = new File(filesDir, a.get("file").asText());
            asset.cover = new File(coversDir, a.get("cover").asText());
            if (!asset.file.isFile() || !asset.cover.isFile()) {
                throw new IOException("catalogue.json names a missing file for asset " + asset.id);
            }
            Iterator<Map.Entry<String, JsonNode>> fields = a.get("properties").getFields();
            while (fields.hasNext()) {
                Map.Entry<String, JsonNode> p = fields.next();
                if (p.getValue().isBoolean()) {
                    asset.properties.put(p.getKey(), p.getValue().getBooleanValue() ? "1" : "0");
                    asset.types.put(p.getKey(), "boolean");
                } else {
                    asset.properties.put(p.getKey(), p.getValue().asText());
                    asset.types.put(p.getKey(), "text");
                }
            }
            assets.put(asset.id, asset);
        }
        for (JsonNode c : root.get("collections")) {
            Collection collection = new Collection();
            collection.id = c.get("id").asText();
            collection.name = c.get("name").asText();
            collection.displayname = c.get("displayname").asText();
            collection.parent = c.get("parent").isNull() ? null : c.get("parent").asText();
            for (JsonNode id : c.get("assets")) collection.assetIds.add(id.asText());
            collections.put(collection.id, collection);
        }
    }

    Asset findByName(String name) {
        for (Asset asset : assets.values()) {
            if (asset.name.equals(name)) return asset;
        }
        return null;
    }

    /** A collection by its id or its name. */
    Collection findCollection(String key) {
        for (Collection c : collections.values()) {
            if (c.id.equals(key) || c.name.equals(key)) return c;
        }
        return null;
    }

    private List<String> children(Collection collection) {
        List<String> ids = new ArrayList<String>();
        for (Collection c : collections.values()) {
            if (collection.id.equals(c.parent)) ids.add(c.id);
        }
        return ids;
    }

    /** The collection's own members, and with nested those of its sub-collections too. */
    private void members(Collection collection, boolean nested, Set<String> into) {
        into.addAll(collection.assetIds);
        if (nested) {
            for (String child : children(collection)) members(collections.get(child), true, into);
        }
    }

    /**
     * The listentities answer for entitytype=contentproduct: relationfilters "asset:<app>;" and
     * "REVERSE_asset:<collection>;", propertyfilters "name:value;", namefilters "a,b" (a null
     * namefilters lists every name), then start and limit.
     */
    ObjectNode listAssets(String baseUrl, String relationFilters, String nestedRelationship, String propertyFilters,
                          String nameFilters, int start, int limit) {
        List<Asset> listed = new ArrayList<Asset>(assets.values());
        for (String filter : split(relationFilters, ";")) {
            int colon = filter.indexOf(':');
            if (colon < 0) continue;
            String relation = filter.substring(0, colon);
            String value = filter.substring(colon + 1);
            if (relation.equals("asset")) {
                if (!value.equals(application)) listed.clear();
            } else if (relation.equals("REVERSE_asset")) {
                Collection collection = findCollection(value);
                Set<String> members = new java.util.HashSet<String>();
                if (collection != null) {
                    members(collection, nestedRelationship != null && nestedRelationship.contains("assetgroup"), members);
                }
                listed.removeIf(a -> !members.contains(a.id));
            }
        }
        for (String filter : split(propertyFilters, ";")) {
            int colon = filter.indexOf(':');
            if (colon < 0) continue;
            String property = filter.substring(0, colon);
            String value = filter.substring(colon + 1);
            listed.removeIf(a -> !value.equals(a.properties.get(property)));
        }
        if (nameFilters != null) {
            List<String> names = split(nameFilters, ",");
            listed.removeIf(a -> !names.contains(a.name));
        }
        ObjectNode answer = JsonNodeFactory.instance.objectNode();
        ArrayNode entities = answer.putArray("entities");
        for (int i = Math.max(start, 0); i < listed.size() && i < Math.max(start, 0) + limit; i++) {
            entities.add(entity(listed.get(i), baseUrl));
        }
        return answer;
    }

    private ObjectNode entity(Asset asset, String baseUrl) {
        ObjectNode e = JsonNodeFactory.instance.objectNode();
        e.put("id", asset.id);
        e.put("name", asset.name);
        e.put("displayname", asset.displayname);
        e.put("entitytype", "contentproduct");
        e.put("asset_url", baseUrl + "/assets/files/" + asset.file.getName());
        e.put("asset_file_size", String.valueOf(asset.file.length()));
        e.put("jacket_image", baseUrl + "/assets/covers/" + asset.cover.getName());
        ArrayNode properties = e.putArray("properties");
        for (Map.Entry<String, String> p : asset.properties.entrySet()) {
            ObjectNode property = properties.addObject();
            property.put("name", p.getKey());
            property.put("type", asset.types.get(p.getKey()));
            property.put("value", p.getValue());
        }
        return e;
    }

    /** The listentities answer for entitytype=assetGroup, with parent and child relationships. */
    ObjectNode listCollections() {
        ObjectNode answer = JsonNodeFactory.instance.objectNode();
        ArrayNode entities = answer.putArray("entities");
        for (Collection c : collections.values()) {
            ObjectNode e = entities.addObject();
            e.put("id", c.id);
            e.put("name", c.name);
            e.put("displayname", c.displayname);
            e.put("entitytype", "assetGroup");
            ArrayNode relationships = e.putArray("relationships");
            ObjectNode parent = relationships.addObject();
            parent.put("relation_type", "REVERSE_assetgroup");
            ArrayNode parents = parent.putArray("related");
            if (c.parent != null) parents.add(c.parent);
            ObjectNode sub = relationships.addObject();
            sub.put("relation_type", "assetgroup");
            ArrayNode subs = sub.putArray("related");
            for (String child : children(c)) subs.add(child);
        }
        return answer;
    }

    private static List<String> split(String text, String separator) {
        List<String> parts = new ArrayList<String>();
        if (text == null) return parts;
        for (String part : text.split(java.util.regex.Pattern.quote(separator))) {
            if (!part.trim().isEmpty()) parts.add(part.trim());
        }
        return parts;
    }
}
