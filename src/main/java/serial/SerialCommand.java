/*
 * One request/response exchange: a writer that sends the payload, an optional parser that
 * recognises the reply in the receive buffer, and a timeout. AsyncSerial sets callback and
 * completion and reads response and error. A parser reports success through complete, a failed
 * write calls fail, and either one opens completion to release a sendSync waiter. Commands are
 * built with CommandBuilder, where setText and setBytes supply a ByteArrayWriter.
 */
package serial;

import android.os.ConditionVariable;
import android.util.Log;

import util.HexUtil;

public final class SerialCommand {

    public interface ResponseParser {
        int parse(SerialCommand command, ReceiveBuffer buffer);
    }

    public interface RequestWriter {
        void write(SerialTransport transport, Object data) throws SerialException;
    }

    public interface CommandCallback {
        void onResult(Object payload, SerialException error);
    }

    public final RequestWriter writer;
    public final Object payload;
    public final ResponseParser parser;
    /**
     * -1 means the config timeout is used.
     */
    public final long timeout;

    CommandCallback callback;
    ConditionVariable completion;

    Object response;
    SerialException error;

    void fail(SerialException e) {
        error = e;
        if (completion != null) {
            completion.open();
        }
    }
    
    public void complete(Object obj) {
        response = obj;
        if(completion != null) {
            completion.open();
        }
    }

    private SerialCommand(RequestWriter writer, Object payload, ResponseParser parser, long timeout) {
        this.writer = writer;
        this.payload = payload;
        this.parser = parser;
        this.timeout = timeout;
    }

    public static final class CommandBuilder {
        private RequestWriter writer;
        private Object payload;
        private ResponseParser parser;
        /**
         * There is no setter here, so built commands keep -1 and use the config timeout.
         */
        private long timeout = -1;

        public CommandBuilder() {
        }

        public SerialCommand build() {
            if(writer == null) {
                throw new IllegalStateException("request not setup!");
            }
            return new SerialCommand(writer, payload, parser, timeout);
        }

        public CommandBuilder setParser(ResponseParser parser) {
            this.parser = parser;
            return this;
        }

        public CommandBuilder setText(String cmd) {
            // Uses the platform default charset.
            return setBytes(cmd.getBytes());
        }

        public CommandBuilder setBytes(byte[] cmd) {
            this.writer = new ByteArrayWriter(cmd, 0, cmd.length);
            return this;
        }
    }

    public static class ByteArrayWriter implements SerialCommand.RequestWriter {
        private final byte[] data;
        private final int offset;
        private final int length;

        public ByteArrayWriter(byte[] data, int offset, int length) {
            if(data.length < offset + length) {
                throw new IllegalArgumentException("");
            }
            this.data = data;
            this.offset = offset;
            this.length = length;
        }

        @Override
        public void write(SerialTransport transport, Object data) throws SerialException {
            // Sends the slice given at construction with timeout 0; the data argument is not used.
            transport.write(this.data, offset, length, 0);
        }
    }

    /**
     * Looks for a run of ASCII letters, comma, plus, colon or equals that ends in CR LF; any other
     * byte resets the run start j. For example, with "\r\nOK\r\n", j=2 and i=4, so 2 bytes are
     * discarded, 4 are taken, the response is "OK", and it returns -3.
     */
    public static final ResponseParser atResponseParser = new ResponseParser() {
        @Override
        public int parse(SerialCommand command, ReceiveBuffer buffer) {
            byte data[] = buffer.getData();
            int size = buffer.getSize();
            int i = 0;
            int j = -1;
            for (; i < size - 1; i++) {
                byte b = data[i];
                if (b >= 97 && b <= 122
                        || b >= 65 && b <= 90
                        || b == 44 || b == 43 || b == 58 || b == 61) {
                    if (j == -1) {
                        j = i;
                    }
                } else {
                    if (b == 13 && data[i + 1] == 10 && j != -1) {
                        break;
                    }
                    j = -1;
                }
            }
            // 没有找到 \r\n
            if (i >= size - 1) {
                i = -1;
            }

            if (j != -1) {
                if (i == -1) {
                    return -2;
                }
                buffer.discardFirst(j);
                byte[] line = buffer.takeFirst(i - j + 2);
                String resp = new String(line, 0 , line.length - 2);
                Log.e("AsyncSerial", "AT: " + resp + "[" + HexUtil.toHexString(line) + "]");
                command.complete(resp);
                return -3;
            }
            return -1;
        }
    };
}
