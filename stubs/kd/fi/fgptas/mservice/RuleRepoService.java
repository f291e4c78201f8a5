// Stand-in of the outside fgptas service (rule corpora): answers from the store's fgptas_rule_template rows (rulerepo, number).
package kd.fi.fgptas.mservice;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.stub.Store;

public class RuleRepoService {

    /** Rule repo id (as a String) -> its templates as maps with templateId and templateNumber. */
    public Map<String, List<Map<String, Object>>> getTemplateByRuleRepoIds(List<Object> ruleRepoIds) {
        Map<String, List<Map<String, Object>>> result = new HashMap<>();
        for (Object repoId : ruleRepoIds) {
            List<Map<String, Object>> templates = new ArrayList<>();
            for (DynamicObject row : Store.query("fgptas_rule_template", new QFilter("rulerepo", "=", repoId))) {
                Map<String, Object> template = new HashMap<>();
                template.put("templateId", row.getPkValue());
                template.put("templateNumber", row.getString("number"));
                templates.add(template);
            }
            result.put(String.valueOf(repoId), templates);
        }
        return result;
    }
}
