// Stand-in for the host platform's format factory: every user has the default settings (dates as
// yyyy-MM-dd, times as yyyy-MM-dd HH:mm:ss, numbers with grouping), turned into java.text formats.
package kd.bos.entity.format;

import java.text.DecimalFormat;
import java.text.SimpleDateFormat;

public class FormatFactory {

    private FormatFactory() {
    }

    public static FormatObject getFormat(Long userId) {
        return new FormatObject("yyyy-MM-dd", "yyyy-MM-dd HH:mm:ss");
    }

    public static IFormat get(FormatTypes type) {
        switch (type) {
            case Date:
                return fo -> new SimpleDateFormat(fo.getDatePattern());
            case Time:
                return fo -> new SimpleDateFormat(fo.getTimePattern());
            case Currency:
                return fo -> decimal(fo.getCurrencyFormat(), fo.getCurrencyFormat().getCurrencySymbols());
            default:
                return fo -> decimal(fo.getNumberFormat(), "");
        }
    }

    private static DecimalFormat decimal(NumberFormatObject settings, String prefix) {
        DecimalFormat df = new DecimalFormat("#,##0");
        df.setMinimumFractionDigits(settings.getMinimumFractionDigits());
        df.setMaximumFractionDigits(Math.max(settings.getMinimumFractionDigits(), 10));
        df.setPositivePrefix(prefix);
        df.setNegativePrefix(prefix + "-");
        return df;
    }
}
