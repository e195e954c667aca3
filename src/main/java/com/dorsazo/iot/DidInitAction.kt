package com.dorsazo.iot

/**
 * Wraps didInit as a four-argument function, forwarding the arguments in the same order.
 */
class DidInitAction(val receiver: IotGateway) : Function4<List<IotGateway.IotConfig>, IotGateway.IotUpgradeInfos, IotGateway.IotConfigs, Map<String, IotGateway.IotDevice>, Unit> {
    override operator fun invoke(
        configs: List<IotGateway.IotConfig>,
        upgrades: IotGateway.IotUpgradeInfos,
        configs2: IotGateway.IotConfigs,
        cached: Map<String, IotGateway.IotDevice>
    ) = receiver.didInit(configs, upgrades, configs2, cached)
}
