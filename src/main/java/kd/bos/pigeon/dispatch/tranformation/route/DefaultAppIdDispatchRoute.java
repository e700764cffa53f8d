/*
 * Routes a task to the instances that consume its queue. When app split is on and the task names
 * an app, only instances of the resolved service app id are candidates; otherwise every known
 * instance is. Candidates are matched through the queue name cache in PigeonQueueManager. Entries
 * are filled by an RPC call when an instance comes up or when a lookup finds nothing, and removed
 * when an instance goes down. A failed route sets the reason on the task result and returns null.
 */
package kd.bos.pigeon.dispatch.tranformation.route;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;

import kd.bos.instance.Instance;
import kd.bos.mq.pigeon.PigeonQueueManager;
import kd.bos.pigeon.core.support.instance.ServiceEventListener;
import kd.bos.pigeon.core.support.instance.ServiceEventManager;
import kd.bos.pigeon.core.support.instance.ServiceInfo;
import kd.bos.pigeon.core.support.instance.ServiceInfoManager;
import kd.bos.pigeon.dispatch.support.DispatchActivate;
import kd.bos.pigeon.dispatch.support.DispatchTaskResultVO;
import kd.bos.pigeon.dispatch.tranformation.dto.DispatchTaskDTO;
import kd.bos.service.invoke.endpoint.EndPointInvokeServiceHelper;
import kd.bos.service.lookup.ServiceLookup;
import kd.bos.util.CollectionUtils;
import kd.bos.util.StringUtils;

@DispatchActivate
public class DefaultAppIdDispatchRoute extends AbstractDispatchRoute {
	public static final String NAME = "appId";
	
	/**
	 * Guards the one-time registration of the service event listener done by the first doRoute
	 * call.
	 */
	private final AtomicBoolean isServiceInfoListener = new AtomicBoolean(false);
	
	@Override
	public List<ServiceInfo> doRoute(DispatchTaskDTO<?> dispatchTaskDTO, DispatchTaskResultVO<?> dispatchTaskResultVO) {
		// compareAndSet lets only one thread register, even when several tasks are routed at the
		// same time.
		if(isServiceInfoListener.compareAndSet(false, true)){
			ServiceEventManager.registerListener(NAME, new ServiceEventListener() {
				@Override
				public void serviceUp(ServiceInfo serviceInfo) {
					 addQueueCache(serviceInfo);
				}

				@Override
				public void serviceDown(ServiceInfo serviceInfo) {
					removeQueueCache(serviceInfo);
				}
			});
		}
		String queueName = dispatchTaskDTO.getQueueName();
		boolean isAppSplit = Instance.isAppSplit();
		String appId = dispatchTaskDTO.getAppId();
		if(isAppSplit && !StringUtils.isEmpty(appId)){
			//如果开启拆分结构，并且指定了appId，查找相应appId下的队列提供者
			appId = ServiceLookup.getServiceAppId(appId);
			Set<ServiceInfo> routeServiceInfoSet = ServiceInfoManager.getServiceInfoSetByAppId(appId);
			// A null or empty instance set for the app gives ROUTE_NOSERVICE; instances found but
			// none consuming the queue gives ROUTE_NOCONSUMER.
			if(routeServiceInfoSet != null && routeServiceInfoSet.size() != 0){
				Set<ServiceInfo> serviceInfoSet = getQueueServiceInfoSet(queueName, routeServiceInfoSet);
				if(!CollectionUtils.isEmpty(serviceInfoSet)){
					return new ArrayList<ServiceInfo>(serviceInfoSet);
				}
				dispatchTaskResultVO.setFailTranformation(DispatchTaskResultVO.DispatchTaskFailTranformation.ROUTE_NOCONSUMER);
				return null;
			}
			dispatchTaskResultVO.setFailTranformation(DispatchTaskResultVO.DispatchTaskFailTranformation.ROUTE_NOSERVICE);
			return null;
		}
		//使用默认规则，查找集群队列提供者
		Set<ServiceInfo> serviceInfoSet = getQueueServiceInfoSet(queueName, ServiceInfoManager.getCopyAllServiceInfoSet());
		if(!CollectionUtils.isEmpty(serviceInfoSet)){
			return new ArrayList<ServiceInfo>(serviceInfoSet);
		}
		dispatchTaskResultVO.setFailTranformation(DispatchTaskResultVO.DispatchTaskFailTranformation.ROUTE_NOCONSUMER);
		return null;
	}
	
	private void addQueueCache(ServiceInfo serviceInfo){
		// Asks the remote instance's PigeonQueueManager for its queue names, passing no arguments.
		Object responseObject = EndPointInvokeServiceHelper.invoke(serviceInfo.getIp(), serviceInfo.getRpcPort(), "kd.bos.mq.pigeon.PigeonQueueManager",
				"mserviceGetQueueNameSet", new Object[]{});
		// A Set or List reply is cached.
		if(responseObject instanceof Set){
			// Replies of any other type leave the cache unchanged for this instance.
			Set<String> queueNameSet = (Set<String>)responseObject;
			PigeonQueueManager.cacheQueueNameSet(serviceInfo, queueNameSet);
		} else if (responseObject instanceof List) {
			// Converting the List to a HashSet drops duplicate queue names before caching.
			PigeonQueueManager.cacheQueueNameSet(serviceInfo, new HashSet<String>((List<String>) responseObject));
		}
	}
	
	private void removeQueueCache(ServiceInfo serviceInfo){
		PigeonQueueManager.removeQueueNameSet(serviceInfo);
	}
	
	private Set<ServiceInfo> getQueueServiceInfoSet(String queueName, Set<ServiceInfo> routeServiceInfoSet){
		Set<ServiceInfo> cacheQueueServiceInfoSet = PigeonQueueManager.getQueueServiceInfoSet(queueName);
		// Intersects cached consumers with the candidates: cache {A, B} and candidates {B, C}
		// leave {B}.
		cacheQueueServiceInfoSet.retainAll(routeServiceInfoSet);
		// When no candidate is cached for the queue, every candidate is asked for its queue names
		// over RPC and all of them are cached before the cache is read again. Only candidates are
		// returned.
		if(CollectionUtils.isEmpty(cacheQueueServiceInfoSet)){
			for (ServiceInfo tempRouteServiceInfo : routeServiceInfoSet) {
				addQueueCache(tempRouteServiceInfo);
			}
			cacheQueueServiceInfoSet = PigeonQueueManager.getQueueServiceInfoSet(queueName);
			cacheQueueServiceInfoSet.retainAll(routeServiceInfoSet);
		}
		// May be empty; doRoute treats an empty result like a missing consumer.
		return cacheQueueServiceInfoSet;
	}
	
	@Override
	public String name() {
		return NAME;
	}
}
