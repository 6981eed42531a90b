package app.util;

// Giới tính
public enum Sex {
    // Nam
    SEX_MAN(0),
    // Nữ
    SEX_WOMAN(1),
    // Chưa thiết lập
    SEX_NOTYET_SETTING(2);

    /**
     * The codes 0 to 2 equal each constant's ordinal.
     */
    private int value;

    Sex(int value) {
        this.value = value;
    }

    public int getValue() {
        return this.value;
    }
}
