/*
 * Reads plugin-extended check item types from their entity, either one type by the numeric match
 * type that doubles as its id, or the enabled list for a source entity. Both queries read the same
 * four fields, which toInfo maps.
 */
package kd.data.idi.decision.service;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.data.idi.decision.model.ExtDecisionInfo;

/**
 * 插件扩展检查项类型（idi_decisiontype_ext）：id 即检查项的检查项类型值
 */
public class DecisionTypeExtInfoService {

    private static final String ENTITY = "idi_decisiontype_ext";

    private static final String FIELDS = "id,number,name,enable";

    /**
     * The type whose id is the given match type, or null when there is none.
     */
    public ExtDecisionInfo queryByMatchType(String matchType) {
        long id;
        try {
            // A match type that is not a whole number cannot be an id, so it yields null without a
            // query; for example, "ALARM" returns null.
            id = Long.parseLong(matchType);
        } catch (NumberFormatException e) {
            return null;
        }
        DynamicObject row = QueryServiceHelper.queryOne(ENTITY, FIELDS, new QFilter[]{new QFilter("id", "=", id)});
        return row == null ? null : toInfo(row);
    }

    /**
     * Enabled types bound to the source entity, or to no entity at all.
     */
    public List<ExtDecisionInfo> findAvailableExtInfo(String sourceEntityNumber) {
        // An empty sourceentity marks a type usable on any entity, so it is or-ed with the given
        // entity, and the enable filter is and-ed with that pair.
        QFilter entityFilter = new QFilter("sourceentity", "=", sourceEntityNumber).or(new QFilter("sourceentity", "=", ""));
        List<ExtDecisionInfo> infos = new ArrayList<>();
        for (DynamicObject row : QueryServiceHelper.query(ENTITY, FIELDS,
                new QFilter[]{new QFilter("enable", "=", "1"), entityFilter})) {
            infos.add(toInfo(row));
        }
        return infos;
    }

    private static ExtDecisionInfo toInfo(DynamicObject row) {
        return new ExtDecisionInfo(row.getLong("id"), row.getString("number"), row.getString("name"), row.getBoolean("enable"));
    }
}
