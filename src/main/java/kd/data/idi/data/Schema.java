package kd.data.idi.data;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.entity.MainEntityType;

/** A schema: its categories of check items, the grade config and the start condition. */
public class Schema {

    private String analysisMode;
    private Boolean highLight;
    private List<Area> area;
    private List<GradeItem> grade;
    private IDICondition startCondition;

    public String getAnalysisMode() {
        return analysisMode;
    }

    public void setAnalysisMode(String analysisMode) {
        this.analysisMode = analysisMode;
    }

    public Boolean getHighLight() {
        return highLight;
    }

    public void setHighLight(Boolean highLight) {
        this.highLight = highLight;
    }

    public List<Area> getArea() {
        return area;
    }

    public void setArea(List<Area> area) {
        this.area = area;
    }

    public List<GradeItem> getGrade() {
        return grade;
    }

    public void setGrade(List<GradeItem> grade) {
        this.grade = grade;
    }

    public IDICondition getStartCondition() {
        return startCondition;
    }

    public void setStartCondition(IDICondition startCondition) {
        this.startCondition = startCondition;
    }

    /**
     * The fields of each lc template the schema's items read, by template id. No item of this
     * model refers to an lc template, so the map is empty.
     */
    public Map<Long, Set<String>> achieveLcTemplateField(MainEntityType entityType) {
        return new HashMap<>();
    }
}
