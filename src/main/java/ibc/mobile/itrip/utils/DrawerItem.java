package ibc.mobile.itrip.utils;

/**
 * One row of the right drawer menu: a title and an icon resource.
 */
public class DrawerItem {

    private String title;
    private int imgResID;

    public DrawerItem(String title, int imgResID) {
        this.title = title;
        this.imgResID = imgResID;
    }

    public String getTitle() {
        return title;
    }

    public int getImgResID() {
        return imgResID;
    }
}
