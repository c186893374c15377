/*
 * Describes one file-system entry by absolute path, name, kind, last-modified date and size, with
 * a getter and a setter for each.
 */
package ibc.mobile.itrip.utils;

import java.util.Date;

public class HttpFileHolder {

	/**
	 * These are the kind codes for the type field; the constructor and setType accept any int
	 * without checking it against them.
	 */
	public static final int TYPE_FILE = 0;
	public static final int TYPE_DIRECTORY = 1;
	public static final int TYPE_LINK = 2;
	
	private String absPath;
	private String name;
	private int type;
	/**
	 * The constructor overwrites the null start value and stores the Date it is given as is.
	 */
	private Date modifiedDate = null;
    private long size;

    public HttpFileHolder(String absPath, String name, int type, Date lastModified,  long size) {
		this.absPath = absPath;
		this.name = name;
		this.type = type;
        this.modifiedDate = lastModified;
        this.size = size;
    }

	public String getAbsPath() {
		return absPath;
	}

	public void setAbsPath(String absPath) {
		this.absPath = absPath;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public int getType() {
		return type;
	}

	public void setType(int type) {
		this.type = type;
	}

	public Date getModifiedDate() {
		return modifiedDate;
	}

	public void setModifiedDate(Date lastModified) {
        this.modifiedDate = lastModified;
    }

    public long getSize() {
        return size;
    }

    public void setSize(long size) {
        this.size = size;
    }

}
