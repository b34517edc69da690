// Stand-in for the platform's open style of a form.
package kd.bos.form;

public class OpenStyle {
    private ShowType showType = ShowType.Modal;
    private String targetKey;

    public ShowType getShowType() {
        return showType;
    }

    public void setShowType(ShowType showType) {
        this.showType = showType;
    }

    public String getTargetKey() {
        return targetKey;
    }

    public void setTargetKey(String targetKey) {
        this.targetKey = targetKey;
    }

    /**
     * The size is dropped here, while the platform applies it to the shown page.
     */
    public void setInlineStyleCss(StyleCss css) {
    }

    public void setFloatingDirection(FloatingDirection direction) {
    }
}
