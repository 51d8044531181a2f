// Stand-in for the host platform's list view: a form view over the rows of an entity in the store
// (the show parameter's bill form, else the layout's entity), filtered by the show parameter's
// filters, the bill list's filter, the filter columns' defaults and the list plugins' setFilter;
// the caller selects and clicks rows. A list whose plugins include a tree list plugin has a tree
// part: a tree node click makes the node current, is told to those plugins and refreshes the list.
package kd.bos.mvc.list;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.tree.TreeModel;
import kd.bos.filter.FilterColumn;
import kd.bos.form.control.Control;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.form.events.FilterContainerSearchClickArgs;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.plugin.IFormPlugin;
import kd.bos.list.BillList;
import kd.bos.list.IListView;
import kd.bos.list.ITreeListView;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.list.events.ListRowClickEvent;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.list.plugin.AbstractTreeListPlugin;
import kd.bos.mvc.form.FormView;
import kd.bos.orm.DataStore;
import kd.bos.orm.query.QFilter;

public class ListView extends FormView implements IListView {

    private String entity;
    private final List<FilterColumn> filterColumns = new ArrayList<>();
    private List<DynamicObject> rows = new ArrayList<>();
    private ListSelectedRowCollection selectedRows = new ListSelectedRowCollection();
    private int focusRow = -1;
    private boolean cleared;
    private TreeList treeList;

    // ---- stand-in internals: set up by the form host ----

    /** Stand-in internals: the entity the list shows and the columns of its filter container. */
    public void initList(String defaultEntity, List<String> filterFields) {
        String billFormId = getFormShowParameter() instanceof ListShowParameter
                ? ((ListShowParameter) getFormShowParameter()).getBillFormId() : null;
        this.entity = billFormId != null ? billFormId : defaultEntity;
        for (String field : filterFields) {
            filterColumns.add(new FilterColumn(field));
        }
        for (IFormPlugin plugin : getPlugins()) {
            if (plugin instanceof AbstractTreeListPlugin && treeList == null) {
                treeList = new TreeList();
            }
        }
        if (treeList != null) {
            for (Control control : getControls()) {
                if (control instanceof TreeView) {
                    ((TreeView) control).addTreeNodeClickListener(treeList);
                    if (treeList.treeView == null) {
                        treeList.treeView = (TreeView) control;
                    }
                }
            }
            for (IFormPlugin plugin : getPlugins()) {
                if (plugin instanceof AbstractTreeListPlugin) {
                    ((AbstractTreeListPlugin) plugin).bindTreeListView(treeList);
                }
            }
        }
    }

    /** Stand-in internals: tells the list plugins to set up the filter container. */
    public void initFilterContainer() {
        FilterContainerInitArgs args = new FilterContainerInitArgs(this, filterColumns);
        for (AbstractListPlugin plugin : listPlugins()) {
            plugin.filterContainerInit(args);
        }
    }

    // ---- the platform's list view ----

    @Override
    public ListSelectedRowCollection getSelectedRows() {
        ListSelectedRowCollection ret = new ListSelectedRowCollection();
        ret.addAll(selectedRows);
        return ret;
    }

    @Override
    public void clearSelection() {
        selectedRows = new ListSelectedRowCollection();
    }

    /** Reloads the rows: setFilter is fired to the list plugins, then the store is queried. */
    @Override
    public void refresh() {
        List<QFilter> filters = new ArrayList<>();
        if (getFormShowParameter() instanceof ListShowParameter) {
            ListFilterParameter lfp = ((ListShowParameter) getFormShowParameter()).getListFilterParameter();
            if (lfp != null && lfp.getFilter() != null) {
                filters.add(lfp.getFilter());
            }
            if (lfp != null && lfp.getQFilters() != null) {
                filters.addAll(lfp.getQFilters());
            }
        }
        BillList billList = billList();
        if (billList != null && billList.getFilter() != null) {
            filters.add(billList.getFilter());
        }
        for (FilterColumn column : filterColumns) {
            if (column.getDefaultValue() != null) {
                filters.add(new QFilter(column.getFieldName(), "=", column.getDefaultValue()));
            }
        }
        cleared = false;
        SetFilterEvent e = new SetFilterEvent(this);
        for (AbstractListPlugin plugin : listPlugins()) {
            plugin.setFilter(e);
        }
        if (cleared) {
            return;
        }
        if (e.getCustomQFilters() != null) {
            filters.addAll(e.getCustomQFilters());
        }
        rows = entity == null ? new ArrayList<>() : DataStore.find(entity, filters.toArray(new QFilter[0]));
    }

    /** The index of the row that has the focus (-1 for none). */
    public int getFocusRow() {
        return focusRow;
    }

    /** The primary key of the row that has the focus, or null. */
    public Object getFocusRowPkId() {
        return focusRow >= 0 && focusRow < rows.size() ? rows.get(focusRow).getPkValue() : null;
    }

    /** The tree part of a tree list, or null. */
    public ITreeListView getTreeListView() {
        return treeList;
    }

    /** Stand-in internals: empties the rows (a plugin's bill list clearData). */
    public void clearRows() {
        rows = new ArrayList<>();
        cleared = true;
    }

    /** Stand-in internals: selects the rows given (a plugin's bill list putSelectedRows). */
    public void putSelectedRows(ListSelectedRowCollection rows) {
        selectedRows = new ListSelectedRowCollection();
        selectedRows.addAll(rows);
    }

    // ---- stand-in internals: the rows, and the user's actions ----

    /** Stand-in internals: the rows shown, in order. */
    public List<DynamicObject> getRows() {
        return rows;
    }

    /** Stand-in internals: the user selects rows by index; the last one gets the focus. */
    public void selectRows(int... indexes) {
        selectedRows = new ListSelectedRowCollection();
        for (int i : indexes) {
            DynamicObject row = rows.get(i);
            selectedRows.add(new ListSelectedRow(row.getPkValue(), true).of(i, null, row.getString("number"),
                    row.getString("name")));
            focusRow = i;
        }
    }

    /** Stand-in internals: the user checks rows (the last one clicked): they are selected and the list plugins are told. */
    public ListRowClickEvent fireListRowClick(int... indexes) {
        selectRows(indexes);
        ListRowClickEvent e = new ListRowClickEvent(this, getSelectedRows());
        for (AbstractListPlugin plugin : listPlugins()) {
            plugin.listRowClick(e);
        }
        return e;
    }

    /** Stand-in internals: the user clicks a hyperlink of the list: the list plugins, then its listeners are told. */
    @Override
    public void fireHyperLinkClick(String gridKey, String fieldName, int row) {
        HyperLinkClickArgs args = new HyperLinkClickArgs(requireControl(gridKey));
        for (AbstractListPlugin plugin : listPlugins()) {
            plugin.billListHyperLinkClick(args);
        }
        super.fireHyperLinkClick(gridKey, fieldName, row);
    }

    /** Stand-in internals: the user runs the filter container's search: the plugins are told, then the list reloads. */
    public void fireFilterContainerSearchClick() {
        FilterContainerSearchClickArgs args = new FilterContainerSearchClickArgs(this);
        for (AbstractListPlugin plugin : listPlugins()) {
            plugin.filterContainerSearchClick(args);
        }
        refresh();
    }

    private List<AbstractListPlugin> listPlugins() {
        List<AbstractListPlugin> ret = new ArrayList<>();
        for (IFormPlugin plugin : getPlugins()) {
            if (plugin instanceof AbstractListPlugin) {
                ret.add((AbstractListPlugin) plugin);
            }
        }
        return ret;
    }

    private BillList billList() {
        for (Control control : getControls()) {
            if (control instanceof BillList) {
                return (BillList) control;
            }
        }
        return null;
    }

    /** Stand-in internals: the tree part of a tree list. */
    private final class TreeList implements ITreeListView, TreeNodeClickListener {

        private final TreeModel treeModel = new TreeModel();
        private TreeView treeView;

        @Override
        public TreeModel getTreeModel() {
            return treeModel;
        }

        @Override
        public TreeView getTreeView() {
            return treeView;
        }

        @Override
        public void treeNodeClick(TreeNodeEvent e) {
            treeModel.setCurrentNodeId(e.getNodeId());
            TreeView tree = (TreeView) e.getSource();
            List<TreeNodeClickListener> registered = tree.getListeners(TreeNodeClickListener.class);
            for (IFormPlugin plugin : new ArrayList<>(getPlugins())) {
                if (plugin instanceof AbstractTreeListPlugin && !registered.contains(plugin)) {
                    ((AbstractTreeListPlugin) plugin).treeNodeClick(e);
                }
            }
            refresh();
        }
    }
}
