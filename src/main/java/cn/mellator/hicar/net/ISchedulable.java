package cn.mellator.hicar.net;

/**
 * A request that chooses whether AgileExecutorDelivery hands its outcome to the UI thread.
 */
public interface ISchedulable {
    boolean postResponseToUIThread();

    boolean postErrorToUIThread();
}
