package com.facebook.ads;

public final class R
{
	public static final class attr
	{
		public static final int adSize = 2130772060;
		public static final int adSizes = 2130772061;
		public static final int adUnitId = 2130772062;
		public static final int circleCrop = 2130772076;
		public static final int imageAspectRatio = 2130772075;
		public static final int imageAspectRatioAdjust = 2130772074;
	}

	public static final class color
	{
		public static final int common_action_bar_splitter = 2131755032;
		public static final int common_signin_btn_dark_text_default = 2131755033;
		public static final int common_signin_btn_dark_text_disabled = 2131755034;
		public static final int common_signin_btn_dark_text_focused = 2131755035;
		public static final int common_signin_btn_dark_text_pressed = 2131755036;
		public static final int common_signin_btn_default_background = 2131755037;
		public static final int common_signin_btn_light_text_default = 2131755038;
		public static final int common_signin_btn_light_text_disabled = 2131755039;
		public static final int common_signin_btn_light_text_focused = 2131755040;
		public static final int common_signin_btn_light_text_pressed = 2131755041;
		public static final int common_signin_btn_text_dark = 2131755070;
		public static final int common_signin_btn_text_light = 2131755071;
	}

	public static final class drawable
	{
		public static final int common_full_open_on_phone = 2130837703;
		public static final int common_ic_googleplayservices = 2130837704;
		public static final int common_signin_btn_icon_dark = 2130837705;
		public static final int common_signin_btn_icon_disabled_dark = 2130837706;
		public static final int common_signin_btn_icon_disabled_focus_dark = 2130837707;
		public static final int common_signin_btn_icon_disabled_focus_light = 2130837708;
		public static final int common_signin_btn_icon_disabled_light = 2130837709;
		public static final int common_signin_btn_icon_focus_dark = 2130837710;
		public static final int common_signin_btn_icon_focus_light = 2130837711;
		public static final int common_signin_btn_icon_light = 2130837712;
		public static final int common_signin_btn_icon_normal_dark = 2130837713;
		public static final int common_signin_btn_icon_normal_light = 2130837714;
		public static final int common_signin_btn_icon_pressed_dark = 2130837715;
		public static final int common_signin_btn_icon_pressed_light = 2130837716;
		public static final int common_signin_btn_text_dark = 2130837717;
		public static final int common_signin_btn_text_disabled_dark = 2130837718;
		public static final int common_signin_btn_text_disabled_focus_dark = 2130837719;
		public static final int common_signin_btn_text_disabled_focus_light = 2130837720;
		public static final int common_signin_btn_text_disabled_light = 2130837721;
		public static final int common_signin_btn_text_focus_dark = 2130837722;
		public static final int common_signin_btn_text_focus_light = 2130837723;
		public static final int common_signin_btn_text_light = 2130837724;
		public static final int common_signin_btn_text_normal_dark = 2130837725;
		public static final int common_signin_btn_text_normal_light = 2130837726;
		public static final int common_signin_btn_text_pressed_dark = 2130837727;
		public static final int common_signin_btn_text_pressed_light = 2130837728;
	}

	public static final class id
	{
		public static final int adjust_height = 2131820564;
		public static final int adjust_width = 2131820563;
		public static final int none = 2131820556;
	}

	public static final class integer
	{
		public static final int google_play_services_version = 2131689473;
	}

	public static final class raw
	{
		public static final int gtm_analytics = 2131230721;
	}

	public static final class string
	{
		public static final int accept = 2131296629;
		public static final int auth_google_play_services_client_facebook_display_name = 2131296646;
		public static final int auth_google_play_services_client_google_display_name = 2131296647;
		public static final int common_android_wear_notification_needs_update_text = 2131296269;
		public static final int common_android_wear_update_text = 2131296270;
		public static final int common_android_wear_update_title = 2131296271;
		public static final int common_google_play_services_api_unavailable_text = 2131296272;
		public static final int common_google_play_services_enable_button = 2131296273;
		public static final int common_google_play_services_enable_text = 2131296274;
		public static final int common_google_play_services_enable_title = 2131296275;
		public static final int common_google_play_services_error_notification_requested_by_msg = 2131296276;
		public static final int common_google_play_services_install_button = 2131296277;
		public static final int common_google_play_services_install_text_phone = 2131296278;
		public static final int common_google_play_services_install_text_tablet = 2131296279;
		public static final int common_google_play_services_install_title = 2131296280;
		public static final int common_google_play_services_invalid_account_text = 2131296281;
		public static final int common_google_play_services_invalid_account_title = 2131296282;
		public static final int common_google_play_services_needs_enabling_title = 2131296283;
		public static final int common_google_play_services_network_error_text = 2131296284;
		public static final int common_google_play_services_network_error_title = 2131296285;
		public static final int common_google_play_services_notification_needs_update_title = 2131296286;
		public static final int common_google_play_services_notification_ticker = 2131296287;
		public static final int common_google_play_services_sign_in_failed_text = 2131296288;
		public static final int common_google_play_services_sign_in_failed_title = 2131296289;
		public static final int common_google_play_services_unknown_issue = 2131296290;
		public static final int common_google_play_services_unsupported_text = 2131296291;
		public static final int common_google_play_services_unsupported_title = 2131296292;
		public static final int common_google_play_services_update_button = 2131296293;
		public static final int common_google_play_services_update_text = 2131296294;
		public static final int common_google_play_services_update_title = 2131296295;
		public static final int common_google_play_services_updating_text = 2131296296;
		public static final int common_google_play_services_updating_title = 2131296297;
		public static final int common_open_on_phone = 2131296298;
		public static final int common_signin_button_text = 2131296653;
		public static final int common_signin_button_text_long = 2131296654;
		public static final int create_calendar_message = 2131296655;
		public static final int create_calendar_title = 2131296656;
		public static final int decline = 2131296657;
		public static final int store_picture_message = 2131296700;
		public static final int store_picture_title = 2131296701;
	}

	public static final class style
	{
		public static final int Theme_IAPTheme = 2131624075;
	}

	public static final class styleable
	{
		public static final int[] AdsAttrs = new int[] { 2130772060, 2130772061, 2130772062 };
		public static final int AdsAttrs_adSize = 0;
		public static final int AdsAttrs_adSizes = 1;
		public static final int AdsAttrs_adUnitId = 2;
		public static final int[] LoadingImageView = new int[] { 2130772074, 2130772075, 2130772076 };
		public static final int LoadingImageView_circleCrop = 2;
		public static final int LoadingImageView_imageAspectRatio = 1;
		public static final int LoadingImageView_imageAspectRatioAdjust = 0;
	}
}
