package kd.bos.workflow.engine.impl.cmd.task;

import java.util.ArrayList;
import java.util.List;

/**
 * The range of users who may be chosen as a node's participants: whether a range applies, whether
 * it names anyone, the users it offers (white list), those who must be chosen and those who must
 * not (black list), and whether users outside it may be added.
 */
public class ParticipantScope {

    /**
     * These Booleans start as null, not false, so readers must allow for null.
     */
    private Boolean isPersonRangeOpen;
    private Boolean personScopeHasData;
    private Boolean isAllowAddPerson;
    /**
     * The lists start empty, so their getters return null only if a setter was given null.
     */
    private List<Long> whiteParticipantList = new ArrayList<>();
    private List<Long> mustParticipantList = new ArrayList<>();
    private List<Long> blackParticipantList = new ArrayList<>();

    public Boolean getIsPersonRangeOpen() {
        return isPersonRangeOpen;
    }

    public void setIsPersonRangeOpen(Boolean isPersonRangeOpen) {
        this.isPersonRangeOpen = isPersonRangeOpen;
    }

    /**
     * Whether the range names any user, enabled or not.
     */
    public Boolean getPersonScopeHasData() {
        return personScopeHasData;
    }

    public void setPersonScopeHasData(Boolean personScopeHasData) {
        this.personScopeHasData = personScopeHasData;
    }

    public Boolean getIsAllowAddPerson() {
        return isAllowAddPerson;
    }

    public void setIsAllowAddPerson(Boolean isAllowAddPerson) {
        this.isAllowAddPerson = isAllowAddPerson;
    }

    public List<Long> getWhiteParticipantList() {
        // This is the held list itself, not a copy, so changes made through it change the scope.
        return whiteParticipantList;
    }

    public void setWhiteParticipantList(List<Long> whiteParticipantList) {
        // Keeps the given list itself. Later changes to it show here.
        this.whiteParticipantList = whiteParticipantList;
    }

    public List<Long> getMustParticipantList() {
        return mustParticipantList;
    }

    public void setMustParticipantList(List<Long> mustParticipantList) {
        this.mustParticipantList = mustParticipantList;
    }

    public List<Long> getBlackParticipantList() {
        return blackParticipantList;
    }

    public void setBlackParticipantList(List<Long> blackParticipantList) {
        this.blackParticipantList = blackParticipantList;
    }
}
