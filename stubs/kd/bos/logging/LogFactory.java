// Stands in for the platform's LogFactory: a Log over slf4j's logger of the class.
package kd.bos.logging;

import org.slf4j.LoggerFactory;

public class LogFactory {

  public static Log getLog(Class<?> clazz) {
    return new Log(LoggerFactory.getLogger(clazz));
  }
}
