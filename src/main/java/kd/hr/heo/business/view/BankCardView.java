package kd.hr.heo.business.view;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;

/**
 * The bank card cards of a person's file (heo_bankcard): the bank, then the card number, the
 * branch and the card's expiry. The bank card section keys its links "editlabel" + id and
 * "dellabel" + id.
 */
public class BankCardView extends AbstractCardView {

    @Override
    protected String deleteAction() {
        // Together with linkWord() "label", this gives the keys "editlabel12" and "dellabel12"
        // that the bank card section splits on.
        return "del";
    }

    @Override
    protected String linkWord() {
        return "label";
    }

    @Override
    protected String getCardTitle(DynamicObject record) {
        return ViewApHelper.text(record, "bank");
    }

    @Override
    protected List<String[]> getCardRows(DynamicObject record) {
        // Each row whose value text is empty, such as a missing expiry, is left off the card.
        List<String[]> rows = rows();
        addRow(rows,
            ResManager.loadKDString("银行卡号", "BankCardView_0", ViewApHelper.PROJECT, new Object[0]),
            ViewApHelper.text(record, "number"));
        addRow(rows,
            ResManager.loadKDString("开户行", "BankCardView_1", ViewApHelper.PROJECT, new Object[0]),
            ViewApHelper.text(record, "bankdeposit"));
        addRow(rows,
            ResManager.loadKDString("有效期", "BankCardView_2", ViewApHelper.PROJECT, new Object[0]),
            ViewApHelper.text(record, "expirationdate"));
        return rows;
    }
}
