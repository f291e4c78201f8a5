/*
 * Groups check items under one key and a localized title. Schema holds a list of these, and
 * AreaResult pairs one Area with the results of its items. The decision list is null until set.
 */
package kd.data.idi.data;

import java.util.List;

import kd.bos.dataentity.entity.LocaleString;

/** A category of check items with its own start condition. */
public class Area {

    private String pk;
    private LocaleString localeTitle;
    private List<Decision> decision;
    /**
     * Its own condition, distinct from the Schema's and from each Decision's.
     */
    private IDICondition startCondition;

    public String getPk() {
        return pk;
    }

    public void setPk(String pk) {
        this.pk = pk;
    }

    public LocaleString getLocaleTitle() {
        return localeTitle;
    }

    public void setLocaleTitle(LocaleString localeTitle) {
        this.localeTitle = localeTitle;
    }

    public List<Decision> getDecision() {
        return decision;
    }

    public void setDecision(List<Decision> decision) {
        this.decision = decision;
    }

    public IDICondition getStartCondition() {
        return startCondition;
    }

    public void setStartCondition(IDICondition startCondition) {
        this.startCondition = startCondition;
    }
}
