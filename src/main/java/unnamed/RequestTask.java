package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;

/**
 * Fetches the first answering URL of a list over HTTP on its own thread and queues each line of
 * the answer as a command. method 0 is a GET, any other value a POST. A "CLIENTUA" fetch ends with
 * "<ua>finish_0", or "<ua>finish" when every URL failed.
 */
public final class RequestTask implements Runnable {
    private Vector urls;
    private String tag;
    private int method;
    private long timeoutMs;

    public RequestTask(Vector urls, String tag, int method, long timeoutMs) {
        this.urls = urls;
        this.tag = tag;
        this.method = method;
        this.timeoutMs = timeoutMs;
        new Thread(this).start();
    }

    public void run() {
        // A timeout of 0 means none; otherwise no further URL is tried after it has passed.
        long deadline = System.currentTimeMillis() + timeoutMs;
        boolean answered = false;
        for (int i = 0; i < urls.size() && !answered; i++) {
            if (timeoutMs > 0 && System.currentTimeMillis() > deadline) {
                break;
            }
            HttpConnection c = null;
            try {
                c = open((String) urls.elementAt(i));
                c.setRequestMethod(method == 0 ? HttpConnection.GET : HttpConnection.POST);
                if (c.getResponseCode() == HttpConnection.HTTP_OK) {
                    String text = new String(readAll(c.openInputStream()), "UTF-8");
                    int start = 0;
                    while (start < text.length()) {
                        int end = text.indexOf('\n', start);
                        if (end < 0) {
                            end = text.length();
                        }
                        String line = text.substring(start, end).trim();
                        if (line.length() > 0) {
                            MainCanvas.pendingMessages.addElement(line);
                        }
                        start = end + 1;
                    }
                    answered = true;
                }
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                try {
                    if (c != null) {
                        c.close();
                    }
                } catch (IOException e) {
                }
            }
        }
        if ("CLIENTUA".equals(tag)) {
            MainCanvas.pendingMessages.addElement(answered ? "<ua>finish_0" : "<ua>finish");
        }
    }

    /**
     * Opens url by the network type: 网络A (serverChoice 0) goes through the WAP gateway named by
     * the setting "gateway" with the real host in X-Online-Host, the others connect directly.
     */
    public static HttpConnection open(String url) throws IOException {
        HttpConnection c;
        if (MainCanvas.serverChoice == 0) {
            int hostEnd = url.indexOf('/', 7); // after "http://"
            if (hostEnd < 0) {
                hostEnd = url.length();
            }
            c = (HttpConnection) Connector.open(MainCanvas.getConfig("gateway") + url.substring(hostEnd), Connector.READ_WRITE, true);
            c.setRequestProperty("X-Online-Host", url.substring(7, hostEnd));
        } else {
            c = (HttpConnection) Connector.open(url, Connector.READ_WRITE, true);
        }
        return c;
    }

    public static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[1024];
        int n;
        while ((n = in.read(buf)) > 0) {
            out.write(buf, 0, n);
        }
        in.close();
        return out.toByteArray();
    }
}
