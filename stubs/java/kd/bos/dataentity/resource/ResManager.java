// Stand-in for the platform's resource manager: returns the given text with its {0} arguments filled in.
package kd.bos.dataentity.resource;

import java.text.MessageFormat;

public class ResManager {
    /**
     * This stub ignores resId and project; the platform looks up the text by them.
     */
    public static String loadKDString(String text, String resId, String project, Object... args) {
        return args == null || args.length == 0 ? text : MessageFormat.format(text, args);
    }
}
