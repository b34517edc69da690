package kd.hr.heo.business.view;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;

/**
 * The social relation cards of a person's file (heo_socialrel): the relative's name tagged with
 * the relation, then the phone, the employer and, for a relative working in the group
 * (isworkingroup), the employee number.
 */
public class SocialView extends AbstractCardView {

    @Override
    protected String getCardTitle(DynamicObject record) {
        return ViewApHelper.text(record, "name");
    }

    @Override
    protected String getCardTag(DynamicObject record) {
        // The tag is the relation's display text, a referenced relation showing its name.
        return ViewApHelper.text(record, "relation");
    }

    @Override
    protected List<String[]> getCardRows(DynamicObject record) {
        List<String[]> rows = rows();
        addRow(rows,
            ResManager.loadKDString("联系电话", "SocialView_0", ViewApHelper.PROJECT, new Object[0]),
            ViewApHelper.text(record, "phone"));
        addRow(rows,
            ResManager.loadKDString("工作单位", "SocialView_1", ViewApHelper.PROJECT, new Object[0]),
            ViewApHelper.text(record, "workunit"));
        // The employee-number row appears only for a relative working in the group. Otherwise the
        // card has just the phone and employer rows, with no empty row.
        if (record.getBoolean("isworkingroup")) {
            addRow(rows,
                ResManager.loadKDString("集团内工号", "SocialView_2", ViewApHelper.PROJECT, new Object[0]),
                ViewApHelper.text(record, "empnumber"));
        }
        return rows;
    }
}
