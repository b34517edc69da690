// Stand-in for the platform's tree node drag: the node and its new parent.
package kd.bos.form.control.events;

import java.util.EventObject;

public class TreeNodeDragEvent extends EventObject {
    private final String nodeId;
    private final String toParentId;

    public TreeNodeDragEvent(Object source, String nodeId, String toParentId) {
        super(source);
        this.nodeId = nodeId;
        this.toParentId = toParentId;
    }

    public String getNodeId() {
        return nodeId;
    }

    public String getToParentId() {
        return toParentId;
    }
}
