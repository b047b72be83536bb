// Stand-in for the me.sugarkawhi bottom navigation bar library's BottomNavigationEntity (the library is not served).
package me.sugarkawhi.bottomnavigationbar;

/**
 * One tab of a BottomNavigationBar: its label, its icons when not selected and selected, and a badge
 * count (shown when above zero).
 */
public class BottomNavigationEntity {
    final String mText;
    final int mNormalRes;
    final int mSelectedRes;
    private int mBadgeNum;
    /** The bar showing this tab, told when the badge changes. */
    BottomNavigationBar mBar;

    public BottomNavigationEntity(String text, int normalRes, int selectedRes) {
        mText = text;
        mNormalRes = normalRes;
        mSelectedRes = selectedRes;
    }

    public int getBadgeNum() {
        return mBadgeNum;
    }

    public void setBadgeNum(int badgeNum) {
        mBadgeNum = badgeNum;
        if (mBar != null) {
            mBar.refresh();
        }
    }
}
