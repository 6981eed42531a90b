/*
 * Names the app screens by integer IDs, read back through getValue; the IDs run from 0 to 7 and
 * then jump to 10.
 */
package app.util;

// Màn hình ứng dụng
public enum Screen {
    GAMEN_CARD_RENKEI(0),
    GAMEN_CARD_FUKUGEN(1),
    GAMEN_ILUMINE_RENKEI(2),
    GAMEN_ILUMINE_FUKUGEN(3),
    GAMEN_ID_PIN_FUKUGEN(4),
    GAMEN_ID_ADMIN_CARD_USER(5),
    GAMEN_ID_ADMIN_ILUMINE_USER(6),
    GAMEN_ID_ADMIN_USER_INFO(7),
    GAMEN_ID_CARD_PAYMENT(10);

    private int value;

    Screen(int value) {
        this.value = value;
    }

    public int getValue() {
        return this.value;
    }
}
