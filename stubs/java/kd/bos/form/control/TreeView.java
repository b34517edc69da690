// Stand-in for the platform's tree view: its nodes and the focused node.
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.entity.tree.TreeNode;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.control.events.TreeNodeDragListener;

public class TreeView extends Control {
    private final List<TreeNode> nodes = new ArrayList<>();
    private final TreeState treeState = new TreeState();
    private final List<TreeNodeClickListener> clickListeners = new ArrayList<>();
    private final List<TreeNodeDragListener> dragListeners = new ArrayList<>();

    public void addNode(TreeNode node) {
        nodes.add(node);
        state().put("nodes", nodes.toString());
    }

    public List<TreeNode> getNodes() {
        return nodes;
    }

    public void deleteAllNodes() {
        nodes.clear();
        state().remove("nodes");
    }

    /**
     * This does nothing here, while the platform's tree view expands the node on the page.
     */
    public void expand(String nodeId) {
    }

    public void focusNode(TreeNode node) {
        treeState.focusNode = node;
    }

    public TreeState getTreeState() {
        return treeState;
    }

    public void addTreeNodeClickListener(TreeNodeClickListener listener) {
        clickListeners.add(listener);
    }

    public List<TreeNodeClickListener> getTreeNodeClickListeners() {
        return clickListeners;
    }

    public void addTreeNodeDragListener(TreeNodeDragListener listener) {
        dragListeners.add(listener);
    }

    public List<TreeNodeDragListener> getTreeNodeDragListeners() {
        return dragListeners;
    }

    /** The tree's focused node. */
    public static class TreeState {
        private TreeNode focusNode;

        public Map<String, Object> getFocusNode() {
            Map<String, Object> node = new HashMap<>();
            if (focusNode != null) {
                node.put("id", focusNode.getId());
                node.put("parentid", focusNode.getParentid());
                node.put("text", focusNode.getText());
            }
            return node;
        }

        public String getFocusNodeId() {
            return focusNode == null ? null : focusNode.getId();
        }
    }
}
