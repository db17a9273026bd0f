package com.solvito.tiku.json;

/**
 * The local record of one recorded video: its download status and the path of its downloaded file.
 */
public class LiveVod
{
    public String status = "";
    public String localPath;
}
