package kd.hr.heo.business.factory;

import kd.hr.heo.business.validate.service.IPreEntryValidateService;
import kd.hr.heo.business.validate.service.impl.PreEntryValidateServiceImpl;

/**
 * Gives out the pre-entry validate service.
 */
public class PreEntryValidateFactory {

    /**
     * Made once, when the class loads. Every caller gets this same object, so any state it holds
     * is shared.
     */
    private static final IPreEntryValidateService SERVICE = new PreEntryValidateServiceImpl();

    /**
     * The pre-entry validate service.
     */
    public static IPreEntryValidateService getPreEntryValidateService() {
        return SERVICE;
    }
}
