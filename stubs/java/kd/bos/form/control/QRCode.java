// Stand-in for the platform's QR code.
package kd.bos.form.control;

public class QRCode extends Control {
    public void setUrl(String url) {
        state().put("url", url);
    }
}
