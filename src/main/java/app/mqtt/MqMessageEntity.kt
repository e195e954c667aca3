package app.mqtt

import app.ack.Qos
import org.eclipse.paho.client.mqttv3.MqttMessage

/**
 * 描述：消息实体
 *
 */
data class MqMessageEntity (
    val messageId: String,  //消息Id
    var clientHandle: String,
    var topic: String,    //消息topic
    var mqttMessage: MqttMessage, //具体消息内容
    val qos: Qos, //发送qos
    val retained: Boolean, //是否为保留消息
    val duplicate: Boolean, //是否重复
    val timestamp: Long     //消息创建时间
)
