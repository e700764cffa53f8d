/*
 * The outcome of a dispatch job: either success or failure.
 */
package kd.bos.pigeon.dispatch.support;

public enum DispatchJobResultType {
	SUCCESS, FAIL
}
