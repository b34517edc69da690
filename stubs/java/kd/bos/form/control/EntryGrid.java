// Stand-in for the platform's entry grid: the selected rows of an entry.
package kd.bos.form.control;

public class EntryGrid extends Control {
    private int[] selectRows = new int[0];

    public int[] getSelectRows() {
        return selectRows;
    }

    /** Selects rows; the last becomes the entry's current row. */
    public void selectRows(int row) {
        selectRows(new int[]{row}, row);
    }

    public void selectRows(int[] rows, int focus) {
        selectRows = rows;
        view.getModel().setEntryCurrentRowIndex(key, focus);
    }
}
