package kd.hr.heo.common.checkenum;

/**
 * The stage of the onboarding that a pre-entry check runs for; its name is passed to the validate
 * service as the "segment" parameter.
 */
public enum SegmentEnum {

    /** A new pre-entry bill is saved: format and duplicate checks of its contact and ID data. */
    NEW("new"),

    /** The registration (pre-entry file) of the person. */
    REGISTER("register"),

    /** The handling of the entry. */
    HANDLE("handle");

    /**
     * The lower-case code that the validate service expects. Enum.name() would give "NEW",
     * "REGISTER" or "HANDLE" instead.
     */
    private final String name;

    SegmentEnum(String name) {
        this.name = name;
    }

    /**
     * The segment code as the validate service reads it.
     */
    public String getName() {
        return name;
    }
}
