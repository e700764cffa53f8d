// Stands in for the platform's StringUtils.
package kd.bos.util;

public class StringUtils {

  public static boolean isEmpty(String string) {
    return string == null || string.isEmpty();
  }
}
