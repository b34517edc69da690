// Stand-in for the HR base module's calls to other HR modules' services (haos: organisations,
// hbss: permission files, hers: employee relations). Each service answers from the store:
// organisations are hbss_adminorg records (parent, leader, hrbu, fullname), employees are the
// person files hr_personfile (effective ones are in service, quit ones have left). A service with
// no stand-in says so.
package kd.hr.hbp.business.servicehelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.runner.Platform;

public class HRMServiceHelper {
    private static final String ORG = "hbss_adminorg";
    private static final String PERSON_FILE = "hr_personfile";

    public static Object invokeHRService(String app, String service, String method, Object[] args) {
        return invoke(app, service, method, args);
    }

    public static Object invokeHRMPService(String app, String service, String method, Object[] args) {
        return invoke(app, service, method, args);
    }

    public static Object invokeBizService(String cloud, String app, String service, String method, Object[] args) {
        return invoke(app, service, method, args);
    }

    @SuppressWarnings("unchecked")
    private static Object invoke(String app, String service, String method, Object[] args) {
        switch (app + "." + service + "." + method) {
            case "hbss.IHBSSService.getOrgListFromPermFiles":
                List<Long> all = new ArrayList<>();
                for (DynamicObject org : Platform.get().store().all(ORG)) {
                    all.add(org.getLong("id"));
                }
                return all;
            case "haos.IHAOSService.getSubAdminOrgList":
                return subOrgs((List<Object>) args[0]);
            case "haos.IHAOSService.getFullNameByOrgIdList":
                Map<Long, String> names = new LinkedHashMap<>();
                for (Object id : (List<Object>) args[0]) {
                    DynamicObject org = Platform.get().store().load(ORG, id);
                    if (org != null) {
                        names.put(org.getLong("id"), org.getString(org.get("fullname") == null ? "name" : "fullname"));
                    }
                }
                return names;
            case "haos.IHAOSService.getAdminOrgLeaderInfo":
                DynamicObject org = Platform.get().store().load(ORG, args[0]);
                return org == null || org.get("leader") == null ? null : org.getLong("leader");
            case "haos.IHAOSService.getHRBUFromManageRelStratgy":
                DynamicObject adminOrg = Platform.get().store().load(ORG, args[0]);
                Map<String, Object> hrbu = new HashMap<>();
                hrbu.put("hrbu", adminOrg == null ? null : adminOrg.get("hrbu"));
                return hrbu;
            case "hers.IHERSService.validateIDCardHEO":
                return sameAsEmployee(args[0], "certificatenumber", args[2], "该证件号码与在职员工重复");
            case "hers.IHERSService.validatePhoneHEO":
                return sameAsEmployee(args[0], "phone", args[1], "该手机号与在职员工重复");
            case "hers.IHERSService.validateEmailHEO":
                return sameAsEmployee(args[0], "peremail", args[1], "该邮箱与在职员工重复");
            case "hers.IHERSService.batchValidatePerInService":
                Map<Long, Boolean> inService = new LinkedHashMap<>();
                for (Object person : (List<Object>) args[0]) {
                    inService.put(Long.valueOf(person.toString()), effectiveFile("person", person, null) != null);
                }
                return inService;
            default:
                throw new UnsupportedOperationException("the service " + app + "." + service + "." + method + " has no stand-in");
        }
    }

    /** The organisations given and all under them (field parent). */
    private static List<Long> subOrgs(List<Object> roots) {
        List<Long> found = new ArrayList<>();
        for (Object root : roots) {
            found.add(Long.valueOf(root.toString()));
        }
        for (int i = 0; i < found.size(); i++) {
            for (DynamicObject org : Platform.get().store().all(ORG)) {
                if (org.getLong("parent") == found.get(i) && !found.contains(org.getLong("id"))) {
                    found.add(org.getLong("id"));
                }
            }
        }
        return found;
    }

    /**
     * Empty where no other employee has this value; isQuit "N" and a message where one in service
     * (an effective file) has it, else isQuit "Y" where one who has left (a quit file) has it.
     */
    private static Map<String, Object> sameAsEmployee(Object onbrdId, String field, Object value, String message) {
        Map<String, Object> result = new HashMap<>();
        if (value != null && file("effective", field, value, onbrdId) != null) {
            result.put("isQuit", "N");
            result.put("msg", message);
        } else if (value != null && file("quit", field, value, onbrdId) != null) {
            result.put("isQuit", "Y");
            result.put("msg", message.replace("在职", "离职"));
        }
        return result;
    }

    private static DynamicObject effectiveFile(String field, Object value, Object exceptOnbrd) {
        return file("effective", field, value, exceptOnbrd);
    }

    private static DynamicObject file(String status, String field, Object value, Object exceptOnbrd) {
        for (DynamicObject file : Platform.get().store().all(PERSON_FILE)) {
            if (status.equals(file.getString("filestatus")) && String.valueOf(value).equals(file.getString(field))
                    && (exceptOnbrd == null || !String.valueOf(exceptOnbrd).equals(file.getString("onbrd")))) {
                return file;
            }
        }
        return null;
    }
}
