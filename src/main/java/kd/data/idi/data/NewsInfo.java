package kd.data.idi.data;

/** One news type of a NEWS item ("news" or "businfo") with its URL and item count. */
public class NewsInfo {

    private String newsType;
    private String url;
    private String newsCount;

    public String getNewsType() {
        return newsType;
    }

    public void setNewsType(String newsType) {
        this.newsType = newsType;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getNewsCount() {
        return newsCount;
    }

    public void setNewsCount(String newsCount) {
        this.newsCount = newsCount;
    }
}
