/*
 * Supplies the title and four captioned rows that the shared card builder turns into one card for
 * each work record. The builder drops any row whose value is null or empty, so a record without a
 * department or an end of service simply shows fewer lines instead of blank ones.
 */
package kd.hr.heo.business.view;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;

/**
 * The work experience cards of a person's file (heo_careerexp): the company, then the department,
 * the position, the period of service and its length.
 */
public class CareerExperienceView extends AbstractCardView {

    @Override
    protected String getCardTitle(DynamicObject record) {
        return ViewApHelper.text(record, "unitname");
    }

    @Override
    protected List<String[]> getCardRows(DynamicObject record) {
        List<String[]> rows = rows();
        addRow(rows,
            ResManager.loadKDString("部门", "CareerExperienceView_0", ViewApHelper.PROJECT, new Object[0]),
            ViewApHelper.text(record, "department"));
        addRow(rows,
            ResManager.loadKDString("职位", "CareerExperienceView_1", ViewApHelper.PROJECT, new Object[0]),
            ViewApHelper.text(record, "position"));
        // Both dates are combined into one value, so the service period takes a single row; if
        // that value comes back null or empty, the card leaves the row out.
        addRow(rows,
            ResManager.loadKDString("任职时间", "CareerExperienceView_2", ViewApHelper.PROJECT, new Object[0]),
            ViewApHelper.period(record, "startdate", "enddate"));
        addRow(rows,
            ResManager.loadKDString("任职时长", "CareerExperienceView_3", ViewApHelper.PROJECT, new Object[0]),
            ViewApHelper.length(record, "tenuretime", "tenuretimeunit"));
        return rows;
    }
}
