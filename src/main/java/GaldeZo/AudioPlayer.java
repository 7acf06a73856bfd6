package GaldeZo;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;

/**
 * The game's own HTTP client for the ranking upload (the canvas keeps it in its field "rankClient").
 * connect opens a POST to the score service, request sends one score and reads the reply, close
 * ends the exchange.
 *
 * The service is "rank" under the portal address the canvas takes from the app property
 * WaGame-Wap (GameCanvas.wapUrl); the upload is only offered when that property is set.
 *
 * Request: POST with Content-Type application/x-www-form-urlencoded and the body
 *   game=GAME&nick=NICK&score=SCORE
 * (UTF-8, percent-encoded): the game id (the canvas sends GameData.magicKey), the player's
 * nickname and the score (the canvas sends its best combo, slot 3 of the record chart_75).
 *
 * Reply: status 200 and a plain-text body of decimal integers separated by spaces, commas or line
 * breaks, e.g. "0 0 0 0 2". They fill the caller's array in order. The canvas reads slot 4: the
 * record's position in the server's ranking (1 = best), which replaces its best combo and is
 * shown on the ranking page. Slots 0 to 3 are not read.
 */
final class AudioPlayer {
    private static final String HEX = "0123456789ABCDEF";

    private HttpConnection connection;
    private String gameId;
    private String nick;

    /**
     * Opens the POST to the score service for this game and nickname. Returns 0, or 1 when the
     * connection cannot be opened.
     */
    final int connect(String gameId, String nick) {
        close();
        this.gameId = gameId == null ? "" : gameId;
        this.nick = nick == null ? "" : nick;
        String base = GameCanvas.wapUrl;
        if (!base.endsWith("/")) {
            base += "/";
        }
        try {
            connection = (HttpConnection) Connector.open(base + "rank", Connector.READ_WRITE, true);
            connection.setRequestMethod(HttpConnection.POST);
            connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            return 0;
        } catch (Exception e) {
            close();
            return 1;
        }
    }

    /**
     * Sends score and puts the numbers of the reply into reply from index first on (numbers past
     * its end are dropped). Returns how many numbers were stored, or -1 without a connection, -2
     * when the status is not 200, -4 when the body holds anything but numbers or leaves slot 4 of
     * reply unfilled. A failed transfer throws.
     */
    final int request(String score, int[] reply, int first) throws IOException {
        if (connection == null) {
            return -1;
        }
        byte[] body = new StringBuffer().append("game=").append(encode(gameId)).append("&nick=").append(encode(nick))
                .append("&score=").append(encode(score)).toString().getBytes("UTF-8");
        OutputStream out = null;
        InputStream in = null;
        try {
            connection.setRequestProperty("Content-Length", String.valueOf(body.length));
            out = connection.openOutputStream();
            out.write(body);
            out.close();
            out = null;
            if (connection.getResponseCode() != HttpConnection.HTTP_OK) {
                return -2;
            }
            in = connection.openInputStream();
            int count = 0;
            int value = 0;
            int digits = 0;
            boolean negative = false;
            int c;
            do {
                c = in.read();
                if (c >= '0' && c <= '9') {
                    value = value * 10 + (c - '0');
                    digits++;
                    continue;
                }
                if (c == '-' && digits == 0 && !negative) {
                    negative = true;
                    continue;
                }
                if (c != -1 && c != ' ' && c != ',' && c != '\n' && c != '\r' && c != '\t') {
                    return -4;
                }
                if (digits > 0) {
                    if (first + count < reply.length) {
                        reply[first + count] = negative ? -value : value;
                        count++;
                    }
                } else if (negative) {
                    return -4;
                }
                value = 0;
                digits = 0;
                negative = false;
            } while (c != -1);
            if (first + count <= 4) {
                return -4;
            }
            return count;
        } finally {
            try {
                if (out != null) {
                    out.close();
                }
                if (in != null) {
                    in.close();
                }
            } catch (IOException e) {
            }
        }
    }

    /**
     * Ends the exchange; also safe without a connection.
     */
    final void close() {
        if (connection != null) {
            try {
                connection.close();
            } catch (IOException e) {
            }
        }
        connection = null;
    }

    // Percent-encodes the UTF-8 bytes of s except letters, digits and "-_.~".
    private static String encode(String s) throws IOException {
        byte[] bytes = s.getBytes("UTF-8");
        StringBuffer sb = new StringBuffer(bytes.length * 3);
        for (int i = 0; i < bytes.length; i++) {
            int c = bytes[i] & 0xFF;
            if ((c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') || (c >= '0' && c <= '9')
                    || c == '-' || c == '_' || c == '.' || c == '~') {
                sb.append((char) c);
            } else {
                sb.append('%').append(HEX.charAt(c >> 4)).append(HEX.charAt(c & 15));
            }
        }
        return sb.toString();
    }
}
