package kd.hr.heo.business.view;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;

/**
 * The professional title cards of a person's file (heo_preprotitle): the title, then its level,
 * the date it was obtained and the issuing body.
 */
public class PositionTitleView extends AbstractCardView {

    @Override
    protected String getCardTitle(DynamicObject record) {
        // A referenced title shows its name, as ViewApHelper.text renders it.
        return ViewApHelper.text(record, "protitle");
    }

    @Override
    protected List<String[]> getCardRows(DynamicObject record) {
        // Rows show in the order they are added: level, date obtained, issuing body. Each value is
        // the field's display text, "" when unset.
        List<String[]> rows = rows();
        addRow(rows,
            ResManager.loadKDString("职称等级", "PositionTitleView_0", ViewApHelper.PROJECT, new Object[0]),
            ViewApHelper.text(record, "protitlelevel"));
        addRow(rows,
            ResManager.loadKDString("取得日期", "PositionTitleView_1", ViewApHelper.PROJECT, new Object[0]),
            ViewApHelper.text(record, "obtaindate"));
        addRow(rows,
            ResManager.loadKDString("发证单位", "PositionTitleView_2", ViewApHelper.PROJECT, new Object[0]),
            ViewApHelper.text(record, "issueorg"));
        return rows;
    }
}
