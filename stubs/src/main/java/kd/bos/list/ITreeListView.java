// Stand-in for the host platform's tree part of a tree list view: its tree model.
package kd.bos.list;

import kd.bos.entity.tree.TreeModel;

public interface ITreeListView {

    TreeModel getTreeModel();
}
