/*
 * Template for picking one node from a route's candidates: select only delegates to doSelect,
 * which subclasses implement, and name identifies the strategy.
 */
package kd.bos.pigeon.dispatch.tranformation.lb;

import java.util.List;

import kd.bos.pigeon.core.support.instance.ServiceInfo;
import kd.bos.pigeon.dispatch.support.DispatchTaskResultVO;
import kd.bos.pigeon.dispatch.tranformation.dto.DispatchTaskDTO;

public abstract class AbstractDispatchLoadBalance {

	/**
	 * The result object is passed through so a strategy can record a failure. The tests expect
	 * DispatchMinMessageSizeLoadBalance to return the node with the smallest lastTaskQueueSize.
	 */
	public ServiceInfo select(List<ServiceInfo> mserviceInfoList, DispatchTaskDTO<?> dispatchTaskDTO, DispatchTaskResultVO<?> dispatchTaskResultVO) {
		return doSelect(mserviceInfoList, dispatchTaskDTO, dispatchTaskResultVO);
	}

	protected abstract ServiceInfo doSelect(List<ServiceInfo> mserviceInfoList, DispatchTaskDTO<?> dispatchTaskDTO, DispatchTaskResultVO<?> dispatchTaskResultVO);

	public abstract String name();
}
