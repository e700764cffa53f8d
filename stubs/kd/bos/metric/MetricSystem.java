// Stands in for the platform's MetricSystem: registers gauges in one Dropwizard MetricRegistry.
package kd.bos.metric;

import java.util.function.Supplier;

import com.codahale.metrics.Gauge;
import com.codahale.metrics.MetricRegistry;

public class MetricSystem {
  private static final MetricRegistry REGISTRY = new MetricRegistry();

  public static MetricRegistry getRegistry() {
    return REGISTRY;
  }

  public static <T extends Gauge<?>> void gauge(String name, Supplier<T> supplier) {
    REGISTRY.gauge(name, supplier::get);
  }
}
