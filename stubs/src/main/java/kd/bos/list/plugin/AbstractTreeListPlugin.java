// Stand-in for the host platform's tree list plugin base: a list plugin with the tree model of its
// list's tree part, told the tree's node clicks.
package kd.bos.list.plugin;

import kd.bos.entity.tree.TreeModel;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.mvc.list.ListView;

public abstract class AbstractTreeListPlugin extends AbstractListPlugin implements TreeNodeClickListener {

    public TreeModel getTreeModel() {
        return ((ListView) getView()).getTreeListView().getTreeModel();
    }

    @Override
    public void treeNodeClick(TreeNodeEvent e) {
    }
}
