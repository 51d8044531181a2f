// Stand-in for the host platform's currency format settings: the currency and its symbol.
package kd.bos.entity.format;

public class CurrencyFormatObject extends NumberFormatObject {

    private String currencyNumber;
    private String currencySymbols = "";

    public String getCurrencyNumber() {
        return currencyNumber;
    }

    public void setCurrencyNumber(String currencyNumber) {
        this.currencyNumber = currencyNumber;
    }

    public String getCurrencySymbols() {
        return currencySymbols;
    }

    public void setCurrencySymbols(String currencySymbols) {
        this.currencySymbols = currencySymbols;
    }
}
