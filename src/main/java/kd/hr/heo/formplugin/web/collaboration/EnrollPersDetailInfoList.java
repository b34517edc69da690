/*
 * A list plugin that shows collaboration assignment details. It installs
 * EnrollPersDetailDataProvider and shares that provider's map, then overrides four column values
 * per row from the map. setFilter chooses the rows. With a "showme" person id, it shows only the
 * assignment linked to that person's current selected-person record. Otherwise it shows the
 * status-2 assignments of the onboarding whose id was passed as "id".
 */
package kd.hr.heo.formplugin.web.collaboration;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.events.PackageDataEvent;
import kd.bos.entity.list.column.AbstractColumnDesc;
import kd.bos.form.FormShowParameter;
import kd.bos.form.events.BeforeCreateListDataProviderArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.orm.query.QFilter;
import kd.hr.heo.business.collab.dataservice.SenCollabSelPersServiceHelper;
import kd.hr.heo.common.util.HeoDateOperationUtils;

/**
 * @see 人员协助详情列表状态
 */

public class EnrollPersDetailInfoList extends AbstractListPlugin {

	// 处理人员、协助说明、耗时
	private Map<Long, CardFieldProvider> dataProvideMap = null;

	/**
	 * Keeps a reference to the provider's own map, so entries that getData adds later are visible
	 * in packageData. That makes this hook a precondition for packageData, which otherwise finds a
	 * null map.
	 */
	@Override
	public void beforeCreateListDataProvider(BeforeCreateListDataProviderArgs args) {
		EnrollPersDetailDataProvider enrollPersDetailDataProvider = new EnrollPersDetailDataProvider();
		args.setListDataProvider(enrollPersDetailDataProvider);
		dataProvideMap = enrollPersDetailDataProvider.getDataProvideMap();
	}

	@Override
	public void packageData(PackageDataEvent e) {
		super.packageData(e);
		// Holds the row's id, which is also the map key.
		long entityNumber = e.getRowData().getLong("id");
		AbstractColumnDesc columnDesc = (AbstractColumnDesc) e.getSource();
		// Rows without a map entry keep the list's default formatting for every column.
		if (dataProvideMap.get(entityNumber) != null) {
			String fieldName = columnDesc.getFieldKey();
			switch (fieldName) {
			case "dealperson":
				StringBuilder stringBuilder = new StringBuilder();
				if (dataProvideMap.get(entityNumber).getDealPerson() != null) {
					// A null handler name is shown as a single space.
					stringBuilder.append(String.format(("%s"), dataProvideMap.get(entityNumber).getDealPerson()));
				} else {
					stringBuilder.append(String.format(("%s"), " "));
				}
				  e.setFormatValue(stringBuilder);
				break;
			case "collabcomment":
				String tempStr = dataProvideMap.get(entityNumber).getCollabComment();
				String comment = tempStr != null ? tempStr : "";
				e.setFormatValue(comment);
				break;
			// The column key is matched as spelled, "comsume".
			case "comsume":
				String consumeTime = dataProvideMap.get(entityNumber).getConsume();
				e.setFormatValue(consumeTime);
				break;
			case "finishdate":
				String finishDate = HeoDateOperationUtils.formatYmdDate(e.getRowData().getDate("finishdate"));
				e.setFormatValue(finishDate);
				break;
			default:
				break;
			}
		}
	}

	@Override
	public void setFilter(SetFilterEvent e) {
		super.setFilter(e);
		FormShowParameter parameter = this.getView().getFormShowParameter();
		String perId = (String) parameter.getCustomParam("showme");
		List<QFilter> filters = e.getQFilters();
		QFilter sendFidFilter=null;
		if(perId!=null) {
			// "showme" must be a numeric string, or parseLong throws. The service lookup is then
			// used without a null check.
			long perFid = Long.parseLong(perId);
			DynamicObject object = SenCollabSelPersServiceHelper.getDataByPerFidCrnt(perFid);
			long sendFid = object.getLong("selassignment.id");
			sendFidFilter = new QFilter("id", "=", sendFid);
		}else {
			String preEnrollId=(String) parameter.getCustomParam("id");
			// Status 2 is the finished state in the workbench counts, so this branch shows
			// completed assignments of the onboarding.
			sendFidFilter=new QFilter("assignmentstatus", "=", 2);
			filters.add(new QFilter("onbrd", "=", preEnrollId));
		}
		
		filters.add(sendFidFilter);
		// filters is the event's own list with the extra filters appended, and it is set back as
		// the custom filters.
		e.setCustomQFilters(filters);
	}
}
