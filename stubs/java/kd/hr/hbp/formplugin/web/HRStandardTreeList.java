// Stand-in for the HR base module's tree list: the tree is the root record and its children
// (subclass queries); a node click filters the list through the subclass's node filter.
package kd.hr.hbp.formplugin.web;

import java.util.EventObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.tree.TreeNode;
import kd.bos.list.events.BuildTreeListFilterEvent;
import kd.bos.list.plugin.StandardTreeListPlugin;
import kd.bos.orm.query.QFilter;

public class HRStandardTreeList extends StandardTreeListPlugin {
    private final String entityName;
    private final String rootId;

    public HRStandardTreeList(String entityName, String rootId, boolean showRoot) {
        this.entityName = entityName;
        this.rootId = rootId;
    }

    public String getEntityName() {
        return entityName;
    }

    public String getRootId() {
        return rootId;
    }

    @Override
    public void initializeTree(EventObject e) {
        DynamicObject root = getRootDynamicObject();
        TreeNode node = new TreeNode("", root == null ? rootId : root.getString("id"), root == null ? "" : root.getString("name"));
        for (DynamicObject child : getTreeViewCollection(entityName, node.getId())) {
            node.addChild(new TreeNode(node.getId(), child.getString("id"), child.getString("name")));
        }
        getTreeModel().setRoot(node);
    }

    @Override
    public void buildTreeListFilter(BuildTreeListFilterEvent e) {
        QFilter filter = buildNodeClickFilter(e);
        if (filter != null) {
            e.addQFilter(filter);
            e.setCancel(true);
        }
    }

    protected DynamicObject getRootDynamicObject() {
        return null;
    }

    protected DynamicObjectCollection getTreeViewCollection(String entity, String parentId) {
        return new DynamicObjectCollection();
    }

    protected QFilter buildNodeClickFilter(BuildTreeListFilterEvent e) {
        return null;
    }
}
