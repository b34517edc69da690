/*
 * Supplies tree-list data for the onboarding procedures entity. The root node is queried by the
 * root id, and child nodes are queried by parent id and ordered by longnumber. Clicking the root
 * gives an always-true filter that lists every row, while any other node filters rows by the job
 * class id of their job group.
 */
package kd.hr.heo.formplugin.web.processing;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.list.events.BuildTreeListFilterEvent;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.dao.factory.HRBaseDaoFactory;
import kd.hr.hbp.formplugin.web.HRStandardTreeList;

public class OnBrdProceduresF7Plugin extends HRStandardTreeList {

    public OnBrdProceduresF7Plugin() {
        super("heo_onbrdprocedures", "100000", false);
    }

    /**
     * 获取根节点
     */
    @Override
    protected DynamicObject getRootDynamicObject() {
        // 树形列表根节点
        String selectFields = "id, name name,longnumber";
        // 默认根节点
        QFilter filter = new QFilter("id", "=", getRootId());
        QFilter[] filters = { filter };
        // Returns the single row whose id equals the root id, or whatever queryOriginalOne yields
        // when none matches.
        DynamicObject rootDy = HRBaseDaoFactory.getInstance(getEntityName())
                .queryOriginalOne(selectFields, filters);
        return rootDy;
    }

    /**
     * 获取树形列表的非根节点数据
     */
    @Override
    protected DynamicObjectCollection getTreeViewCollection(String entityName, String parentId) {
        // 所有子节点
        String selectFields = " id, name,parent,longnumber,isleaf";
        // 默认非根节点
        QFilter filter = new QFilter("parent", "=", parentId);
        QFilter[] filters = { filter };
        DynamicObjectCollection dyColl = HRBaseDaoFactory.getInstance(entityName)
                .queryColl(selectFields, filters, "longnumber");
        return dyColl;
    }

    /**
     * 根据节点获取列表数据
     */
    @Override
    protected QFilter buildNodeClickFilter(BuildTreeListFilterEvent e) {
        String focusNodeId = e.getNodeId().toString();
        // 默认过滤条件
        QFilter filter = null;
        // 判断是否为根节点
        if (getTreeModel().getRoot().getId().equals(focusNodeId)) {
            // A 1 = 1 filter matches every row, so selecting the root removes all narrowing.
            filter = new QFilter("1", "=", "1");
        } else {
            // 默认非根节点
            filter = new QFilter("jobgroup.jobcls.id", "=", focusNodeId);
        }
        return filter;
    }

}
