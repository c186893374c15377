/*
 * Immutable record of one exported track: its id, output file, name, owner email, start and end
 * stamps, length, scope, backup id and color. Every value is set once by the ten-argument
 * constructor and read back only through getters. There are no setters, so a changed track needs a
 * new instance.
 */
package ibc.mobile.itrip.models;

public class ExportedTrack {
    private Integer trackId;
    private String filePath;
    private String name;
    private String ownerEmail;
    /**
     * The start and end stamps are kept as plain strings, and this class neither parses nor checks
     * their format.
     */
    private String iniStamp;
    private String endStamp;
    private Double length;
    private Integer scope;
    private Integer backupId;
    private String color;

    public ExportedTrack(Integer trackId, String filePath, String name, String ownerEmail, String iniStamp, String endStamp, Double length, Integer scope, Integer backupId, String color) {
        this.trackId = trackId;
        this.filePath = filePath;
        this.name = name;
        this.ownerEmail = ownerEmail;
        this.iniStamp = iniStamp;
        this.endStamp = endStamp;
        this.length = length;
        this.scope = scope;
        this.backupId = backupId;
        this.color = color;
    }

    public Integer getTrackId() {
        return trackId;
    }

    public String getFilePath() {
        return filePath;
    }

    public String getName() {
        return name;
    }

    public String getOwnerEmail() {
        return ownerEmail;
    }

    public String getIniStamp() {
        return iniStamp;
    }

    public String getEndStamp() {
        return endStamp;
    }

    public Double getLength() {
        return length;
    }

    public Integer getScope() {
        return scope;
    }

    public Integer getBackupId() {
        return backupId;
    }

    public String getColor() {
        return color;
    }
}
