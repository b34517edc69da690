// Stand-in for the platform's image.
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.control.events.UploadListener;

public class Image extends Control {
    private final List<UploadListener> uploadListeners = new ArrayList<>();

    public void setUrl(String url) {
        state().put("url", url);
    }

    public void addUploadListener(UploadListener listener) {
        uploadListeners.add(listener);
    }

    public List<UploadListener> getUploadListeners() {
        return uploadListeners;
    }

    @Override
    public void takeListeners(Control before) {
        super.takeListeners(before);
        if (before instanceof Image) {
            uploadListeners.addAll(((Image) before).uploadListeners);
        }
    }
}
