package kd.data.idi.util;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.EntryProp;
import kd.data.idi.data.IDICondition;

/**
 * Translates a condition's expression into display text: every field path of the source entity
 * (head "field", entry "entry.field" or bare entry "field", base data "field.number") is replaced by
 * its captions joined by "."; string literals, operators and unknown words stay as written.
 */
public class ExpressionTranslator {

    private ExpressionTranslator() {
    }

    /**
     * Sets the condition's translated text from its expression against entityNumber. The further
     * arguments are the callers' translation options; none of them changes the captions used here.
     */
    public static void tranFilterCondition(IDICondition condition, String entityNumber, String targetEntityNumber,
                                           String prefix, Boolean withEntityName, boolean keepExpression, String lang) {
        if (condition == null || StringUtils.isEmpty(condition.getExpression()) || StringUtils.isEmpty(entityNumber)) {
            return;
        }
        condition.setExprTran(translate(condition.getExpression(), EntityMetadataCache.getDataEntityType(entityNumber)));
    }

    private static String translate(String expr, MainEntityType type) {
        StringBuilder sb = new StringBuilder();
        int i = 0;
        while (i < expr.length()) {
            char c = expr.charAt(i);
            int j = i + 1;
            if (c == '\'' || c == '"') {
                while (j < expr.length() && expr.charAt(j) != c) {
                    j++;
                }
                j = Math.min(j + 1, expr.length());
                sb.append(expr, i, j);
            } else if (Character.isLetter(c) || c == '_') {
                while (j < expr.length() && (Character.isLetterOrDigit(expr.charAt(j)) || expr.charAt(j) == '_'
                        || expr.charAt(j) == '.' && j + 1 < expr.length() && Character.isLetter(expr.charAt(j + 1)))) {
                    j++;
                }
                String path = expr.substring(i, j);
                String caption = caption(path, type);
                sb.append(caption == null ? path : caption);
            } else {
                sb.append(c);
            }
            i = j;
        }
        return sb.toString();
    }

    /** The captions of a field path joined by ".", or null when its first segment is no field or entry. */
    private static String caption(String path, MainEntityType type) {
        String[] segs = path.split("\\.");
        DynamicObjectType owner = type;
        StringBuilder sb = new StringBuilder();
        for (int k = 0; k < segs.length; k++) {
            DynamicProperty prop = owner == null ? null : owner.getProperty(segs[k]);
            if (k == 0 && prop == null) {
                // a bare entry field
                if (!(type.getAllFields().get(segs[0]) instanceof DynamicProperty)) {
                    return null;
                }
                prop = (DynamicProperty) type.getAllFields().get(segs[0]);
            }
            if (k > 0) {
                sb.append('.');
            }
            boolean noCaption = prop == null || StringUtils.isEmpty(prop.getCaption());
            sb.append(noCaption ? ("id".equals(segs[k]) ? "ID" : segs[k]) : prop.getCaption());
            if (prop instanceof EntryProp) {
                owner = ((EntryProp) prop).getItemType();
            } else if (prop instanceof BasedataProp) {
                owner = EntityMetadataCache.getDataEntityType(((BasedataProp) prop).getRef());
            } else {
                owner = null;
            }
        }
        return sb.toString();
    }
}
