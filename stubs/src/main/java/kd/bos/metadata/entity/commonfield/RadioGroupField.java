// Stand-in for the host platform's radio group field metadata.
package kd.bos.metadata.entity.commonfield;

public class RadioGroupField extends Field {
}
