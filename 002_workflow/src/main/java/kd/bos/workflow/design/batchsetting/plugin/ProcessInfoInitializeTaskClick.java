package kd.bos.workflow.design.batchsetting.plugin;

/**
 * What clicking the notice of a batch setting job running in the background opens: the job's
 * progress form, which the host shows by itself.
 */
public class ProcessInfoInitializeTaskClick {
}
