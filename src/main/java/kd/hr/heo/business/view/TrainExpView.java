/*
 * Builds a training card with the training name as its title, then rows for the training body, the
 * period, the length and the certificate, each label loaded as a localized resource text.
 */
package kd.hr.heo.business.view;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;

/**
 * The training cards of a person's file (heo_trainexp): the training, then the training body, the
 * period, its length and the certificate obtained.
 */
public class TrainExpView extends AbstractCardView {

    @Override
    protected String getCardTitle(DynamicObject record) {
        return ViewApHelper.text(record, "trainname");
    }

    @Override
    protected List<String[]> getCardRows(DynamicObject record) {
        List<String[]> rows = rows();
        addRow(rows,
            ResManager.loadKDString("培训机构", "TrainExpView_0", ViewApHelper.PROJECT, new Object[0]),
            ViewApHelper.text(record, "trainorg"));
        addRow(rows,
            ResManager.loadKDString("培训时间", "TrainExpView_1", ViewApHelper.PROJECT, new Object[0]),
            ViewApHelper.period(record, "startdate", "enddate"));
        // The length gets the suffix of its unit code, so 3 with unit "1" gives "3个月". A zero or
        // empty length gives an empty value, and an unknown unit shows the bare number.
        addRow(rows,
            ResManager.loadKDString("培训时长", "TrainExpView_3", ViewApHelper.PROJECT, new Object[0]),
            ViewApHelper.length(record, "trainlength", "trainlengthunit"));
        addRow(rows,
            ResManager.loadKDString("培训证书", "TrainExpView_2", ViewApHelper.PROJECT, new Object[0]),
            ViewApHelper.text(record, "certificate"));
        return rows;
    }
}
