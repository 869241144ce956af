/*
 * Holds named integer constants for compat button and notification layout dimensions; all but two
 * are set inline, and the two large-icon maximums are left blank and set in the static block.
 */
package res;

public final class Dimen {

    public static final int compat_button_padding_horizontal_material = 2131099755;
    public static final int compat_button_padding_vertical_material = 2131099756;
    /**
     * Declaration order does not follow value order here: the insets are 2131099753 and
     * 2131099754, and the paddings above them are 2131099755 and 2131099756.
     */
    public static final int compat_button_inset_horizontal_material = 2131099753;
    public static final int compat_button_inset_vertical_material = 2131099754;
    public static final int compat_control_corner_material = 2131099757;
    /**
     * Blank final assigned in the static block below; it is therefore not a compile-time constant,
     * so its value is read at class initialization rather than copied into the code that uses it.
     */
    public static final int compat_notification_large_icon_max_height;
    public static final int compat_notification_large_icon_max_width;

    /**
     * The notification values run one apart, in declaration order, from 2131100053 here to
     * 2131100067 for notification_top_pad_large_text.
     */
    public static final int notification_action_icon_size = 2131100053;
    public static final int notification_action_text_size = 2131100054;
    public static final int notification_big_circle_margin = 2131100055;
    public static final int notification_content_margin_start = 2131100056;
    public static final int notification_large_icon_height = 2131100057;
    public static final int notification_large_icon_width = 2131100058;
    public static final int notification_main_column_padding_top = 2131100059;
    public static final int notification_media_narrow_margin = 2131100060;
    public static final int notification_right_icon_size = 2131100061;
    public static final int notification_right_side_padding_top = 2131100062;
    public static final int notification_small_icon_background_padding = 2131100063;
    public static final int notification_small_icon_size_as_large = 2131100064;
    public static final int notification_subtext_size = 2131100065;
    public static final int notification_top_pad = 2131100066;
    public static final int notification_top_pad_large_text = 2131100067;

    static {
        // Continues the compat sequence after compat_control_corner_material at 2131099757: the
        // height gets 2131099758 and the width 2131099759.
        compat_notification_large_icon_max_height = 2131099758;
        compat_notification_large_icon_max_width = 2131099759;
    }
}
