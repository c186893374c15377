/*
 * Holds the three values of a sync response as boxed types, so Gson can leave each one null when
 * its JSON key (success, sync_id, modified) is missing; @Expose marks them for Gson setups that
 * include only exposed fields.
 */
package ibc.mobile.itrip;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class SyncPacket
{

    @SerializedName("success") @Expose private Boolean success;
    @SerializedName("sync_id")
    @Expose
    private Integer syncId;
    @SerializedName("modified")
    @Expose
    private Long modified;

    public Boolean getSuccess()
    {
        return success;
    }

    public void setSuccess(Boolean success)
    {
        this.success = success;
    }

    public Integer getSyncId()
    {
        return syncId;
    }

    public void setSyncId(Integer syncId)
    {
        this.syncId = syncId;
    }

    public Long getModified()
    {
        return modified;
    }

    public void setModified(Long modified)
    {
        this.modified = modified;
    }
}
