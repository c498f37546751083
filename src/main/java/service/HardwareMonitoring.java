/*
 * Scheduled service whose serviceRun has an empty body, so it does nothing.
 */
package service;

import common.ServiceController;

public class HardwareMonitoring extends ServiceController {

    @Override
    public void serviceRun() throws Exception {
    }
}
