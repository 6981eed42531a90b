package app.util;

// Quản lý loại nhóm chuyên mục cần lấy
public enum Category {
    // 0. magazine
    CATEGORY_LUMINE_MAGAZINE(0),
    // 1. バナー
    CATEGORY_CORPORATE_BANNER(1),
    // 2. 今日のコーデ
    CATEGORY_DAILY_COORDINATE(2),
    // 3. ブログ
    CATEGORY_BLOG(3),
    // 4. コーディネート
    CATEGORY_COORDINATE(4),
    // 5. インスタグラム
    CATEGORY_INSTAGRAM(5),
    // 6. お知らせ
    CATEGORY_NEWS(6),
    // 7. インスタグラムバナー
    CATEGORY_INSTAGRAM_BANNER(7),
    // 8. 運営からのお知らせ
    CATEGORY_LUMINE_NEWS(8),
    // 9. 系列店news
    CATEGORY_SHOP_NEWS(9);

    /**
     * These numbers are the category IDs and happen to equal the ordinals.
     */
    private int value;

    Category(int value) {
        this.value = value;
    }

    // Lấy loại nhóm chuyên mục từ ID
    public static Category fromValue(int value) {
        for (Category category : Category.values()) {
            if (category.getValue() == value) {
                return category;
            }
        }
        return null;
    }

    // Lấy ID của loại nhóm chuyên mục
    public int getValue() {
        return this.value;
    }
}
