// Stand-in for the host platform's tree list plugin base: a list plugin with the tree part of its
// list (treeListView) and its tree model, told to build the tree (initializeTree) and the tree's
// node clicks.
package kd.bos.list.plugin;

import java.util.EventObject;

import kd.bos.entity.tree.TreeModel;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.list.ITreeListView;
import kd.bos.mvc.list.ListView;

public abstract class AbstractTreeListPlugin extends AbstractListPlugin implements TreeNodeClickListener {

    protected ITreeListView treeListView;

    /** Stand-in internals: the tree part of the list, handed over by the list view. */
    public void bindTreeListView(ITreeListView treeListView) {
        this.treeListView = treeListView;
    }

    public TreeModel getTreeModel() {
        return ((ListView) getView()).getTreeListView().getTreeModel();
    }

    /** Builds the tree when the list opens, before its data is created. */
    public void initializeTree(EventObject e) {
    }

    @Override
    public void treeNodeClick(TreeNodeEvent e) {
    }
}
