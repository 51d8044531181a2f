package kd.bos.workflow.engine.task.center.util;

/**
 * A node of the task centre's navigation tree.
 */
public class NavigationTreeNode {

    /**
     * Never made; the class only holds the menu groups.
     */
    private NavigationTreeNode() {
    }

    /**
     * The groups of the navigation menu, by number.
     */
    public enum NavigationMenuCategory {

        /**
         * Each number is the lower case form of its name; look groups up by getNumber, not by
         * name().
         */
        GENERAL("general"), TRANSFER("transfer"), DELEGATE("delegate"), CUSTOM("custom"), MESSAGE("message");

        private final String number;

        NavigationMenuCategory(String number) {
            this.number = number;
        }

        public String getNumber() {
            return number;
        }
    }
}
