/**
 * Fixed point arithmetic on longs with 16 fraction bits: toFixed(1) is 65536.
 */
public final class FixedMath {
  private static final int SHIFT = 16;
  private static final long ONE = 1L << SHIFT;

  public static long toFixed(long n) {
    return n << SHIFT;
  }

  /** The integer part, rounded toward minus infinity. */
  public static long toInt(long f) {
    return f >> SHIFT;
  }

  /** Parses a decimal such as "0.8", "-1.34" or "7". */
  public static long parse(String s) {
    boolean negative = s.startsWith("-");
    if (negative) {
      s = s.substring(1);
    }
    int dot = s.indexOf('.');
    long whole = Long.parseLong(dot < 0 ? s : s.substring(0, dot));
    long fraction = 0;
    if (dot >= 0) {
      long scale = 1;
      for (int i = dot + 1; i < s.length(); i++) {
        fraction = fraction * 10 + (s.charAt(i) - '0');
        scale *= 10;
      }
      fraction = (fraction << SHIFT) / scale;
    }
    long f = (whole << SHIFT) + fraction;
    return negative ? -f : f;
  }

  public static long multiply(long a, long b) {
    return (a * b) >> SHIFT;
  }

  public static long divide(long a, long b) {
    return (a << SHIFT) / b;
  }

  public static long sqrt(long f) {
    if (f <= 0) {
      return 0;
    }
    // Newton's method on the fixed point value: sqrt(f / ONE) * ONE = sqrt(f * ONE).
    long n = f << SHIFT;
    long x = f > ONE ? f : ONE;
    while (true) {
      long next = (x + n / x) >> 1;
      if (next >= x) {
        return x;
      }
      x = next;
    }
  }

  /** Three decimals, for debugging: toString(parse("1.5")) is "1.500". */
  public static String toString(long f) {
    long abs = f < 0 ? -f : f;
    long thousandths = ((abs & (ONE - 1)) * 1000 + (ONE >> 1)) >> SHIFT;
    long whole = abs >> SHIFT;
    if (thousandths == 1000) {
      whole++;
      thousandths = 0;
    }
    String digits = String.valueOf(1000 + thousandths).substring(1);
    return (f < 0 ? "-" : "") + whole + "." + digits;
  }
}
