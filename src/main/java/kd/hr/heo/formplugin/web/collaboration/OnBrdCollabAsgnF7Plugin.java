/*
 * Builds a tree selector of collaboration types and filters the list by the chosen node. The tree
 * is a single root, labelled as all types and expanded at start, with one child for each type
 * whose status is C and enable is 1. Each child's node id is the type id. Clicking the root adds
 * no filter; clicking a child limits rows to that collabtype.id.
 */
package kd.hr.heo.formplugin.web.collaboration;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.control.TreeView;
import kd.bos.list.events.BuildTreeListFilterEvent;
import kd.bos.list.plugin.StandardTreeListPlugin;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.dao.factory.HRBaseDaoFactory;

public class OnBrdCollabAsgnF7Plugin extends StandardTreeListPlugin {
    @Override
    public void initializeTree(EventObject e) {
        TreeView treeView = (TreeView)this.getView().getControl("treeview");
        TreeNode root = new TreeNode("", "treeview_root_id",ResManager.loadKDString("全部协作类别","OnBrdCollabAsgnF7Plugin_0", "hr-heo-formplugin",new Object[]{}));
        root.setExpend(Boolean.valueOf(true));
        // Children are attached before the root is set on the model and added to the view, so the
        // tree is complete when it is first drawn.
        this.loadChildNode(root);
        this.getTreeModel().setRoot(root);
        treeView.addNode(root);
        treeView.expand("treeview_root_id");
        }
    @Override
    public void buildTreeListFilter(BuildTreeListFilterEvent e) {
        super.buildTreeListFilter(e);
        QFilter filter = this.buildNodeClickFilter(e);
        if (filter != null) {
            e.addQFilter(filter);
            // The event is cancelled only once a type filter has been added; for the root it is
            // left as the base class set it.
            e.setCancel(true);
        }
    }

    private QFilter buildNodeClickFilter(BuildTreeListFilterEvent e) {
        String focusNodeId = e.getNodeId().toString();
        // Both the model root's id and the fixed root id count as the root, so either one leads to
        // no type filter.
        if (this.getTreeModel().getRoot().getId().equals(focusNodeId) || focusNodeId.equals("treeview_root_id") ) {
            return null;
        } else {
            return new QFilter("collabtype.id", "=", focusNodeId);
        }
    }

    private void loadChildNode(TreeNode root) {
        QFilter filter = new QFilter("status","=","C");
        QFilter filter1 = new QFilter("enable","=","1");
        QFilter[] Qfilter = {filter,filter1};
        String selectProperties = "name,id";
        DynamicObject[] dy = HRBaseDaoFactory.getInstance("heo_onbrdcollabtype").query(selectProperties,Qfilter);
        List<TreeNode> nodes = new ArrayList<>(dy.length);
        for(DynamicObject dot : dy){
            TreeNode tn = new TreeNode();
            // The node uses the locale-specific text of the name and has the type's id as its node
            // id, which is the value buildNodeClickFilter later matches against collabtype.id.
            String name = dot.getLocaleString("name").toString();
            tn.setId(dot.getString("id"));
            tn.setText(name);
            tn.setParentid("treeview_root_id");
            nodes.add(tn);
        }
        root.setChildren(nodes);
    }
}
