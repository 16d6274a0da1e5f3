package com.zenvitec.buzzscreen.sdk;

/**
 * A content channel as the filtered channels dialog lists it.
 */
class ChannelItem {
    private String id;
    private String name;
    private boolean checked;

    /**
     * There are no setters, so a changed check state needs a new item.
     */
    ChannelItem(String id, String name, boolean checked) {
        this.id = id;
        this.name = name;
        this.checked = checked;
    }

    String getId() {
        return id;
    }

    String getName() {
        return name;
    }

    boolean isChecked() {
        return checked;
    }
}
