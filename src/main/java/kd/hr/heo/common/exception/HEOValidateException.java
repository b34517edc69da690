package kd.hr.heo.common.exception;

/**
 * Thrown by the pre-entry validate service when a check cannot be run: a parameter is missing or
 * the onboarding bill is not found. The callers log its message and go on without a result.
 */
public class HEOValidateException extends Exception {

    /**
     * The class is serializable as an Exception; the version stays fixed while its fields do not
     * change.
     */
    private static final long serialVersionUID = 1L;

    /**
     * An exception with the reason the check could not run.
     */
    public HEOValidateException(String message) {
        super(message);
    }
}
