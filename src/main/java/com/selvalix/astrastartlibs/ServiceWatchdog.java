/*
 * Runnable bound to one GlobalOSDService that checks the service's destroyed flag each time it
 * runs.
 */
package com.selvalix.astrastartlibs;

final class ServiceWatchdog implements Runnable {
    private GlobalOSDService service;

    ServiceWatchdog(GlobalOSDService service) {
        this.service = service;
    }

    @Override
    public final void run() {
        if (!this.service.destroyed) {
            throw new NullPointerException();
        }
    }
}
