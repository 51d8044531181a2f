// Stand-in for the host platform's mobile base data show parameter.
package kd.bos.base;

public class MobileBaseShowParameter extends BaseShowParameter {
}
