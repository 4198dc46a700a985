package com.draratia.android.house.thread;

/**
 * Called from SimilarHandler.handleMessage once per message it handles.
 */
public interface SimilarListener {

    /**
     * 更新数据，客户端根据情况决定是否更新
     * @param isSuccess True为获取数据成功，false为失败
     */
    void update(boolean isSuccess);

}
