package kd.bos.workflow.engine.impl.cmd.task;

/**
 * The list forms base data is picked in: users in the tree of their departments, organizations in
 * the tree of admin organizations, any other base data in a plain list.
 */
public enum BasedataFormListType {

    BOS_USERTREELISTF7("bos_usertreelistf7"),
    /**
     * The constant's name lacks "tree"; the form used is the number given here.
     */
    BOS_ADMINORGLISTF7("bos_adminorgtreelistf7"),
    BOS_LISTF7("bos_listf7");

    private final String number;

    BasedataFormListType(String number) {
        this.number = number;
    }

    public String getNumber() {
        return number;
    }
}
