/*
 * Picks the candidate instance whose last reported task queue is shortest. The list handed to
 * doSelect is sorted in place, so the caller sees the new order afterwards.
 */
package kd.bos.pigeon.dispatch.tranformation.lb;

import java.util.Comparator;
import java.util.List;

import kd.bos.pigeon.core.support.instance.ServiceInfo;
import kd.bos.pigeon.dispatch.support.DispatchActivate;
import kd.bos.pigeon.dispatch.support.DispatchTaskResultVO;
import kd.bos.pigeon.dispatch.tranformation.dto.DispatchTaskDTO;

@DispatchActivate
public class DispatchMinMessageSizeLoadBalance extends AbstractDispatchLoadBalance{
	public static final String NAME = "minMessageSize";
	@Override
	protected ServiceInfo doSelect(List<ServiceInfo> mserviceInfoList, DispatchTaskDTO<?> dispatchTaskDTO, DispatchTaskResultVO<?> dispatchTaskResultVO) {
		// List.sort is stable: with queue sizes 5, 2, 2 the first of the two size-2 entries ends
		// up at index 0; an empty list makes get(0) throw.
		mserviceInfoList.sort(Comparator.comparingInt(ServiceInfo::getLastTaskQueueSize));
		return mserviceInfoList.get(0);
	}
	
	@Override
	public String name() {
		return NAME;
	}

	

}
