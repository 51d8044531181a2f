// Stand-in for the host platform's state of a grid: the focused row (the entry's current row of
// the model) and the selected rows.
package kd.bos.form.control;

import kd.bos.mvc.MapDataModel;

public class EntryState {

    private final AbstractGrid grid;
    private int focusRow = -1;
    private int[] selectedRows = new int[0];

    /** Stand-in internals: the state of a grid. */
    EntryState(AbstractGrid grid) {
        this.grid = grid;
    }

    /** The focused row: the model's current row of the grid's entry. */
    public int getFocusRow() {
        MapDataModel model = model();
        return model != null ? model.getEntryCurrentRowIndex(grid.getKey()) : focusRow;
    }

    public void setFocusRow(int row) {
        focusRow = row;
        MapDataModel model = model();
        if (model != null) {
            model.setEntryCurrentRowIndex(grid.getKey(), row);
        }
    }

    /** The model when the grid shows one of its entries. */
    private MapDataModel model() {
        if (grid.getView() != null && grid.getView().getModel() instanceof MapDataModel) {
            MapDataModel model = (MapDataModel) grid.getView().getModel();
            return model.hasEntry(grid.getKey()) ? model : null;
        }
        return null;
    }

    public int[] getSelectedRows() {
        return selectedRows.clone();
    }

    /** Stand-in internals: the rows the user selected. */
    public void setSelectedRows(int... rows) {
        this.selectedRows = rows.clone();
    }
}
