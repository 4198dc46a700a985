package com.draratia.android.common.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.draratia.android.house.House;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;

public class NetworkUtils {

    /**
     * True when the device has a connected network.
     */
    public static boolean isNetworkAvailable(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = manager == null ? null : manager.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    /**
     * Returns the bytes of the picture at url; a failed request throws.
     */
    public static byte[] downLoadImage(String url) throws Exception {
        return get(url);
    }

    /**
     * GETs url with House.TIMEOUT and returns the body; any answer but 200 throws.
     */
    public static byte[] get(String url) throws IOException {
        HttpURLConnection conn = (HttpURLConnection) new URL(encode(url)).openConnection();
        conn.setConnectTimeout(House.TIMEOUT);
        conn.setReadTimeout(House.TIMEOUT);
        try {
            if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
                throw new IOException("HTTP " + conn.getResponseCode() + " for " + url);
            }
            return readAll(conn.getInputStream());
        } finally {
            conn.disconnect();
        }
    }

    /**
     * The URLs carry their values as they are (a Chinese city name, say); characters that a URL
     * can't hold are sent percent-encoded in UTF-8.
     */
    public static String encode(String url) throws UnsupportedEncodingException {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < url.length(); i++) {
            char c = url.charAt(i);
            if (c > 0x7f || c == ' ' || c == '"' || c == '<' || c == '>') {
                int end = i + (Character.isHighSurrogate(c) ? 2 : 1);
                for (byte b : url.substring(i, end).getBytes("UTF-8")) {
                    sb.append(String.format("%%%02X", b & 0xff));
                }
                i = end - 1;
            } else {
                sb.append(c);
            }
        }
        return sb.toString();
    }

    public static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int n;
        while ((n = in.read(buffer)) > 0) {
            out.write(buffer, 0, n);
        }
        in.close();
        return out.toByteArray();
    }
}
