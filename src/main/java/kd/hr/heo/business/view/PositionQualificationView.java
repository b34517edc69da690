package kd.hr.heo.business.view;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;

/**
 * The vocational qualification cards of a person's file (heo_preocpqual): the qualification, then
 * the certificate number, the issue date, the validity (长期有效 for a qualification without end,
 * islongtime) and the issuing body.
 */
public class PositionQualificationView extends AbstractCardView {

    @Override
    protected String getCardTitle(DynamicObject record) {
        return ViewApHelper.text(record, "ocpqual");
    }

    @Override
    protected List<String[]> getCardRows(DynamicObject record) {
        // Rows show in the order they are added: certificate number, issue date, validity, issuing
        // body.
        List<String[]> rows = rows();
        addRow(rows,
            ResManager.loadKDString("证书编号", "PositionQualificationView_0", ViewApHelper.PROJECT, new Object[0]),
            ViewApHelper.text(record, "certificatenumber"));
        addRow(rows,
            ResManager.loadKDString("发证日期", "PositionQualificationView_1", ViewApHelper.PROJECT, new Object[0]),
            ViewApHelper.text(record, "issuedate"));
        // islongtime wins over the end date: a long-valid qualification shows 长期有效 whatever
        // enddate holds. Otherwise the end date's text shows, which is "" when it is unset.
        String validity = record.getBoolean("islongtime")
            ? ResManager.loadKDString("长期有效", "PositionQualificationView_2", ViewApHelper.PROJECT, new Object[0])
            : ViewApHelper.text(record, "enddate");
        addRow(rows,
            ResManager.loadKDString("有效期至", "PositionQualificationView_3", ViewApHelper.PROJECT, new Object[0]),
            validity);
        addRow(rows,
            ResManager.loadKDString("发证单位", "PositionQualificationView_4", ViewApHelper.PROJECT, new Object[0]),
            ViewApHelper.text(record, "issueorg"));
        return rows;
    }
}
