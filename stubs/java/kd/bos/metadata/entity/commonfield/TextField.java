// Stand-in for the platform's text field metadata.
package kd.bos.metadata.entity.commonfield;

public class TextField {
    private String id;
    private String key;

    public void setId(String id) {
        this.id = id;
    }

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }
}
