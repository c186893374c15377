package ibc.mobile.itrip.models;

import ibc.mobile.itrip.utils.IconType;

/**
 * An icon offered for a marker: the drawable shown and the IconType name stored with the marker.
 */
public class IconModel {

    private final IconType iconType;

    public IconModel(IconType iconType) {
        this.iconType = iconType;
    }

    public int getImageId() {
        return iconType.getResId();
    }

    public String getText() {
        return iconType.getName();
    }
}
