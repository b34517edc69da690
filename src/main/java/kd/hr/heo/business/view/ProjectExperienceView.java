/*
 * Builds a project experience card from one record. The title is the project name, and the rows
 * are the role, the period, the length and the description. Each row's label is a localized
 * resource text, and each value is the display text ViewApHelper derives from the record's field.
 */
package kd.hr.heo.business.view;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;

/**
 * The project experience cards of a person's file (heo_projectexp): the project, then the person's
 * role, the period of the project, its length and its description.
 */
public class ProjectExperienceView extends AbstractCardView {

    @Override
    protected String getCardTitle(DynamicObject record) {
        return ViewApHelper.text(record, "projectname");
    }

    @Override
    protected List<String[]> getCardRows(DynamicObject record) {
        List<String[]> rows = rows();
        addRow(rows,
            ResManager.loadKDString("担任角色", "ProjectExperienceView_0", ViewApHelper.PROJECT, new Object[0]),
            ViewApHelper.text(record, "projectrole"));
        // The period comes from two date fields. No start date gives an empty value, and a missing
        // end shows 至今, so a start of 2021-03-01 with no end gives "2021-03-01 ~ 至今".
        addRow(rows,
            ResManager.loadKDString("项目时间", "ProjectExperienceView_1", ViewApHelper.PROJECT, new Object[0]),
            ViewApHelper.period(record, "startdate", "enddate"));
        addRow(rows,
            ResManager.loadKDString("项目时长", "ProjectExperienceView_3", ViewApHelper.PROJECT, new Object[0]),
            ViewApHelper.length(record, "projecttime", "projecttimeunit"));
        addRow(rows,
            ResManager.loadKDString("项目描述", "ProjectExperienceView_2", ViewApHelper.PROJECT, new Object[0]),
            ViewApHelper.text(record, "description"));
        return rows;
    }
}
