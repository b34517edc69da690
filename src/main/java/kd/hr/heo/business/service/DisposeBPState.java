package kd.hr.heo.business.service;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import com.alibaba.fastjson.JSON;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.hr.heo.business.register.dataservice.PreEnrollServiceHelper;

/**
 * Carries out the suggested next step ("我猜您要去" ...) of an onboarding bill's pre-entry status,
 * as configured for the status (PreoebpstateCache): it opens the configured page, or runs the
 * configured method of the plug-in of the page the suggestion was clicked on.
 */
public class DisposeBPState {

    /**
     * The operation kinds of a step: open a page, run a plug-in method.
     */
    private static final String OPEN_PAGE = "1";

    private static final String RUN_METHOD = "2";

    /**
     * Carries out the next step of the bill's status (its code read from
     * "preenrollstatus.preenrollstatusid"). A page step opens the configured form for the given
     * bills (custom parameters "enrollid", the first id, "selectedRowIds", the ids as JSON, and
     * "person", the first id, as the handling page heo_enrollhandlebill reads it)
     * as a dialog where modal is set, else in a new tab, with the given caption or else the page's
     * name; its closing calls the plug-in back with the form id as action. A method step runs the
     * plug-in's method of the configured name, handing each parameter what its type asks: the
     * ids (Object[]), the bills (DynamicObject[]), the bill (DynamicObject), the view (IFormView)
     * or the caption (String). A status with no next step does nothing.
     *
     * @throws ReflectiveOperationException where the plug-in has no such method it can be given,
     *     or the method fails
     */
    public static void DisposeBPOperationType(DynamicObject onbrdBill, Object[] ids, AbstractFormPlugin plugin,
        IFormView view, boolean modal, String caption) throws ReflectiveOperationException {
        // The status code comes from the status's "preenrollstatusid". Where that is empty, the
        // status's own id is used instead.
        String statusId = onbrdBill.getString("preenrollstatus.preenrollstatusid");
        if (isEmpty(statusId)) {
            statusId = onbrdBill.getString("preenrollstatus.id");
        }
        TracePageInfo pageInfo =
            PreoebpstateCache.getPreOeBpStateObject(PreoebpstateCache.getPageCahe(), statusId);
        // A status with no configured step gets an empty TracePageInfo rather than null, so it
        // stops here. So does the last status, which has no next status.
        if (isEmpty(pageInfo.getNextPreEnrollStatusId()) && isEmpty(pageInfo.getNextPreEnrollStatusName())) {
            return;
        }
        // With no ids given, the bill's own id is used, so ids[0] always exists further on.
        Object[] billIds = ids == null || ids.length == 0 ? new Object[]{onbrdBill.getPkValue()} : ids;
        // Any other operation type, or a type without its page or method, does nothing.
        if (OPEN_PAGE.equals(pageInfo.getOperationType()) && !isEmpty(pageInfo.getPageNumber())) {
            openPage(pageInfo, billIds, plugin, view, modal, caption);
        } else if (RUN_METHOD.equals(pageInfo.getOperationType()) && !isEmpty(pageInfo.getMethod())) {
            runMethod(pageInfo.getMethod(), onbrdBill, billIds, plugin, view, caption);
        }
    }

    private static void openPage(TracePageInfo pageInfo, Object[] ids, AbstractFormPlugin plugin, IFormView view,
        boolean modal, String caption) {
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId(pageInfo.getPageNumber());
        parameter.setCaption(isEmpty(caption) ? pageInfo.getPageName() : caption);
        parameter.getOpenStyle().setShowType(modal ? ShowType.Modal : ShowType.MainNewTabPage);
        // "enrollid" is passed as a string, while "person" gets the id object as it is.
        parameter.setCustomParam("enrollid", String.valueOf(ids[0]));
        parameter.setCustomParam("selectedRowIds", JSON.toJSONString(ids));
        parameter.setCustomParam("person", ids[0]);
        // The form id is the callback's action id, so the plug-in's closedCallBack can tell which
        // page closed.
        parameter.setCloseCallBack(new CloseCallBack(plugin, pageInfo.getPageNumber()));
        view.showForm(parameter);
    }

    private static void runMethod(String name, DynamicObject onbrdBill, Object[] ids, AbstractFormPlugin plugin,
        IFormView view, String caption) throws ReflectiveOperationException {
        // The first method whose every parameter type can be supplied is the one invoked.
        // Candidates come from the plug-in's own class first, so its overloads win over inherited
        // ones.
        for (Method method : candidates(plugin.getClass(), name)) {
            Class<?>[] types = method.getParameterTypes();
            Object[] args = new Object[types.length];
            boolean supplied = true;
            for (int i = 0; i < types.length && supplied; i++) {
                // Types must match exactly: a Long[] or Object parameter is not supplied and rules
                // the method out.
                if (types[i] == Object[].class) {
                    args[i] = ids;
                } else if (types[i] == DynamicObject[].class) {
                    // Several ids load the bills. A single id reuses the bill already given and
                    // saves a query.
                    args[i] = ids.length > 1 ? PreEnrollServiceHelper.getPreEenrollInfo(ids)
                        : new DynamicObject[]{onbrdBill};
                } else if (types[i] == DynamicObject.class) {
                    args[i] = onbrdBill;
                } else if (types[i] == IFormView.class) {
                    args[i] = view;
                } else if (types[i] == String.class) {
                    args[i] = caption;
                } else {
                    supplied = false;
                }
            }
            if (supplied) {
                // This lets private and protected plug-in methods be invoked too.
                method.setAccessible(true);
                // A failure inside the method arrives as InvocationTargetException, a
                // ReflectiveOperationException.
                method.invoke(plugin, args);
                return;
            }
        }
        // This is reached when no method has the name, or none has only parameters of the
        // supported types.
        throw new NoSuchMethodException(plugin.getClass().getName() + "." + name);
    }

    /**
     * The methods of the class and its superclasses with the given name, the class's own first.
     */
    private static List<Method> candidates(Class<?> type, String name) {
        List<Method> methods = new ArrayList<>();
        // The walk stops before Object, so Object's own methods are never candidates.
        for (Class<?> current = type; current != null && current != Object.class; current = current.getSuperclass()) {
            for (Method method : current.getDeclaredMethods()) {
                if (method.getName().equals(name)) {
                    methods.add(method);
                }
            }
        }
        return methods;
    }

    private static boolean isEmpty(String value) {
        // A string of spaces only counts as empty.
        return value == null || value.trim().isEmpty();
    }
}
