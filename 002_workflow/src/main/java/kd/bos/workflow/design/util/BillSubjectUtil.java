package kd.bos.workflow.design.util;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.tree.TreeNode;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * Helpers of a bill's task subject: an expression over the bill's fields ("${billno}") whose
 * sample names the fields instead.
 */
public class BillSubjectUtil {

    /**
     * Captures the text between "${" and the first "}": "${billno}" gives billno; an inner "}"
     * ends the field.
     */
    private static final Pattern FIELD = Pattern.compile("\\$\\{([^}]+)}");

    private BillSubjectUtil() {
    }

    /**
     * The sample of the subject: each field of the expression replaced by its name, from the
     * fields map (JSON of field to name), else from the tree of the bill's fields; a field known
     * to neither stays as written. The subject dialog's answer (sampleMap) adds nothing to the
     * expression given.
     */
    @SuppressWarnings("unchecked")
    public static String getSample(String entityId, String expression, String fieldMap, TreeNode root,
            Map<String, String> sampleMap) {
        if (expression == null) {
            return null;
        }
        // A null fields map leaves every field to the tree.
        Map<String, Object> names = fieldMap == null ? new LinkedHashMap<>()
                : SerializationUtils.fromJsonString(fieldMap, Map.class);
        Matcher m = FIELD.matcher(expression);
        StringBuffer sb = new StringBuffer();
        while (m.find()) {
            String field = m.group(1);
            Object name = names.get(field);
            if (name == null && root != null) {
                TreeNode node = root.getTreeNode(field, 2);
                name = node == null ? null : node.getText();
            }
            // quoteReplacement keeps a "$" or "\" in a name from being read as a group reference.
            // Example: "${billno} of ${x}" with billno named "Bill No." and x unknown gives "Bill
            // No. of ${x}".
            m.appendReplacement(sb, Matcher.quoteReplacement(name == null ? m.group() : String.valueOf(name)));
        }
        m.appendTail(sb);
        return sb.toString();
    }

    /**
     * The tree of the bill's fields: the bill, with a node per field (id: the field, text: its
     * name).
     */
    public static TreeNode getTreeRoot(String entityId) {
        String entityNumber = getEntityNumber(entityId);
        MainEntityType type = EntityMetadataCache.getDataEntityType(entityNumber);
        // The root's text falls back to the entity number when the entity has no display name.
        TreeNode root = new TreeNode("", entityNumber,
                type.getDisplayName() == null ? entityNumber : type.getDisplayName().getLocaleValue());
        for (Map.Entry<String, Object> field : getFieldsMap(entityId).entrySet()) {
            root.addChild(new TreeNode(entityNumber, field.getKey(), (String) field.getValue()));
        }
        return root;
    }

    /**
     * The bill's fields, each to its name.
     */
    public static Map<String, Object> getFieldsMap(String entityId) {
        Map<String, Object> fields = new LinkedHashMap<>();
        String entityNumber = getEntityNumber(entityId);
        for (IDataEntityProperty prop : EntityMetadataCache.getDataEntityType(entityNumber).getAllFields().values()) {
            // A field with no display name is named by its own name.
            fields.put(prop.getName(), prop.getDisplayName() == null ? prop.getName()
                    : prop.getDisplayName().getLocaleValue());
        }
        return fields;
    }

    private static String getEntityNumber(String entityId) {
        DynamicObject form = QueryServiceHelper.queryOne("bos_formmeta", "number",
                new QFilter[] { new QFilter("id", "=", entityId) });
        // An id with no "bos_formmeta" row is taken to be the entity number itself.
        return form == null ? entityId : form.getString("number");
    }
}
