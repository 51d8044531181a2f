// Stand-in for the host platform's kinds of display format.
package kd.bos.entity.format;

public enum FormatTypes {
    Date, Time, Number, Currency
}
