package com.solvito.tiku.live.vod;

import java.io.Serializable;

/**
 * One item of the download list as it is broadcast, copied from the SDK's entity.
 */
public class VodDownEntity implements Serializable
{
    private static final long serialVersionUID = 1L;

    public int getnStatus;
    public String getVodSubject;
    public int getnPercent;
    public String getDownloadId;
    public long getnLength;
}
