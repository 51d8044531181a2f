// Stand-in for the host platform's tree part of a tree list view: its tree model and its tree view
// control.
package kd.bos.list;

import kd.bos.entity.tree.TreeModel;
import kd.bos.form.control.TreeView;

public interface ITreeListView {

    TreeModel getTreeModel();

    TreeView getTreeView();
}
