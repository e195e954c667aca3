/*
 * Zero-argument callback that forwards to deviceChanged on the IotGateway it was built with.
 */
package com.dorsazo.iot

class DeviceChangedAction(val receiver: IotGateway) : Function0<Unit> {
    override operator fun invoke() = receiver.deviceChanged()
}
