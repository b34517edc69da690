package kd.hr.heo.business.dbquery;

/**
 * The tutors assigned to onboarding persons, heo_emptutor: one record per person (named in
 * "person") with the tutor and a description.
 */
public class QueryTutorData {

    private static final String TUTOR = "heo_emptutor";

    /**
     * Deletes the tutor records of the given persons.
     */
    public static void deleteTutor(Long[] personIds) {
        PersonRecordHelper.deleteByPersons(TUTOR, personIds);
    }

    /**
     * Deletes the tutor record of one person.
     */
    public static void deleteTutor(Long personId) {
        // Wraps the single id so one person goes through the same batch delete as many.
        deleteTutor(new Long[]{personId});
    }
}
