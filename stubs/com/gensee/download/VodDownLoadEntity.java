// Stand-in for the video SDK's download entity, which no registry serves: one item of the download list.
package com.gensee.download;

import java.io.Serializable;

public class VodDownLoadEntity implements Serializable
{
    private static final long serialVersionUID = 1L;

    final String downLoadId;
    /** The base URL that the item was last fetched from. */
    String source;
    int nStatus = VodDownLoadStatus.WAIT.getStatus();
    int nPercent;
    long nLength;

    VodDownLoadEntity(String downLoadId) {
        this.downLoadId = downLoadId;
    }

    public String getDownLoadId() {
        return downLoadId;
    }

    public int getnStatus() {
        return nStatus;
    }

    public int getnPercent() {
        return nPercent;
    }

    public long getnLength() {
        return nLength;
    }

    /** The stand-in knows an item only by its id. */
    public String getVodSubject() {
        return downLoadId;
    }

    /** The stand-in knows no presenter: the source the item comes from stands in for one. */
    public String getNickName() {
        return source;
    }
}
