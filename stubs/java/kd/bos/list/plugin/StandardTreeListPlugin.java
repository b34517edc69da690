// Stand-in for the platform's tree list plug-in base: a tree beside the list; a node click
// filters the list.
package kd.bos.list.plugin;

import java.util.EventObject;

import kd.bos.entity.tree.TreeNode;
import kd.bos.list.events.BuildTreeListFilterEvent;

public abstract class StandardTreeListPlugin extends AbstractListPlugin {
    private final TreeModel treeModel = new TreeModel();

    public TreeModel getTreeModel() {
        return treeModel;
    }

    public void initializeTree(EventObject e) {
    }

    public void buildTreeListFilter(BuildTreeListFilterEvent e) {
    }

    /** The tree of the page: its root node. */
    public static class TreeModel {
        private TreeNode root;

        public TreeNode getRoot() {
            return root;
        }

        public void setRoot(TreeNode root) {
            this.root = root;
        }
    }
}
