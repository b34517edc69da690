package kd.hr.heo.common.checkenum;

/**
 * The warning level of a pre-entry check item. A failed STRONG item fails its whole check group
 * and cannot be ignored; a failed WEAK item only asks for the data to be supplied or verified, and
 * the user may ignore it.
 */
public enum CheckLevelEnum {

    /** A failure blocks the pre-entry (the check group fails). */
    STRONG("strong"),

    /** A failure is a warning that the user may ignore. */
    WEAK("weak");

    /**
     * Lower-case code, not the constant's name(): compare a check item's "level" value with
     * getName(), never with name() or toString().
     */
    private final String name;

    CheckLevelEnum(String name) {
        this.name = name;
    }

    /**
     * The level's code as check items carry it in their "level" value ("strong", "weak").
     */
    public String getName() {
        return name;
    }
}
