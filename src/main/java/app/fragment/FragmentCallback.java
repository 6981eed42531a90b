package app.fragment;

/**
 * Lets a page inside the tab pager hide the tab bar while its content scrolls and bring it back.
 */
public interface FragmentCallback {
    void animateTabBarIn();

    void animateTabBarOut();
}
