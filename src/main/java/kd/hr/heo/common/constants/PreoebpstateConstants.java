package kd.hr.heo.common.constants;

/**
 * Limits of the pre-entry (onboarding) handling lists.
 */
public final class PreoebpstateConstants {

    /**
     * The most onboarding persons one batch action (send collaboration, remind to register, audit
     * files) takes at once.
     */
    public static final int MAX_SIZE = 1000;

    /**
     * Holds constants only and is never instantiated.
     */
    private PreoebpstateConstants() {
    }
}
