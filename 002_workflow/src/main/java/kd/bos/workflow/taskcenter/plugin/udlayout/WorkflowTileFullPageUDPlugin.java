package kd.bos.workflow.taskcenter.plugin.udlayout;

/**
 * The whole-page plugin of the approval page with the tile layout: the bill, the approval record
 * and the toolbar around the tiled approval panel (see AbstractFullApprovalPageUDPlugin).
 */
public class WorkflowTileFullPageUDPlugin extends AbstractFullApprovalPageUDPlugin {

    private static final long serialVersionUID = 1L;

    /**
     * The toolbar of the page tells this plugin of its clicks (flowchart, circulation, transfer,
     * coordination, add-sign, extend buttons).
     */
    @Override
    public void initialize() {
        // The base class's setup runs first.
        super.initialize();
        // Without this, the toolbar's item clicks don't reach this plugin's click handling.
        addItemClickListeners(TOOLBARAP);
    }
}
