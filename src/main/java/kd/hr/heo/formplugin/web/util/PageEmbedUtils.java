/*
 * Builds show parameters that embed either a form or a bill list inside the container whose key is
 * targetKey, in view status. Each passes the person id as custom parameters, including a JSON form
 * of it under selectedRowIds. The parameters are only built and returned, so the caller still has
 * to show them.
 */
package kd.hr.heo.formplugin.web.util;

import java.io.IOException;

import kd.bos.bill.OperationStatus;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.list.ListShowParameter;
import kd.hr.hbp.common.util.HRJSONUtils;

public class PageEmbedUtils {

	/**
	 * 内嵌页面
	 */
	public static FormShowParameter inContainerParameter(String formId , String targetKey , Long personId)
			throws IOException {
		FormShowParameter formShowParameter = new FormShowParameter();
		formShowParameter.getOpenStyle().setShowType(ShowType.InContainer);
		formShowParameter.getOpenStyle().setTargetKey(targetKey);
		formShowParameter.setCustomParam("selectedRowIds", HRJSONUtils.toString(personId));
		// The form gets the same person id under both id and person, and gets the container key
		// again as targetPanel.
		formShowParameter.setCustomParam("id",personId);
		formShowParameter.setStatus(OperationStatus.VIEW);
		formShowParameter.setCustomParam("person", personId);
		formShowParameter.setCustomParam("targetPanel", targetKey);
		formShowParameter.setFormId(formId);
		formShowParameter.setSendToClient(true);
		return formShowParameter;
	}

	public static ListShowParameter inContainerListParameter(String formId, String targetKey, Long personId)
			throws IOException {
		ListShowParameter showParameter = new ListShowParameter();
		showParameter.setBillFormId(formId);
		showParameter.setSendToClient(true);
		showParameter.getOpenStyle().setShowType(ShowType.InContainer);
		showParameter.getOpenStyle().setTargetKey(targetKey);
		showParameter.setCustomParam("selectedRowIds", HRJSONUtils.toString(personId));
		showParameter.setCustomParam("person",personId);
		showParameter.setStatus(OperationStatus.VIEW);
		// The list parameter also sets the bill form id and opens in lookup mode, which the form
		// variant does not.
		showParameter.setLookUp(true);
		return showParameter;
	}

}
