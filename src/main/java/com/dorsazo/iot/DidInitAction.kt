/*
 * Four-argument callback that hands the loaded devices, upgrade infos, configs and QR code map
 * straight to IotGateway.didInit and returns nothing.
 */
package com.dorsazo.iot

class DidInitAction(val receiver: IotGateway) : Function4<List<IotGateway.IotDevice>, IotGateway.IotUpgradeInfos, IotGateway.IotConfigs, Map<String, String>, Unit> {
    override operator fun invoke(
        devices: List<IotGateway.IotDevice>,
        upgrades: IotGateway.IotUpgradeInfos,
        configs: IotGateway.IotConfigs,
        qrCodes: Map<String, String>
    ) = receiver.didInit(devices, upgrades, configs, qrCodes)
}
