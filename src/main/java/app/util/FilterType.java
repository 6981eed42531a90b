package app.util;

// Loại lọc giới tính (ユーザー属性フラグ ）
public enum FilterType {
    // ALL
    FILTER_ALL(0),
    /**
     * 1 and 2 select one group, while 0 covers both.
     */
    FILTER_MANS(1),
    FILTER_LADYS(2);

    private int value;

    FilterType(int value) {
        this.value = value;
    }
}
