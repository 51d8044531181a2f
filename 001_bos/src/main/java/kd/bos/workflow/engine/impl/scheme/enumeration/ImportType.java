package kd.bos.workflow.engine.impl.scheme.enumeration;

/**
 * What an import does with a scheme file: create a new process, cover the existing one of the same
 * number, or leave the file out.
 */
public enum ImportType {
    /**
     * name() and valueOf use these constant names, so renaming one changes the text any caller
     * stores or passes for it.
     */
    CREATE, COVER, DONOTHING
}
