/*
 * Single callback delivering a CommunityDetail together with a success flag.
 */
package com.draratia.android.house.thread;

import com.draratia.android.house.data.CommunityDetail;

public interface CommunityDetailListener {
	void handleCommunityDetail(boolean success, CommunityDetail detail);
}
