// Stand-in for the host platform's number format settings.
package kd.bos.entity.format;

public class NumberFormatObject {

    private int minimumFractionDigits = 2;

    public int getMinimumFractionDigits() {
        return minimumFractionDigits;
    }

    public void setMinimumFractionDigits(int minimumFractionDigits) {
        this.minimumFractionDigits = minimumFractionDigits;
    }
}
