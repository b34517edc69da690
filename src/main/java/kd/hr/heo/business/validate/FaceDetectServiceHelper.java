package kd.hr.heo.business.validate;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

/**
 * Face detection of an onboarding person's avatar. The detection needs an outside image
 * recognition service, which this program does not have: every request is answered that the
 * service is not available and no face was detected, in the service's answer form.
 */
public class FaceDetectServiceHelper {

    private static final Log logger = LogFactory.getLog(FaceDetectServiceHelper.class);

    /**
     * The error code of an answer without a detection: the service is not available.
     */
    private static final int ERROR_SERVICE_UNAVAILABLE = 1;

    /**
     * Detects the faces in the image at the URL. The answer holds "errorCode" (0 when the detection
     * ran), "errorMsg", "face_number" (the faces found) and, for one face, "ratio" (the share of
     * the image the face covers). Here the detection cannot run: the answer is error code 1 with
     * the message that the service is not available, and no face.
     */
    public static Map<String, Object> getFaceDetectByUrl(String imageUrl) {
        // The message is loaded by resource key, so it follows the user's language.
        String message = ResManager.loadKDString("人脸识别服务不可用，未能识别图片中的人脸", "FaceDetectServiceHelper_0",
            "hr-heo-business", new Object[0]);
        // Logged at info level, since every call ends here.
        logger.info("face detection not available for " + imageUrl + ": " + message);
        Map<String, Object> result = new HashMap<>(4);
        // A nonzero code tells callers the detection did not run.
        result.put("errorCode", Integer.valueOf(ERROR_SERVICE_UNAVAILABLE));
        result.put("errorMsg", message);
        // With zero faces, "ratio" is never set, and any check asking for exactly one face fails.
        result.put("face_number", Integer.valueOf(0));
        return result;
    }
}
