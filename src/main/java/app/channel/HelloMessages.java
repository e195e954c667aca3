/*
 * Defines the registration exchange. A client sends a HelloMsg (type 1) with its version and
 * package, and the server answers with a HelloAckMsg (type 2) that carries its id as
 * serverVersion. The two JsonConverter instances map each message to a JSON object and back, and
 * ChannelServer registers them with its PacketConverter. messagePool gives every SocketWire
 * MsgNameFormatter for logging.
 */
package app.channel;

import app.json.JsonConverter;

import org.json.JSONException;
import org.json.JSONObject;

abstract class HelloMessages {
	/**
	 * Passed to every SocketWire that ChannelServer creates for an accepted socket.
	 */
	static final SocketWire.Options messagePool = new SocketWire.Options(
			new MsgNameFormatter() ,
			1024 * 4
	);

	/* hello: c->s clientVersion, pkg
	 * hello_ack server version
	 * */
	static final JsonConverter helloCodec = new JsonConverter() {
		@Override public JSONObject toJson(Object msg) {
			// Casts, then calls the typed overload; any other message class throws
			// ClassCastException.
			return toJson((HelloMsg) msg);
		}

		// Missing fields fall back to org.json defaults instead of throwing, so even an empty
		// object yields a HelloMsg.
		@Override public HelloMsg fromJson(JSONObject json) {
			return new HelloMsg(
					json.optLong("clientVersion") ,
					json.optString("pkg")
			);
		}

		public JSONObject toJson(HelloMsg msg) {
			try {
				return new JSONObject().put("clientVersion" , msg.clientVersion)
						.put("pkg" , msg.pkg);
			} catch (JSONException e) {
				// Rethrown unchecked so callers of toJson need not handle JSONException.
				throw new RuntimeException(e);
			}
		}
	};

	static final JsonConverter helloAckCodec = new JsonConverter() {
		@Override public JSONObject toJson(Object msg) {
			return toJson((HelloAckMsg) msg);
		}

		@Override public HelloAckMsg fromJson(JSONObject json) {
			return new HelloAckMsg(
					json.optLong("serverVersion")
			);
		}

		public JSONObject toJson(HelloAckMsg msg) {
			try {
				return new JSONObject().put("serverVersion" , msg.serverVersion);
			} catch (JSONException e) {
				throw new RuntimeException(e);
			}
		}
	};

	public static final class MsgNameFormatter extends SocketWire.PacketFormatter{
		@Override public String format(SocketWire.Packet packet,Object attachment) {
			// Only type 4 packets, the ones sendToClient builds, print as id-attachment, for
			// example 1-MsgHello{...}; other types use the base format.
			if( packet.type == 4 ){
				return packet.id+"-"+attachment;
			} else {
				return super.format(packet , attachment);
			}
		}
	}

	static class HelloAckMsg {
		public final long serverVersion;

		HelloAckMsg(long serverVersion) {
			this.serverVersion = serverVersion;
		}

		@Override public String toString() {
			return "MsgHelloAck{" +
					"serverVersion=" + serverVersion +
					'}';
		}
	}

	static class HelloMsg {
		public final long clientVersion;
		public final String pkg;

		HelloMsg(long clientVersion , String pkg) {
			this.clientVersion = clientVersion;
			this.pkg = pkg;
		}

		@Override public String toString() {
			return "MsgHello{" +
					"clientVersion=" + clientVersion +
					", pkg='" + pkg + '\'' +
					'}';
		}
	}
}
