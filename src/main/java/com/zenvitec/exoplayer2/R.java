package com.zenvitec.exoplayer2;

public final class R {
    public static final class attr {
        public static final int ad_marker_color = 2130903077;
        public static final int ad_marker_width = 2130903078;
        public static final int bar_height = 2130903100;
        public static final int buffered_color = 2130903102;
        public static final int controller_layout_id = 2130903141;
        public static final int default_artwork = 2130903144;
        public static final int fastforward_increment = 2130903161;
        public static final int hide_on_touch = 2130903176;
        public static final int played_color = 2130903219;
        public static final int player_layout_id = 2130903220;
        public static final int resize_mode = 2130903233;
        public static final int rewind_increment = 2130903234;
        public static final int scrubber_color = 2130903235;
        public static final int scrubber_disabled_size = 2130903236;
        public static final int scrubber_dragged_size = 2130903237;
        public static final int scrubber_enabled_size = 2130903238;
        public static final int show_timeout = 2130903249;
        public static final int surface_type = 2130903270;
        public static final int touch_target_height = 2130903311;
        public static final int unplayed_color = 2130903315;
        public static final int use_artwork = 2130903316;
        public static final int use_controller = 2130903317;
    }

    public static final class string {
        public static final int exo_controls_fastforward_description = 2131492926;
        public static final int exo_controls_next_description = 2131492927;
        public static final int exo_controls_pause_description = 2131492928;
        public static final int exo_controls_play_description = 2131492929;
        public static final int exo_controls_previous_description = 2131492930;
        public static final int exo_controls_rewind_description = 2131492931;
        public static final int exo_controls_stop_description = 2131492932;
        public static final int landing_button_text = 2131492933;
        public static final int replay_button_text = 2131492965;
    }

    public static final class style {
        public static final int ExoMediaButton = 2131558564;
        public static final int ExoMediaButton_FastForward = 2131558565;
        public static final int ExoMediaButton_Next = 2131558566;
        public static final int ExoMediaButton_Pause = 2131558567;
        public static final int ExoMediaButton_Play = 2131558568;
        public static final int ExoMediaButton_Previous = 2131558569;
        public static final int ExoMediaButton_Rewind = 2131558570;
        public static final int PlayerButton = 2131558585;
    }

    public static final class color {
        public static final int exo_edit_mode_background_color = 2131034158;
        public static final int timebar_unplayed_color = 2131034198;
    }

    public static final class dimen {
        public static final int controller_button_large_margin = 2131099727;
        public static final int controller_button_small_margin = 2131099728;
        public static final int controller_large_text_size = 2131099729;
        public static final int controller_normal_text_size = 2131099730;
        public static final int controller_small_text_size = 2131099731;
        public static final int exo_media_button_height = 2131099734;
        public static final int exo_media_button_width = 2131099735;
        public static final int player_overlay_button_margin = 2131099758;
    }

    public static final class drawable {
        public static final int btn_check = 2131165294;
        public static final int btn_more = 2131165295;
        public static final int btn_pause = 2131165296;
        public static final int btn_play = 2131165297;
        public static final int btn_restart = 2131165298;
        public static final int calltoaction_button_border = 2131165300;
        public static final int circular_loading_progress_bar = 2131165301;
        public static final int circular_reward_progress_bar = 2131165302;
        public static final int exo_controls_fastforward = 2131165303;
        public static final int exo_controls_next = 2131165304;
        public static final int exo_controls_pause = 2131165305;
        public static final int exo_controls_play = 2131165306;
        public static final int exo_controls_previous = 2131165307;
        public static final int exo_controls_rewind = 2131165308;
        public static final int exo_edit_mode_logo = 2131165309;
        public static final int ico_arrow_left = 2131165316;
        public static final int ico_check = 2131165317;
        public static final int ico_fullscreen = 2131165318;
        public static final int ring_shape = 2131165351;
    }

    public static final class id {
        public static final int buzz_exo_controller_description_text = 2131230757;
        public static final int buzz_exo_controller_goto_button = 2131230758;
        public static final int buzz_exo_controller_incentive_check = 2131230759;
        public static final int buzz_exo_controller_layout = 2131230760;
        public static final int buzz_exo_controller_play_end_layout = 2131230761;
        public static final int buzz_exo_controller_playcontrol_button_layout = 2131230762;
        public static final int buzz_exo_controller_replay_button = 2131230763;
        public static final int buzz_exo_controller_reward_progressbar = 2131230764;
        public static final int buzz_exo_controller_time_left_for_reward_text = 2131230765;
        public static final int buzz_exo_controller_timebar_layout = 2131230766;
        public static final int buzz_exo_player_back_button = 2131230767;
        public static final int buzz_exo_player_fullscreen_button = 2131230768;
        public static final int buzz_exo_player_landing_button = 2131230769;
        public static final int buzz_exo_player_loading_progressbar = 2131230770;
        public static final int buzz_exo_player_participated_check = 2131230771;
        public static final int buzz_exo_player_shadow = 2131230772;
        public static final int buzz_exo_player_thumbnail = 2131230773;
        public static final int exo_artwork = 2131230789;
        public static final int exo_content_frame;
        public static final int exo_controller_placeholder = 2131230791;
        public static final int exo_duration = 2131230792;
        public static final int exo_ffwd = 2131230793;
        public static final int exo_next = 2131230794;
        public static final int exo_overlay = 2131230795;
        public static final int exo_pause = 2131230796;
        public static final int exo_play = 2131230797;
        public static final int exo_position = 2131230798;
        public static final int exo_prev = 2131230799;
        public static final int exo_progress;
        public static final int exo_rew = 2131230801;
        public static final int exo_shutter = 2131230802;
        public static final int exo_subtitles = 2131230803;
        public static final int fill = 2131230806;
        public static final int fit = 2131230807;
        public static final int fixed_height = 2131230808;
        public static final int fixed_width = 2131230809;
        public static final int none = 2131230849;
        public static final int surface_view = 2131230894;
        public static final int texture_view = 2131230901;

        static {
            exo_content_frame = 2131230790;
            exo_progress = 2131230800;
        }
    }

    public static final class layout {
        public static final int ad_exo_playback_control_view = 2131361822;
        public static final int ad_exo_simple_player_view = 2131361823;
        public static final int ad_player_view;
        public static final int exo_playback_control_view = 2131361825;
        public static final int exo_simple_player_view = 2131361826;

        static {
            ad_player_view = 2131361824;
        }
    }

    public static final class styleable {
        public static final int[] AspectRatioFrameLayout = new int[]{
                2130903233
        };
        public static final int AspectRatioFrameLayout_resize_mode = 0;
        public static final int[] DefaultTimeBar = new int[]{
                2130903077,
                2130903078,
                2130903100,
                2130903102,
                2130903219,
                2130903235,
                2130903236,
                2130903237,
                2130903238,
                2130903311,
                2130903315
        };
        public static final int DefaultTimeBar_ad_marker_color = 0;
        public static final int DefaultTimeBar_ad_marker_width = 1;
        public static final int DefaultTimeBar_bar_height = 2;
        public static final int DefaultTimeBar_buffered_color = 3;
        public static final int DefaultTimeBar_played_color = 4;
        public static final int DefaultTimeBar_scrubber_color = 5;
        public static final int DefaultTimeBar_scrubber_disabled_size = 6;
        public static final int DefaultTimeBar_scrubber_dragged_size = 7;
        public static final int DefaultTimeBar_scrubber_enabled_size = 8;
        public static final int DefaultTimeBar_touch_target_height = 9;
        public static final int DefaultTimeBar_unplayed_color = 10;
        public static final int[] PlaybackControlView = new int[]{
                2130903141,
                2130903161,
                2130903234,
                2130903249
        };
        public static final int PlaybackControlView_controller_layout_id = 0;
        public static final int PlaybackControlView_fastforward_increment = 1;
        public static final int PlaybackControlView_rewind_increment = 2;
        public static final int PlaybackControlView_show_timeout = 3;
        public static final int[] SimpleExoPlayerView = new int[]{
                2130903141,
                2130903144,
                2130903161,
                2130903176,
                2130903220,
                2130903233,
                2130903234,
                2130903249,
                2130903270,
                2130903316,
                2130903317
        };
        public static final int SimpleExoPlayerView_controller_layout_id = 0;
        public static final int SimpleExoPlayerView_default_artwork = 1;
        public static final int SimpleExoPlayerView_fastforward_increment = 2;
        public static final int SimpleExoPlayerView_hide_on_touch = 3;
        public static final int SimpleExoPlayerView_player_layout_id = 4;
        public static final int SimpleExoPlayerView_resize_mode = 5;
        public static final int SimpleExoPlayerView_rewind_increment = 6;
        public static final int SimpleExoPlayerView_show_timeout = 7;
        public static final int SimpleExoPlayerView_surface_type = 8;
        public static final int SimpleExoPlayerView_use_artwork = 9;
        public static final int SimpleExoPlayerView_use_controller = 10;
    }
}
