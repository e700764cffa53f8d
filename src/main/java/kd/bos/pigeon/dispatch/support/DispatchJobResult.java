package kd.bos.pigeon.dispatch.support;

import java.util.ArrayList;
import java.util.List;

import kd.bos.pigeon.dispatch.tranformation.dto.DispatchTaskDTO;

/**
 * Outcome of one dispatch job: the submitted tasks plus per-task results and failed tasks. Getters
 * return the live lists, so callers add entries to them directly.
 */
public class DispatchJobResult<T> {
	private DispatchJobResultType jobResultType;
	private String msg;
	
	
	private List<DispatchTaskDTO<T>> dataList;
	private List<DispatchTaskResultVO<T>> resultList;
	private List<DispatchTaskDTO<T>> failList;
	
	/**
	 * dataList must not be null because its size is read. The result and fail lists start empty,
	 * sized to the task count.
	 */
	public DispatchJobResult(List<DispatchTaskDTO<T>> dataList){
		this.dataList = dataList;
		this.resultList = new ArrayList<DispatchTaskResultVO<T>>(dataList.size());
		this.failList = new ArrayList<DispatchTaskDTO<T>>(dataList.size());
	}

	/**
	 * @return the jobResultType
	 */
	public DispatchJobResultType getJobResultType() {
		return jobResultType;
	}

	/**
	 * @param jobResultType the jobResultType to set
	 */
	public void setJobResultType(DispatchJobResultType jobResultType) {
		this.jobResultType = jobResultType;
	}

	/**
	 * @return the msg
	 */
	public String getMsg() {
		return msg;
	}

	/**
	 * @param msg the msg to set
	 */
	public void setMsg(String msg) {
		this.msg = msg;
	}

	/**
	 * @return the dataList
	 */
	public List<DispatchTaskDTO<T>> getDataList() {
		return dataList;
	}

	/**
	 * @return the resultList
	 */
	public List<DispatchTaskResultVO<T>> getResultList() {
		return resultList;
	}

	/**
	 * @return the failList
	 */
	public List<DispatchTaskDTO<T>> getFailList() {
		return failList;
	}

	/**
	 * @param resultList the resultList to set
	 */
	public void setResultList(List<DispatchTaskResultVO<T>> resultList) {
		this.resultList = resultList;
	}
	
	
}
