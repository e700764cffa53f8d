/*
 * Finds the candidate nodes for a task. A null list means routing failed, and the reason is
 * recorded in the result object.
 */
package kd.bos.pigeon.dispatch.tranformation.route;

import java.util.List;

import kd.bos.pigeon.core.support.instance.ServiceInfo;
import kd.bos.pigeon.dispatch.support.DispatchTaskResultVO;
import kd.bos.pigeon.dispatch.tranformation.dto.DispatchTaskDTO;

public interface DispatchRoute {

	List<ServiceInfo> route(DispatchTaskDTO<?> dispatchTaskDTO, DispatchTaskResultVO<?> dispatchTaskResultVO);

	String name();
}
