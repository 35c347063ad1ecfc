package versionx.parking.GetterSetter;

import androidx.fragment.app.Fragment;

/**
 * One tab of the Main screen's pager: its title and its fragment.
 */
public class ViewPagerFragment {

    private String title;
    private Fragment fragment;

    public ViewPagerFragment(String title, Fragment fragment) {
        this.title = title;
        this.fragment = fragment;
    }

    public String getTitle() {
        return title;
    }

    public Fragment getFragment() {
        return fragment;
    }
}
