// Stands in for the platform's remote call: this process answers by calling the named static method.
package kd.bos.service.invoke.endpoint;

import java.lang.reflect.Method;

public class EndPointInvokeServiceHelper {

  public static Object invoke(String ip, int port, String className, String methodName, Object[] args) {
    try {
      for (Method method : Class.forName(className).getMethods()) {
        if (method.getName().equals(methodName) && method.getParameterCount() == args.length) {
          return method.invoke(null, args);
        }
      }
      throw new NoSuchMethodException(className + "." + methodName);
    } catch (ReflectiveOperationException e) {
      throw new IllegalStateException(e);
    }
  }
}
