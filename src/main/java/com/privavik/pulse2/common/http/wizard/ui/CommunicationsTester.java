package com.privavik.pulse2.common.http.wizard.ui;

import com.privavik.pulse2.common.http.CommunicationsServices;
import com.privavik.pulse2.common.http.ConnectionSettingsDetectionRequest;
import com.privavik.pulse2.common.http.NetworkDetectionResults;

import org.eclipse.core.net.proxy.IProxyData;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.jface.operation.IRunnableWithProgress;

/**
 * Runnable used to kick off the testing of the various communications styles to
 * figure out which offer access to the Pulse server.
 */
public class CommunicationsTester implements IRunnableWithProgress {

    // results of our tests, available to the caller through getResults()
    private NetworkDetectionResults results;

    // the last known good proxies
    private IProxyData[] proxyData;
    // the last known good non proxied hosts
    private String[] nonProxyHosts;
    // local stop indicator
    private boolean stopped = false;

    public CommunicationsTester(IProxyData[] proxyData, String[] nonProxyHosts) {
        this.proxyData = proxyData;
        this.nonProxyHosts = nonProxyHosts;
    }

    /**
     * Blocks until every style is complete, stop() is called, or the monitor is canceled, polling
     * every 200 ms. Cancellation returns normally rather than throwing. stopped is reset first so
     * an earlier stop() does not end a new run at once.
     */
    public void run(IProgressMonitor monitor) throws InterruptedException {
        // launch the threads that check for connectivity for each style of
        // proxy usage
        stopped = false;
        // The detection threads start inside this call, so results exist from here on.
        results = CommunicationsServices.autoDetectConnectionSettings(
                new ConnectionSettingsDetectionRequest(proxyData,
                        nonProxyHosts, false), true, monitor);

        // the testing threads start immediately so we don't need to do
        // anything to start them

        // wait for the thread to finish or for cancel to be pressed
        while (!stopped && !results.isComplete() && !monitor.isCanceled()) {
            // This interval bounds how late completion or cancel is noticed.
            Thread.sleep(200);
        }
    }

    /**
     * 
     * @return the results of the test at the current point in time
     */
    public NetworkDetectionResults getResults() {
        // Null until run() has started detection, and may be incomplete afterwards.
        return results;
    }

    /**
     * 
     * @param style
     *            the connection type who's completeness status is to be checked
     * @return true if the style type is complete, false if it is not or if the
     *         tester hasn't started
     */
    public synchronized boolean isComplete(NetworkDetectionResults.ConnectionStyle style) {
        // Before run() has started there are no results, which counts as not complete.
        if (results == null)
            return false;
        return results.isComplete(style);
    }

    /**
     * 
     * @return true if all connection checks are complete, false if they are
     *         not or if the tester hasn't started
     */
    public synchronized boolean isComplete() {
        if (results == null)
            return false;
        return results.isComplete();
    }

    public void stop() {
        stopped = true;
    }
}
