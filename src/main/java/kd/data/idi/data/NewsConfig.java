/*
 * A plain bean for a NEWS item. Decision.validate counts a NEWS item as filled once this object
 * exists, whatever its fields hold. It does not extend ConfigBean, so it keeps no properties
 * beyond the four named here.
 */
package kd.data.idi.data;

import java.util.List;

/** Config of a NEWS item: the list field, the news types and the business-information catalogs. */
public class NewsConfig {

    private String entityNumber;
    private String filedName;
    /**
     * Each NewsInfo carries its count as a String, not as a number.
     */
    private List<NewsInfo> newsType;
    private List<String> businessCatalogs;

    public String getEntityNumber() {
        return entityNumber;
    }

    public void setEntityNumber(String entityNumber) {
        this.entityNumber = entityNumber;
    }

    public String getFiledName() {
        return filedName;
    }

    public void setFiledName(String filedName) {
        this.filedName = filedName;
    }

    public List<NewsInfo> getNewsType() {
        return newsType;
    }

    public void setNewsType(List<NewsInfo> newsType) {
        this.newsType = newsType;
    }

    public List<String> getBusinessCatalogs() {
        return businessCatalogs;
    }

    public void setBusinessCatalogs(List<String> businessCatalogs) {
        this.businessCatalogs = businessCatalogs;
    }
}
