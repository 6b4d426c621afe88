/*
 * A request to download one container, which can be stored in the database and passed between
 * components as a Parcel. fromCursor and toContentValues map it to and from table columns, storing
 * the enums by ordinal and the presentation class by name. writeToParcel and the private Parcel
 * constructor carry the same fields in a fixed order that the reader must follow exactly. Because
 * ordinals are stored, reordering any of the enum constants changes the meaning of rows and
 * parcels that were already written.
 */
package com.syvalio.discovery.service.issue;

import android.content.ContentValues;
import android.database.Cursor;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.google.common.base.Preconditions;
import com.syvalio.discovery.R;
import com.syvalio.discovery.content.model.PresentationClass;
import com.syvalio.discovery.db.DbUtil;
import com.syvalio.discovery.model.Container;
import com.syvalio.discovery.service.download.Priority;

import static com.syvalio.discovery.db.tables.DownloadCommandTable.Columns.cellular_override;
import static com.syvalio.discovery.db.tables.DownloadCommandTable.Columns.dc_container_id;
import static com.syvalio.discovery.db.tables.DownloadCommandTable.Columns.dc_container_type;
import static com.syvalio.discovery.db.tables.DownloadCommandTable.Columns.dc_presentation_class;
import static com.syvalio.discovery.db.tables.DownloadCommandTable.Columns.dc_priority;
import static com.syvalio.discovery.db.tables.DownloadCommandTable.Columns.dc_status;
import static com.syvalio.discovery.db.tables.DownloadCommandTable.Columns.dc_type;

public class DownloadCommand implements Parcelable
{
    final String containerId;
    PresentationClass presentationClass;
    @Container.ContainerType
    final int containerType;
    DownloadType downloadType;
    Priority priority;
    CellOverrideStatus cellOverrideStatus;
    /**
     * New commands start as WAITING. fromCursor and the Parcel constructor overwrite this value.
     */
    public DownloadStatus status = DownloadStatus.WAITING;

    public static enum DownloadStatus
    {
        /**
         * NA holds 0 in place of a string resource ID, and PAUSED reuses the waiting string, so
         * the two states look the same on screen.
         */
        NA(0), WAITING(R.string.issue_info_status_waiting), PREPARING(R.string.issue_info_status_preparing),
        INPROG(R.string.issue_info_status_download), PAUSED(R.string.issue_info_status_waiting);

        public final int statusStringResId;

        DownloadStatus(int status) {
            this.statusStringResId = status;
        }
    }

    public static enum DownloadType
    {
        /**
         * Persisted by ordinal in the dc_type column, so the order of the constants is part of the
         * stored format.
         */
        PROGRESSIVE, EXPLICIT, AUTOMATED, AUTOMATED_PUSH
    }

    public enum CellOverrideStatus
    {
        /**
         * A null field means unset. In that case toContentValues leaves the cellular_override
         * column out, and the parcel carries -1.
         */
        NA, NO, YES
    }

    public DownloadCommand(String containerId, PresentationClass presentationClass,
                           @Container.ContainerType int containerType, DownloadType downloadType,
                           Priority priority)
    {
        // TextUtils.isEmpty is true for both null and "", so either one throws
        // IllegalArgumentException with this message.
        Preconditions.checkArgument(!TextUtils.isEmpty(containerId), "Container ID cannot be empty.");

        this.containerId = containerId;
        this.presentationClass = presentationClass;
        this.containerType = containerType;
        this.downloadType = downloadType;
        this.priority = priority;
    }

    public static DownloadCommand fromCursor(Cursor c)
    {
        // The type, cellular override and status columns are used as indexes into values(). A
        // stored ordinal outside the current enum range throws ArrayIndexOutOfBoundsException. The
        // priority is rebuilt from its stored int.
        DownloadCommand dc = new DownloadCommand(DbUtil.getString(c, dc_container_id.name()),
                PresentationClass.valueOf(DbUtil.getString(c, dc_presentation_class.name())),
                DbUtil.getInt(c, dc_container_type.name()),
                DownloadType.values()[c.getInt(c.getColumnIndex(dc_type.name()))],
                new Priority(c.getInt(c.getColumnIndex(dc_priority.name()))));
        dc.cellOverrideStatus = CellOverrideStatus.values()[c.getInt(c.getColumnIndex(cellular_override.name()))];
        dc.status = DownloadStatus.values()[c.getInt(c.getColumnIndex(dc_status.name()))];
        return dc;
    }

    /**
     * Passing false lets a caller write the other fields without overwriting the status already
     * stored in the row.
     */
    public final ContentValues toContentValues(boolean includeStatus)
    {
        ContentValues cv = new ContentValues();
        cv.put(dc_container_id.name(), containerId);
        cv.put(dc_presentation_class.name(), presentationClass.name());
        cv.put(dc_type.name(), downloadType.ordinal());
        cv.put(dc_priority.name(), priority.priority);
        cv.put(dc_container_type.name(), containerType);

        if(this.cellOverrideStatus != null){
            cv.put(cellular_override.name(), this.cellOverrideStatus.ordinal());
        }

        if (includeStatus) {
            cv.put(dc_status.name(), status.ordinal());
        }

        return cv;
    }

    @Override
    public String toString()
    {
        return String.format("DownloadCommand [ issue=%s type=%s status=%s ]", containerId, downloadType, status);
    }

    @Override
    public int describeContents()
    {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags)
    {
        out.writeString(this.containerId);
        out.writeInt(this.containerType);
        out.writeString(this.presentationClass.name());
        // -1 marks a null enum here and in the next two enum writes. The presentation class has no
        // such marker, so it must be non-null or name() throws a NullPointerException.
        out.writeInt(this.downloadType == null ? -1 : this.downloadType.ordinal());
        out.writeInt(this.status == null ? -1 : this.status.ordinal());
        // Priority travels as a Serializable and is cast back on read, so it must stay
        // Serializable.
        out.writeSerializable(this.priority);
        out.writeInt(this.cellOverrideStatus == null ? -1 : this.cellOverrideStatus.ordinal());
    }

    public static final Creator<DownloadCommand> CREATOR = new Creator<DownloadCommand>()
    {
        @Override
        public DownloadCommand createFromParcel(Parcel in) {
            return new DownloadCommand(in);
        }

        @Override
        public DownloadCommand[] newArray(int size) {
            return new DownloadCommand[size];
        }
    };

    /**
     * Reads back in exactly the order writeToParcel writes: ID, type, class name, download type,
     * status, priority, cellular override.
     */
    private DownloadCommand(Parcel in) {
        this.containerId = in.readString();
        this.containerType = in.readInt();
        this.presentationClass = PresentationClass.valueOf(in.readString());
        int temp = in.readInt();
        // -1 restores null. Any other value is used as an ordinal.
        this.downloadType = temp == -1 ? null : DownloadType.values()[temp];
        temp = in.readInt();
        this.status = temp == -1 ? null : DownloadStatus.values()[temp];
        this.priority = (Priority)in.readSerializable();
        temp = in.readInt();
        this.cellOverrideStatus = temp == -1 ? null : CellOverrideStatus.values()[temp];
    }
}
