package kd.bos.workflow.bpmn.model;

import java.util.ArrayList;
import java.util.List;

/**
 * The participant settings of a node.
 */
public class ParticipatantModel {

    /**
     * Every flag in this model defaults to false. Each string stays null until it is set.
     */
    protected boolean displaySetting;

    /**
     * Whether the participants are shown in the approver display format.
     */
    public boolean isDisplaySetting() {
        return displaySetting;
    }

    public void setDisplaySetting(boolean displaySetting) {
        this.displaySetting = displaySetting;
    }

    protected boolean skipNodeWithoutPart;

    /**
     * Whether the node is skipped when it has no participant.
     */
    public boolean isSkipNodeWithoutPart() {
        return skipNodeWithoutPart;
    }

    public void setSkipNodeWithoutPart(boolean skipNodeWithoutPart) {
        this.skipNodeWithoutPart = skipNodeWithoutPart;
    }

    /**
     * With personRangeOpen false by default, the range lists below do not limit the choice.
     */
    protected boolean personRangeOpen;
    protected boolean allowAddPerson;
    /**
     * The lists start empty, never null. The setters keep whatever is passed, null included. User
     * ids are boxed Longs, and duplicates are not removed.
     */
    protected List<Long> personRange = new ArrayList<>();
    protected List<Long> mustPerson = new ArrayList<>();
    protected List<Long> blackPerson = new ArrayList<>();

    /**
     * Whether the users who may be chosen as the node's participants are limited to a range.
     */
    public boolean isPersonRangeOpen() {
        return personRangeOpen;
    }

    public void setPersonRangeOpen(boolean personRangeOpen) {
        this.personRangeOpen = personRangeOpen;
    }

    /**
     * Whether users outside the range may be added too.
     */
    public boolean isAllowAddPerson() {
        return allowAddPerson;
    }

    public void setAllowAddPerson(boolean allowAddPerson) {
        this.allowAddPerson = allowAddPerson;
    }

    /**
     * The users of the range.
     */
    public List<Long> getPersonRange() {
        return personRange;
    }

    /**
     * The list is kept, not copied, and the getter returns the same list. Changes made by the
     * caller on either side show in the model.
     */
    public void setPersonRange(List<Long> personRange) {
        this.personRange = personRange;
    }

    /**
     * The users who must be chosen.
     */
    public List<Long> getMustPerson() {
        return mustPerson;
    }

    public void setMustPerson(List<Long> mustPerson) {
        this.mustPerson = mustPerson;
    }

    /**
     * The users who must not be chosen.
     */
    public List<Long> getBlackPerson() {
        return blackPerson;
    }

    public void setBlackPerson(List<Long> blackPerson) {
        this.blackPerson = blackPerson;
    }

    /**
     * This stays null until set. In a format like "{name}|{position}", the braced names are
     * placeholders.
     */
    protected String displayInfo;

    /**
     * The format the participants are shown in, such as "{name}|{position}".
     */
    public String getDisplayInfo() {
        return displayInfo;
    }

    public void setDisplayInfo(String displayInfo) {
        this.displayInfo = displayInfo;
    }

    /**
     * Both this flag and skipNodeWithoutPart deal with a node that has no participant. This one
     * lets the node go on, and the other skips it.
     */
    protected boolean allowNoneParticipant;

    /**
     * Whether the node may go on with no participant.
     */
    public boolean isAllowNoneParticipant() {
        return allowNoneParticipant;
    }

    public void setAllowNoneParticipant(boolean allowNoneParticipant) {
        this.allowNoneParticipant = allowNoneParticipant;
    }
}
