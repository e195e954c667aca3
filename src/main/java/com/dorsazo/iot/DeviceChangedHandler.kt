/*
 * Same forwarding as DeviceChangedAction: invoking it calls deviceChanged on the held IotGateway.
 */
package com.dorsazo.iot

class DeviceChangedHandler(val receiver: IotGateway) : Function0<Unit> {
    override operator fun invoke() = receiver.deviceChanged()
}
