/*
 * Holds one rule corpus reference linked to an AI attachment check, together with a whole-number
 * share and a multilingual tip. It is a plain bean, so the fields stay 0 and null until their
 * setters run.
 */
package kd.data.idi.data.attachment;

import kd.bos.dataentity.entity.LocaleString;
import kd.data.idi.data.basedata.StandardBaseDataConfig;

/** A rule corpus linked to an AI attachment check, with its share. */
public class RuleRepo {

    /**
     * The share is a plain int, and the setter takes any value because no range is enforced here.
     */
    private int percent;
    private LocaleString ruleRepoTip;
    private StandardBaseDataConfig ruleRepo;

    public int getPercent() {
        return percent;
    }

    public void setPercent(int percent) {
        this.percent = percent;
    }

    public LocaleString getRuleRepoTip() {
        return ruleRepoTip;
    }

    public void setRuleRepoTip(LocaleString ruleRepoTip) {
        this.ruleRepoTip = ruleRepoTip;
    }

    public StandardBaseDataConfig getRuleRepo() {
        return ruleRepo;
    }

    public void setRuleRepo(StandardBaseDataConfig ruleRepo) {
        this.ruleRepo = ruleRepo;
    }
}
