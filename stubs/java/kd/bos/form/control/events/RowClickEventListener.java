// Stand-in for the platform's row click listener of a grid.
package kd.bos.form.control.events;

public interface RowClickEventListener {
}
