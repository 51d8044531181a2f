// Plain stand-in: what a click on the progress form of the base data reference initialisation
// would do; the progress form of this host has nothing to click.
package kd.bos.workflow.design.plugin;

/**
 * Handles clicks on the progress form of the base data reference initialisation.
 */
public class BaseDataRefRecordInitTaskClick {
}
