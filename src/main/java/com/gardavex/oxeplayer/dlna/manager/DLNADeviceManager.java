/*
 * Finds UPnP renderers that offer AVTransport through SSDP and sends them playback commands over
 * SOAP. startDiscovery multicasts one M-SEARCH from a new socket on its own thread and reads
 * replies until that socket is closed. Each reply's LOCATION description is fetched, and every
 * AVTransport control URL in it is posted to the listener on the main thread. play and stop queue
 * their SOAP requests on one background thread, so commands run in call order.
 */
package com.gardavex.oxeplayer.dlna.manager;

import android.os.Handler;
import android.os.Looper;

import java.io.*;
import java.net.*;
import java.util.Scanner;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class DLNADeviceManager {
    private static final String AV_TRANSPORT = "urn:schemas-upnp-org:service:AVTransport:1";
    private static final DLNADeviceManager instance = new DLNADeviceManager();
    // 搜索地址, 测试时指向本机
    public static String searchHost = "239.255.255.250";
    public static int searchPort = 1900;
    /**
     * One thread keeps SetAVTransportURI ahead of Play, and keeps each command behind the ones
     * queued before it.
     */
    private final ExecutorService executor = Executors.newSingleThreadExecutor();
    private final Handler handler = new Handler(Looper.getMainLooper());
    private DatagramSocket socket;

    public interface OnDeviceListener {
        void onDevice(String name, String controlUrl);
    }

    public static DLNADeviceManager getInstance() {
        return instance;
    }

    public synchronized void startDiscovery(OnDeviceListener listener) {
        // Closing the earlier socket makes its receive loop throw and exit, so only one search
        // runs at a time.
        stopDiscovery();
        try {
            // The thread holds its own socket reference, so replacing or clearing the field does
            // not redirect it.
            DatagramSocket socket = this.socket = new DatagramSocket();
            new Thread(() -> {
                try {
                    byte[] request = ("M-SEARCH * HTTP/1.1\r\nHOST: " + searchHost + ":" + searchPort + "\r\nMAN: \"ssdp:discover\"\r\nMX: 3\r\nST: "
                            + AV_TRANSPORT + "\r\n\r\n").getBytes();
                    socket.send(new DatagramPacket(request, request.length, InetAddress.getByName(searchHost), searchPort));
                    DatagramPacket answer = new DatagramPacket(new byte[2048], 2048);
                    while (true) {
                        socket.receive(answer);
                        Matcher location = Pattern.compile("(?im)^LOCATION:\\s*(\\S+)").matcher(new String(answer.getData(), 0, answer.getLength()));
                        if (location.find()) {
                            // describe runs on this receiving thread, so later replies wait until
                            // the description fetch ends.
                            describe(location.group(1), listener);
                        }
                    }
                } catch (IOException e) {
                    // stopDiscovery 关闭了 socket
                }
            }).start();
        } catch (IOException e) {
        }
    }

    public synchronized void stopDiscovery() {
        if (socket != null) {
            socket.close();
            socket = null;
        }
    }

    // 没有 AVTransport 的设备跳过
    private void describe(String location, OnDeviceListener listener) {
        try (InputStream in = new URL(location).openStream()) {
            String xml = new Scanner(in, "UTF-8").useDelimiter("\\A").next();
            Matcher name = Pattern.compile("<friendlyName>(.*?)</friendlyName>").matcher(xml);
            // Each chunk is one service block, and it counts only if it names AVTransport and
            // holds a controlURL.
            for (String service : xml.split("</service>")) {
                Matcher control = Pattern.compile("<controlURL>(.*?)</controlURL>").matcher(service);
                if (service.contains(AV_TRANSPORT) && control.find() && name.find()) {
                    String controlUrl = new URL(new URL(location), control.group(1)).toString();
                    handler.post(() -> listener.onDevice(name.group(1), controlUrl));
                }
            }
        } catch (IOException e) {
        }
    }

    public void play(String controlUrl, String url) {
        executor.execute(() -> {
            // Escaping ampersand and less-than keeps the media URL valid as text inside the XML
            // body.
            soap(controlUrl, "SetAVTransportURI", "<CurrentURI>" + url.replace("&", "&amp;").replace("<", "&lt;") + "</CurrentURI><CurrentURIMetaData/>");
            soap(controlUrl, "Play", "<Speed>1</Speed>");
        });
    }

    public void stop(String controlUrl) {
        executor.execute(() -> soap(controlUrl, "Stop", ""));
    }

    private void soap(String controlUrl, String action, String args) {
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(controlUrl).openConnection();
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "text/xml; charset=\"utf-8\"");
            connection.setRequestProperty("SOAPACTION", "\"" + AV_TRANSPORT + "#" + action + "\"");
            try (OutputStream out = connection.getOutputStream()) {
                out.write(("<?xml version=\"1.0\"?><s:Envelope xmlns:s=\"http://schemas.xmlsoap.org/soap/envelope/\"><s:Body><u:" + action
                        + " xmlns:u=\"" + AV_TRANSPORT + "\"><InstanceID>0</InstanceID>" + args + "</u:" + action + "></s:Body></s:Envelope>").getBytes("UTF-8"));
            }
            // Reading the status makes the request finish before the next queued command starts.
            connection.getResponseCode();
        } catch (IOException e) {
        }
    }
}
