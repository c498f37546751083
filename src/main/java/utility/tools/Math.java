/*
 * Decimal division that rounds half up at a fixed scale; for example, div(2, 3, 2) gives 0.67, and
 * a zero divisor throws ArithmeticException.
 */
package utility.tools;

import java.math.BigDecimal;
import java.math.RoundingMode;

public class Math {

    /**
     * 除法，保留 scale 位小数，四舍五入
     */
    public static double div(double a, double b, int scale) {
        return BigDecimal.valueOf(a).divide(BigDecimal.valueOf(b), scale, RoundingMode.HALF_UP).doubleValue();
    }
}
