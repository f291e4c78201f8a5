/*
 * Plain bean describing one field for the alarm hover: the property name, a display name as text
 * and as a multilingual string, and the entity that owns the property. Both constructors only
 * assign, and nothing is validated.
 */
package kd.data.idi.data.statistics;

import kd.bos.dataentity.entity.LocaleString;

/** A field shown when hovering over an alarm. */
public class AlarmHoverSettingRow {

    private String propName;
    private String propDisplayName;
    private String entityNumber;
    private LocaleString localDisplayName;

    public AlarmHoverSettingRow() {
    }

    /**
     * The last argument is stored as localDisplayName. propDisplayName and localDisplayName are
     * set separately, and nothing here derives one from the other.
     */
    public AlarmHoverSettingRow(String propName, String propDisplayName, String entityNumber, LocaleString displayName) {
        this.propName = propName;
        this.propDisplayName = propDisplayName;
        this.entityNumber = entityNumber;
        this.localDisplayName = displayName;
    }

    public String getPropName() {
        return propName;
    }

    public void setPropName(String propName) {
        this.propName = propName;
    }

    public String getPropDisplayName() {
        return propDisplayName;
    }

    public void setPropDisplayName(String propDisplayName) {
        this.propDisplayName = propDisplayName;
    }

    public String getEntityNumber() {
        return entityNumber;
    }

    public void setEntityNumber(String entityNumber) {
        this.entityNumber = entityNumber;
    }

    public LocaleString getLocalDisplayName() {
        return localDisplayName;
    }

    public void setLocalDisplayName(LocaleString localDisplayName) {
        this.localDisplayName = localDisplayName;
    }
}
