// Stand-in for the platform server: user generated content (highlights with their notes, and
// bookmarks), kept in memory per user and per kind, keyed by each item's "id". An item is filed
// under the asset guid it carries ("assetGuid", the product id).
package standin;

import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.codehaus.jackson.JsonNode;
import org.codehaus.jackson.node.ArrayNode;
import org.codehaus.jackson.node.JsonNodeFactory;
import org.codehaus.jackson.node.ObjectNode;

final class UserContent {

    /** user id -> kind ("highlights" / "bookmarks") -> item id -> item as posted. */
    private final Map<Integer, Map<String, LinkedHashMap<String, JsonNode>>> store = new HashMap<Integer, Map<String, LinkedHashMap<String, JsonNode>>>();

    private LinkedHashMap<String, JsonNode> items(int userId, String kind) {
        return store.computeIfAbsent(userId, k -> new HashMap<String, LinkedHashMap<String, JsonNode>>())
                .computeIfAbsent(kind, k -> new LinkedHashMap<String, JsonNode>());
    }

    static String guidOf(JsonNode item) {
        JsonNode guid = item.get("assetGuid");
        return guid != null && !guid.isNull() ? guid.asText() : null;
    }

    /** Upserts each item of the array by its id; returns the items as stored. */
    synchronized ArrayNode upsert(int userId, String kind, JsonNode array) {
        ArrayNode saved = JsonNodeFactory.instance.arrayNode();
        LinkedHashMap<String, JsonNode> items = items(userId, kind);
        for (JsonNode item : array) {
            if (!item.isObject() || !item.has("id") || item.get("id").isNull()) {
                throw new IllegalArgumentException("every item needs an id");
            }
            items.put(item.get("id").asText(), item);
            saved.add(item);
        }
        return saved;
    }

    synchronized boolean delete(int userId, String kind, String id) {
        return items(userId, kind).remove(id) != null;
    }

    /** Removes the note with this id from whichever of the user's highlights holds it. */
    synchronized boolean deleteNote(int userId, String id) {
        boolean deleted = false;
        for (JsonNode highlight : items(userId, "highlights").values()) {
            JsonNode notes = highlight.get("notes");
            if (notes == null || !notes.isArray()) continue;
            ArrayNode list = (ArrayNode) notes;
            for (int i = list.size() - 1; i >= 0; i--) {
                JsonNode note = list.get(i);
                if (note.has("id") && id.equals(note.get("id").asText())) {
                    list.remove(i);
                    deleted = true;
                }
            }
        }
        return deleted;
    }

    /** The user's items of this kind, of one asset when guid is not null. */
    synchronized List<JsonNode> list(int userId, String kind, String guid) {
        List<JsonNode> listed = new ArrayList<JsonNode>();
        for (JsonNode item : items(userId, kind).values()) {
            if (guid == null || guid.equals(guidOf(item))) listed.add(item);
        }
        return listed;
    }

    /** A tag that changes whenever the listed items change (and differs between users). */
    static String etag(int userId, String kind, String guid, List<JsonNode> listed) {
        try {
            MessageDigest sha1 = MessageDigest.getInstance("SHA-1");
            sha1.update((userId + "|" + kind + "|" + guid + "|").getBytes("UTF-8"));
            for (JsonNode item : listed) sha1.update(PlatformServer.json(item).getBytes("UTF-8"));
            StringBuilder hex = new StringBuilder("\"");
            for (byte b : sha1.digest()) hex.append(String.format("%02x", b));
            return hex.append('"').toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** Page pageNumber (1-based; lower counts as 1) of pageSize items. */
    static ArrayNode page(List<JsonNode> listed, int pageNumber, int pageSize) {
        ArrayNode page = JsonNodeFactory.instance.arrayNode();
        long first = (Math.max(pageNumber, 1) - 1L) * pageSize;
        for (long i = first; i < listed.size() && i < first + pageSize; i++) page.add(listed.get((int) i));
        return page;
    }
}
