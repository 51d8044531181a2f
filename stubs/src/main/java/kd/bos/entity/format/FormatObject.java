// Stand-in for the host platform's user display format settings: date and time patterns, number
// and currency settings.
package kd.bos.entity.format;

public class FormatObject {

    private final String datePattern;
    private final String timePattern;
    private final NumberFormatObject numberFormat = new NumberFormatObject();
    private final CurrencyFormatObject currencyFormat = new CurrencyFormatObject();

    public FormatObject(String datePattern, String timePattern) {
        this.datePattern = datePattern;
        this.timePattern = timePattern;
    }

    public String getDatePattern() {
        return datePattern;
    }

    public String getTimePattern() {
        return timePattern;
    }

    public NumberFormatObject getNumberFormat() {
        return numberFormat;
    }

    public CurrencyFormatObject getCurrencyFormat() {
        return currencyFormat;
    }
}
