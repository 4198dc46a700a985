/*
 * Posts a JSON request body to the cell-location endpoint on its own thread and passes the reply
 * text to the handler under HANDLER_DATA_KEY. A status other than 200, or any exception while
 * connecting, writing or reading, sends an empty HANDLER_ERROR message instead, so the handler
 * gets either the reply or an error.
 */
package com.draratia.android.common.location;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.draratia.android.common.util.NetworkUtils;
import com.draratia.android.house.House;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONObject;

/**
 * Posts a cell and Wi-Fi request (Gears JSON 1.1.0) to the location service and hands the reply
 * to a {@link GoogleJsonLocationHandler}.
 */
public class GoogleJSonLocationThread extends Thread {

    private static final String URL = "http://api.listing.example/core/1/cell_location?channel=house";

    private final Handler mHandler;
    private final JSONObject mRequest;

    public GoogleJSonLocationThread(Handler handler, JSONObject request) {
        mHandler = handler;
        mRequest = request;
    }

    @Override
    public void run() {
        try {
            HttpURLConnection conn = (HttpURLConnection) new URL(URL).openConnection();
            // The same timeout bounds both connecting and waiting for data.
            conn.setConnectTimeout(House.TIMEOUT);
            conn.setReadTimeout(House.TIMEOUT);
            // Output must be enabled before getOutputStream can send the POST body.
            conn.setDoOutput(true);
            conn.setRequestMethod("POST");
            conn.setRequestProperty("Content-Type", "application/json");
            OutputStream out = conn.getOutputStream();
            // The request is sent as UTF-8 JSON, and the stream is closed before the response code
            // is read.
            out.write(mRequest.toString().getBytes("UTF-8"));
            out.close();
            // Any status other than 200, including other 2xx codes, counts as an error.
            if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
                mHandler.sendEmptyMessage(LocationConstant.HANDLER_ERROR);
                return;
            }
            // readAll reads the whole body, which is decoded as UTF-8.
            String content = new String(NetworkUtils.readAll(conn.getInputStream()), "UTF-8");
            Bundle bundle = new Bundle();
            bundle.putString(LocationConstant.HANDLER_DATA_KEY, content);
            Message msg = new Message();
            msg.setData(bundle);
            mHandler.sendMessage(msg);
        } catch (Exception e) {
            mHandler.sendEmptyMessage(LocationConstant.HANDLER_ERROR);
        }
    }
}
