package app.util;

// Loại thiết bị
public enum DeviceType {
    // ALL
    DEVICE_ALL(0),
    // Android
    DEVICE_ANDROID(1),
    // iOS
    DEVICE_IOS(2);

    /**
     * The numeric codes match ordinal order, 0 to 2.
     */
    private int value;

    DeviceType(int value) {
        this.value = value;
    }

    public int getValue() {
        return this.value;
    }
}
