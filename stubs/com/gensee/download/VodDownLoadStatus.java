// Stand-in for the video SDK's download states, which no registry serves.
package com.gensee.download;

public enum VodDownLoadStatus
{
    /** Bytes are arriving. */
    START(1),
    /** The item is being fetched and has no bytes yet. */
    BEGIN(2),
    /** The item is queued behind another. */
    WAIT(3),
    /** The item was refused a start. */
    DENY(4),
    FINISH(5),
    STOP(6),
    FAILED(7);

    private final int status;

    VodDownLoadStatus(int status) {
        this.status = status;
    }

    public int getStatus() {
        return status;
    }
}
