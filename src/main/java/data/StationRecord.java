/*
 * Plain record that Gson writes to and reads from the user's stations JSON by field name, so
 * renaming a field changes the stored format; stations are matched by URL.
 */
package data;

/**
 * A station kept among the user's stations.
 */
public class StationRecord {

    private String id;
    private String name;
    private String url;
    private String group;

    public void setId(String id) {
        this.id = id;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public void setGroup(String group) {
        this.group = group;
    }
}
