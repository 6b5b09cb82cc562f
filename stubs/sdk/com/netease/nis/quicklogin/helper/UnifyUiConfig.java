// Stand-in for the one-click phone sign-in SDK's page settings (com.netease.nis.quicklogin), which no
// registry serves: the Builder keeps every setting by name; build() hands them to the sign-in page.
package com.netease.nis.quicklogin.helper;

import android.content.Context;
import android.graphics.Typeface;

import java.util.HashMap;
import java.util.Map;

/**
 * Each Builder setter only records its value in a HashMap under its own name, with
 * several-argument setters stored as one array. build then copies that map into the new config's
 * public settings field, so later setter calls on the same Builder do not change a config that was
 * already built. Unlike the SDK, where the one-click sign-in page is laid out and styled from
 * these settings, nothing in this stub reads them.
 */
public class UnifyUiConfig {
    public final Map<String, Object> settings;

    private UnifyUiConfig(Map<String, Object> settings) {
        this.settings = settings;
    }

    public static class Builder {
        private final Map<String, Object> settings = new HashMap<>();

        private Builder put(String key, Object value) {
            settings.put(key, value);
            return this;
        }

        public Builder setStatusBarDarkColor(boolean value) {
            return put("statusBarDarkColor", value);
        }
        public Builder setNavTitleBold(boolean value) {
            return put("navTitleBold", value);
        }
        public Builder setHideLogo(boolean value) {
            return put("hideLogo", value);
        }
        public Builder setPrivacyTextGravityCenter(boolean value) {
            return put("privacyTextGravityCenter", value);
        }
        public Builder setHidePrivacySmh(boolean value) {
            return put("hidePrivacySmh", value);
        }
        public Builder setProtocolDialogMode(boolean value) {
            return put("protocolDialogMode", value);
        }
        public Builder setPrivacyDialogAuto(boolean value) {
            return put("privacyDialogAuto", value);
        }
        public Builder setStatusBarColor(int value) {
            return put("statusBarColor", value);
        }
        public Builder setNavigationHeight(int value) {
            return put("navigationHeight", value);
        }
        public Builder setNavigationIconGravity(int value) {
            return put("navigationIconGravity", value);
        }
        public Builder setNavigationIconMargin(int value) {
            return put("navigationIconMargin", value);
        }
        public Builder setMaskNumberColor(int value) {
            return put("maskNumberColor", value);
        }
        public Builder setMaskNumberSize(int value) {
            return put("maskNumberSize", value);
        }
        public Builder setMaskNumberTopYOffset(int value) {
            return put("maskNumberTopYOffset", value);
        }
        public Builder setSloganSize(int value) {
            return put("sloganSize", value);
        }
        public Builder setSloganColor(int value) {
            return put("sloganColor", value);
        }
        public Builder setSloganTopYOffset(int value) {
            return put("sloganTopYOffset", value);
        }
        public Builder setLoginBtnTextColor(int value) {
            return put("loginBtnTextColor", value);
        }
        public Builder setLoginBtnWidth(int value) {
            return put("loginBtnWidth", value);
        }
        public Builder setLoginBtnHeight(int value) {
            return put("loginBtnHeight", value);
        }
        public Builder setLoginBtnTextSize(int value) {
            return put("loginBtnTextSize", value);
        }
        public Builder setLoginBtnTopYOffset(int value) {
            return put("loginBtnTopYOffset", value);
        }
        public Builder setPrivacyTextColor(int value) {
            return put("privacyTextColor", value);
        }
        public Builder setPrivacyProtocolColor(int value) {
            return put("privacyProtocolColor", value);
        }
        public Builder setPrivacySize(int value) {
            return put("privacySize", value);
        }
        public Builder setPrivacyBottomYOffset(int value) {
            return put("privacyBottomYOffset", value);
        }
        public Builder setPrivacyMarginLeft(int value) {
            return put("privacyMarginLeft", value);
        }
        public Builder setPrivacyMarginRight(int value) {
            return put("privacyMarginRight", value);
        }
        public Builder setPrivacyTextMarginLeft(int value) {
            return put("privacyTextMarginLeft", value);
        }
        public Builder setPrivacyTextLayoutGravity(int value) {
            return put("privacyTextLayoutGravity", value);
        }
        public Builder setPrivacyCheckBoxWidth(int value) {
            return put("privacyCheckBoxWidth", value);
        }
        public Builder setPrivacyCheckBoxHeight(int value) {
            return put("privacyCheckBoxHeight", value);
        }
        public Builder setProtocolPageNavColor(int value) {
            return put("protocolPageNavColor", value);
        }
        public Builder setNavigationTitle(String value) {
            return put("navigationTitle", value);
        }
        public Builder setNavigationIcon(String value) {
            return put("navigationIcon", value);
        }
        public Builder setLoginBtnText(String value) {
            return put("loginBtnText", value);
        }
        public Builder setLoginBtnBackgroundRes(String value) {
            return put("loginBtnBackgroundRes", value);
        }
        public Builder setPrivacyTextStart(String value) {
            return put("privacyTextStart", value);
        }
        public Builder setProtocolText(String value) {
            return put("protocolText", value);
        }
        public Builder setProtocolLink(String value) {
            return put("protocolLink", value);
        }
        public Builder setPrivacyTextEnd(String value) {
            return put("privacyTextEnd", value);
        }
        public Builder setCheckedImageName(String value) {
            return put("checkedImageName", value);
        }
        public Builder setUnCheckedImageName(String value) {
            return put("unCheckedImageName", value);
        }
        public Builder setMaskNumberTypeface(Typeface value) {
            return put("maskNumberTypeface", value);
        }
        public Builder setProtocolPageNavTitle(String cmcc, String cucc, String ctcc) {
            return put("protocolPageNavTitle", new String[]{cmcc, cucc, ctcc});
        }
        public Builder setDialogMode(boolean dialog, int width, int height, int x, int y, boolean bottom) {
            return put("dialogMode", new Object[]{dialog, width, height, x, y, bottom});
        }
        public Builder setActivityTranslateAnimation(String enter, String exit) {
            return put("activityTranslateAnimation", new String[]{enter, exit});
        }

        public UnifyUiConfig build(Context context) {
            return new UnifyUiConfig(new HashMap<>(settings));
        }
    }
}
