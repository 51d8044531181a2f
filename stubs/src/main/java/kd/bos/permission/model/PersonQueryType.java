// Stand-in for the host platform's kinds of person query.
package kd.bos.permission.model;

public enum PersonQueryType {
    /** The persons in charge of an organization. */
    MANAGER_OF_ORG
}
