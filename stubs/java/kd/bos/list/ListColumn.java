// Stand-in for the platform's list column: the field it shows, its caption and order.
package kd.bos.list;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.entity.Tips;

public class ListColumn implements IListColumn {
    private String key;
    private String listFieldKey;
    private LocaleString caption;
    private int seq;
    private int visible = 1;
    private boolean hyperlink;

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    @Override
    public String getListFieldKey() {
        return listFieldKey;
    }

    public void setListFieldKey(String listFieldKey) {
        this.listFieldKey = listFieldKey;
    }

    public void setFieldName(String fieldName) {
        this.listFieldKey = fieldName;
    }

    public LocaleString getCaption() {
        return caption;
    }

    public void setCaption(LocaleString caption) {
        this.caption = caption;
    }

    public void setSeq(int seq) {
        this.seq = seq;
    }

    public void setVisible(int visible) {
        this.visible = visible;
    }

    public void setHyperlink(boolean hyperlink) {
        this.hyperlink = hyperlink;
    }

    /**
     * Does nothing here; the platform's column shows these tips.
     */
    public void setCtlTips(Tips tips) {
    }

    /**
     * Width is ignored here, unlike the platform, which sizes the column.
     */
    public void setWidth(LocaleString width) {
    }
}
