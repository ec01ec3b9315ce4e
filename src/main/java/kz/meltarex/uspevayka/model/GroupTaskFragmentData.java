/*
 * Bundles the values needed to show one group-task field: its name, optional icon and color ids, a
 * height in pixels and the fragment placed in its frame. Values are set only through the
 * constructor and exposed through getters.
 */
package kz.meltarex.uspevayka.model;

import android.support.v4.app.Fragment;

public class GroupTaskFragmentData {
    private String fieldName;
    private Integer iconResourceId;
    private Integer colorId;
    private Fragment frameFragment;
    private int heightInPx;

    /**
     * The height argument comes before the fragment, unlike the field order.
     */
    public GroupTaskFragmentData(String fieldName, Integer iconResourceId, Integer colorId, int heightInPx, Fragment frameFragment) {
        this.fieldName = fieldName;
        this.iconResourceId = iconResourceId;
        this.colorId = colorId;
        this.frameFragment = frameFragment;
        this.heightInPx = heightInPx;
    }

    public String getFieldName() {
        return fieldName;
    }

    public Integer getIconResourceId() {
        return iconResourceId;
    }

    public Integer getColorId() {
        return colorId;
    }

    public Fragment getFrameFragment() {
        return frameFragment;
    }

    public int getHeightInPx() {
        return heightInPx;
    }
}
