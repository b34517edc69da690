package kd.hr.heo.common.constants;

/**
 * Limits of sending collaboration tasks.
 */
public final class SendCollabConstants {

    /**
     * The most handlers one collaboration task may have, in a scheme or in a send.
     */
    public static final int MAX_COLLAB_PERSON = 30;

    /**
     * Holds constants only and is never instantiated.
     */
    private SendCollabConstants() {
    }
}
