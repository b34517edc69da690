package kd.hr.heo.business.register.dataservice;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

/**
 * The invitations to register on the collection platform, heo_registerinvite: one row per
 * invitation sent for an onboarding bill (preonbrd), with the day by which to finish (finishdate),
 * whether it lapses after that day (isexpired) and whether it is the bill's current one (enable
 * "1"; an earlier one is "0").
 */
public class SendRegisterinviteServceHelper {

    private static final String REGISTER_INVITE = "heo_registerinvite";

    private static final String DATE_FORMAT = "yyyy-MM-dd";

    /**
     * The current invitations of the given bills, oldest first.
     */
    public static DynamicObject[] getRgisterInvite(Object[] onbrdIds) {
        return new HRBaseServiceHelper(REGISTER_INVITE).query("id,preonbrd,finishdate,isexpired,enable",
            new QFilter[]{new QFilter("preonbrd", "in", onbrdIds), new QFilter("enable", "=", "1")}, "createtime asc");
    }

    /**
     * Retires the current invitations of the given bills before new ones are sent.
     */
    public static void updateEnableRgisterInvite(Object[] onbrdIds) {
        // Only current ("1") invitations are loaded, so those already "0" are not saved again.
        DynamicObject[] invites = getRgisterInvite(onbrdIds);
        for (DynamicObject invite : invites) {
            invite.set("enable", "0");
        }
        new HRBaseServiceHelper(REGISTER_INVITE).update(invites);
    }

    /**
     * Records a new current invitation for each of the given bills, to finish by the day given
     * for it ("yyyy-MM-dd").
     */
    public static void sendCollRegisterInvite(Object[] onbrdIds, Map<Long, String> finishDates, boolean isExpired) {
        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper(REGISTER_INVITE);
        DynamicObject[] invites = new DynamicObject[onbrdIds.length];
        for (int i = 0; i < onbrdIds.length; i++) {
            // Ids may come as any objects. Their text is turned into a Long to match the Long keys
            // of finishDates, so a non-numeric id throws NumberFormatException.
            Long onbrdId = Long.valueOf(onbrdIds[i].toString());
            DynamicObject invite = serviceHelper.generateEmptyDynamicObject();
            invite.set("preonbrd", onbrdId);
            // A bill with no day in the map gets a null finishdate.
            invite.set("finishdate", parseDay(finishDates.get(onbrdId)));
            invite.set("isexpired", isExpired);
            invite.set("enable", "1");
            invite.set("creator", RequestContext.get().getCurrUserId());
            invite.set("createtime", new Date());
            invites[i] = invite;
        }
        serviceHelper.save(invites);
    }

    private static Date parseDay(String day) {
        if (day == null) {
            return null;
        }
        try {
            // A new SimpleDateFormat is made on each call, because the class is not thread-safe
            // and these methods are static.
            return new SimpleDateFormat(DATE_FORMAT).parse(day);
        } catch (ParseException e) {
            // One bad day fails the whole batch before anything is saved, because parsing happens
            // while the invitations are built.
            throw new IllegalArgumentException("not a date of the form " + DATE_FORMAT + ": " + day, e);
        }
    }
}
