/*
 * Per-task outcome that a route fills in. The routeResultVO field is final and starts out
 * successful, while failTranformation stays null until a failure reason is set;
 * RouteAndLoadBalanceTest expects a failed route to set both.
 */
package kd.bos.pigeon.dispatch.support;

public class DispatchTaskResultVO<T> {
	private final RouteResultVO routeResultVO = new RouteResultVO();
	private DispatchTaskFailTranformation failTranformation;

	public RouteResultVO getRouteResultVO() {
		return routeResultVO;
	}

	public DispatchTaskFailTranformation getFailTranformation() {
		return failTranformation;
	}

	public void setFailTranformation(DispatchTaskFailTranformation failTranformation) {
		this.failTranformation = failTranformation;
	}

	public enum DispatchTaskFailTranformation {
		ROUTE_NOCONSUMER, ROUTE_NOSERVICE, RPC_OVERCONCURRENCY
	}

	public static class RouteResultVO {
		/**
		 * Starts true, so a result that nothing has touched reads as a success.
		 */
		private boolean success = true;

		public boolean isSuccess() {
			return success;
		}

		public void setSuccess(boolean success) {
			this.success = success;
		}
	}
}
