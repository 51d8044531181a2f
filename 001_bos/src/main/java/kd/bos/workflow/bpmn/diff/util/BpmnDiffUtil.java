package kd.bos.workflow.bpmn.diff.util;

import java.io.IOException;
import java.util.UUID;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

/**
 * Differences between graph JSONs. A patch is a JSON Patch: a list of operations ("add", "remove",
 * "replace", "move", "copy", "test") on JSON Pointer paths; in a list, a path segment is an index,
 * "-" for the end, or the "resourceId" or "id" of an element, so a patch still finds a node after
 * the list was reordered.
 */
public class BpmnDiffUtil {

    private static final ObjectMapper MAPPER = new ObjectMapper();

    private BpmnDiffUtil() {
    }

    /**
     * The source with the patch applied; the source itself is left unchanged.
     */
    public static JsonNode applyPatch(JsonNode source, String patch) throws IOException {
        // The copy is patched in place, so a failed operation leaves the caller's source as it
        // was.
        JsonNode target = source.deepCopy();
        JsonNode operations = MAPPER.readTree(patch);
        if (!operations.isArray()) {
            throw new IOException("a patch is a list of operations");
        }
        for (JsonNode operation : operations) {
            target = apply(target, operation);
        }
        return target;
    }

    private static JsonNode apply(JsonNode target, JsonNode operation) throws IOException {
        String op = operation.path("op").asText();
        String path = operation.path("path").asText();
        switch (op) {
            case "add":
                // Values are deep-copied so the patched tree shares no nodes with the parsed
                // patch.
                return add(target, path, operation.get("value").deepCopy());
            case "remove":
                remove(target, path);
                return target;
            case "replace":
                remove(target, path);
                return add(target, path, operation.get("value").deepCopy());
            case "move": {
                String from = operation.path("from").asText();
                // The target path is resolved after the value is removed, so an index in "path"
                // counts the list without it.
                JsonNode value = get(target, from);
                remove(target, from);
                return add(target, path, value);
            }
            case "copy":
                return add(target, path, get(target, operation.path("from").asText()).deepCopy());
            case "test":
                if (!get(target, path).equals(operation.get("value"))) {
                    throw new IOException(String.format("test failed at %s", path));
                }
                return target;
            default:
                throw new IOException(String.format("unknown patch operation \"%s\"", op));
        }
    }

    private static JsonNode add(JsonNode target, String path, JsonNode value) throws IOException {
        // An empty path names the whole document, so the value replaces it.
        if (path.isEmpty()) {
            return value;
        }
        JsonNode parent = get(target, parentPath(path));
        String last = lastSegment(path);
        if (parent instanceof ObjectNode) {
            ((ObjectNode) parent).set(last, value);
        } else if (parent instanceof ArrayNode) {
            ArrayNode array = (ArrayNode) parent;
            if ("-".equals(last)) {
                array.add(value);
            } else {
                // An index may equal the list's size here, which appends like "-".
                array.insert(index(array, last, true), value);
            }
        } else {
            throw new IOException(String.format("no container at %s", path));
        }
        return target;
    }

    private static void remove(JsonNode target, String path) throws IOException {
        JsonNode parent = get(target, parentPath(path));
        String last = lastSegment(path);
        if (parent instanceof ObjectNode && parent.has(last)) {
            ((ObjectNode) parent).remove(last);
        } else if (parent instanceof ArrayNode) {
            ((ArrayNode) parent).remove(index((ArrayNode) parent, last, false));
        } else {
            throw new IOException(String.format("nothing at %s", path));
        }
    }

    private static JsonNode get(JsonNode target, String path) throws IOException {
        JsonNode node = target;
        if (path.isEmpty()) {
            return node;
        }
        // The limit -1 keeps trailing empty segments, so "/a/" names the key "" under "a".
        for (String segment : path.substring(1).split("/", -1)) {
            String name = unescape(segment);
            if (node instanceof ArrayNode) {
                node = node.get(index((ArrayNode) node, name, false));
            } else if (node instanceof ObjectNode && node.has(name)) {
                node = node.get(name);
            } else {
                throw new IOException(String.format("nothing at %s", path));
            }
        }
        return node;
    }

    /**
     * The position a segment names in the list: an index, or the element with the segment as its
     * "resourceId" or "id".
     */
    private static int index(ArrayNode array, String segment, boolean forAdd) throws IOException {
        // An all-digit segment is only a position, so an element whose id is all digits can't be
        // found by its id; "01" is taken as 1.
        if (segment.matches("\\d+")) {
            int index = Integer.parseInt(segment);
            if (index < array.size() || (forAdd && index == array.size())) {
                return index;
            }
        } else {
            for (int i = 0; i < array.size(); i++) {
                JsonNode item = array.get(i);
                // asText(null) gives null for a missing field, so an element without an id never
                // matches; the first match wins.
                if (segment.equals(item.path("resourceId").asText(null)) || segment.equals(item.path("id").asText(null))) {
                    return i;
                }
            }
        }
        throw new IOException(String.format("no element \"%s\" in the list", segment));
    }

    private static String parentPath(String path) {
        // "/a/b" gives "/a", and "/a" gives "", the root.
        return path.substring(0, path.lastIndexOf('/'));
    }

    private static String lastSegment(String path) {
        return unescape(path.substring(path.lastIndexOf('/') + 1));
    }

    private static String unescape(String segment) {
        // "~1" goes first so "~01" becomes "~1"; the other order would turn it into "/".
        return segment.replace("~1", "/").replace("~0", "~");
    }

    /**
     * A new id of an element of the list setting ("timeControls_" and a unique part), which a
     * patch of the list finds the element by.
     */
    public static String getListElementId(String listName) {
        // For "x", this gives "x_" and 32 hex digits, a UUID with its hyphens dropped.
        return listName + "_" + UUID.randomUUID().toString().replace("-", "");
    }
}
