/*
 * Describes one tool bar tab as plain data: an id, a label and a link string, plus two enums. One
 * enum chooses what kind of screen the tab opens and the other chooses its icon. The two are
 * independent, so any icon can go with any type; for example, a TAB_TYPE_WEBSITE tab may carry
 * TAB_ICON_TWITTER.
 */
package za.co.lannelor.domain;

/**
 * One tab of the bottom tool bar: its id, label, link, the kind of screen it opens and its icon.
 */
public class BottomToolBarItem {

    public enum TabType {
        TAB_TYPE_STORE,
        TAB_TYPE_LIBRARY,
        TAB_TYPE_HELP,
        TAB_TYPE_WEBSITE,
        TAB_TYPE_RSS,
        TAB_TYPE_EMAIL
    }

    public enum TabIcon {
        TAB_ICON_STORE,
        TAB_ICON_LIBRARY,
        TAB_ICON_HELP,
        TAB_ICON_NEWS,
        TAB_ICON_BUY,
        TAB_ICON_TWITTER,
        TAB_ICON_FACEBOOK,
        TAB_ICON_WEBSITE,
        TAB_ICON_EMAIL
    }

    private String id;
    private String label;
    /**
     * Stored as given, with no check that it is a valid link.
     */
    private String tabUrl;
    private TabType tabType;
    private TabIcon tabIcon;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getLabel() {
        return label;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public String getTabUrl() {
        return tabUrl;
    }

    public void setTabUrl(String tabUrl) {
        this.tabUrl = tabUrl;
    }

    public TabType getTabType() {
        return tabType;
    }

    public void setTabType(TabType tabType) {
        this.tabType = tabType;
    }

    public TabIcon getTabIcon() {
        return tabIcon;
    }

    public void setTabIcon(TabIcon tabIcon) {
        this.tabIcon = tabIcon;
    }
}
