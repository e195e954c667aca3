package reader

import java.io.ByteArrayOutputStream
import java.io.EOFException
import java.io.InputStream

/**
 * Reads one line at a time from the stream, byte by byte, so the bytes after the line stay in the
 * stream. The line ends at '\n'; a '\r' before it is dropped. At the end of the stream a started
 * line is returned and an empty one throws EOFException.
 */
class LineReader(private val input: InputStream) {
    fun readLine(): String {
        val line = ByteArrayOutputStream()
        while (true) {
            val b = input.read()
            if (b == -1) {
                if (line.size() == 0) throw EOFException("end of stream")
                break
            }
            if (b == '\n'.code) break
            line.write(b)
        }
        return line.toString(Charsets.UTF_8.name()).removeSuffix("\r")
    }
}
