/*
 * Supplies list rows and, for each page it loads, looks up the selected-person record of every
 * row's assignment id. It builds a CardFieldProvider from the handler's name, the transfer
 * explanation and the elapsed days. EnrollPersDetailInfoList holds this provider's map and reads
 * it while formatting cells.
 */
package kd.hr.heo.formplugin.web.collaboration;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.mvc.list.ListDataProvider;
import kd.hr.heo.business.collab.dataservice.SenCollabSelPersServiceHelper;
import kd.hr.heo.common.util.HeoDateOperationUtils;

/**
 * @see 人员协助详情不同状态显示数据提供类
 */

public class EnrollPersDetailDataProvider extends ListDataProvider {

	/**
	 * Keyed by row id and exposed by reference. Entries build up across pages, and a reloaded id
	 * overwrites its earlier entry.
	 */
	private Map<Long, CardFieldProvider> dataProvideMap = new HashMap<>();

	@Override
	public DynamicObjectCollection getData(int start, int limit) {
		DynamicObjectCollection rows = super.getData(start, limit);
		// An empty page returns before the lookup service is called.
		if (rows.isEmpty()) {
			return rows;
		}
		long[] sendFid = rows.stream().mapToLong(x -> x.getLong("id")).toArray();
		Map<Long, DynamicObject> dataMap = SenCollabSelPersServiceHelper.getDataBySendFids(sendFid);
		for (DynamicObject row : rows) {
			DynamicObject dy = dataMap.get(row.getLong("id"));
			// Rows with no selected-person record get no map entry, so their cells keep their
			// default display.
			if (dy == null) {
				continue;
			}
			long sendId = row.getLong("id");
			String dealPerson = dy.getString("person.name");
			String callabComment = dy.getString("transferexplain");
			// Passed as null; no attachments are set here.
			String[] accessory = null;
			Date finishDate = row.getDate("finishdate");
			Date acceptDate = row.getDate("acceptdate");
			// The helper's value for the finish and accept dates, followed by the localized day
			// unit.
			String consume = HeoDateOperationUtils.getOneDecimalDays(finishDate, acceptDate)
					+ ResManager.loadKDString("天",
							"EnrollPersDetailDataProvider_0", "hr-heo-formplugin", new Object[0]);
			CardFieldProvider cardFieldProvider = new CardFieldProvider(dealPerson, callabComment, accessory);
			cardFieldProvider.setConsume(consume);
			dataProvideMap.put(sendId, cardFieldProvider);
		}
		return rows;
	}

	public Map<Long, CardFieldProvider> getDataProvideMap() {
		return dataProvideMap;
	}
}
