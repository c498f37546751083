/*
 * Each scheduled run sends one heartbeat through MessageMonitoringStation and does nothing else.
 */
package service;

import common.ServiceController;

import utility.tools.MessageMonitoringStation;

public class SystemHeartBeat extends ServiceController {
    @Override
    public void serviceRun() throws Exception {
        MessageMonitoringStation.heartBeat();
    }
}
