/*
 * Shared routing step for dispatch tasks. In standalone mode the current instance is the only
 * target and doRoute is skipped. Otherwise the subclass picks the target instances, and a null
 * answer marks the route part of the task result as unsuccessful.
 */
package kd.bos.pigeon.dispatch.tranformation.route;

import java.util.Collections;
import java.util.List;

import kd.bos.pigeon.core.constant.PigeonConstant;
import kd.bos.pigeon.core.support.instance.ServiceInfo;
import kd.bos.pigeon.core.support.instance.ServiceInfoManager;
import kd.bos.pigeon.dispatch.support.DispatchTaskResultVO;
import kd.bos.pigeon.dispatch.tranformation.dto.DispatchTaskDTO;

public abstract class AbstractDispatchRoute implements DispatchRoute {

    @Override
    public List<ServiceInfo> route(DispatchTaskDTO<?> dispatchTaskDTO, DispatchTaskResultVO<?> dispatchTaskResultVO) {
        // Standalone mode short-circuits before doRoute, so the subclass's failure markings are
        // never set here.
        if (PigeonConstant.LOCAL_SERVER_STANDALONE) {
            return Collections.singletonList(ServiceInfoManager.getCurrServiceInfo());
        }

        List<ServiceInfo> mserviceInfoList = doRoute(dispatchTaskDTO, dispatchTaskResultVO);
        // Null, not an empty list, is the failure signal from doRoute; an empty list is passed
        // through without marking.
        if (mserviceInfoList == null) {
            dispatchTaskResultVO.getRouteResultVO().setSuccess(false);
        }
        return mserviceInfoList;
    }

    public abstract List<ServiceInfo> doRoute(DispatchTaskDTO<?> dispatchTaskDTO, DispatchTaskResultVO<?> dispatchTaskResultVO);

}
