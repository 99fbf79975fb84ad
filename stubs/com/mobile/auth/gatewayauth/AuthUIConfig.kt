/* Stand-in for the number sign-in SDK's auth page settings (see PhoneNumberAuthHelper.kt): no page is
 * drawn here, so the builder takes each setting and keeps none. */
package com.mobile.auth.gatewayauth

/**
 * Every setter accepts a value of any type, ignores it and returns the same builder, so chained
 * setup calls compile and run, and create() returns an empty AuthUIConfig. In the SDK, setters
 * take typed values and the built config carries those settings to the auth page, so nothing
 * configured here affects any page or can be read back.
 */
class AuthUIConfig private constructor() {
    class Builder {
        fun setNavText(value: Any) = this
        fun setNavColor(value: Any) = this
        fun setNavTextColor(value: Any) = this
        fun setNavReturnHidden(value: Any) = this
        fun setStatusBarColor(value: Any) = this
        fun setWebViewStatusBarColor(value: Any) = this
        fun setWebNavColor(value: Any) = this
        fun setWebNavTextColor(value: Any) = this
        fun setWebNavTextSizeDp(value: Any) = this
        fun setBottomNavColor(value: Any) = this
        fun setLightColor(value: Any) = this
        fun setLogoHidden(value: Any) = this
        fun setLogoImgPath(value: Any) = this
        fun setLogoWidth(value: Any) = this
        fun setLogoHeight(value: Any) = this
        fun setLogoScaleType(value: Any) = this
        fun setPageBackgroundDrawable(value: Any) = this
        fun setNumberColor(value: Any) = this
        fun setSloganText(value: Any) = this
        fun setSloganOffsetY(value: Any) = this
        fun setLogBtnText(value: Any) = this
        fun setLogBtnToastHidden(value: Any) = this
        fun setLogBtnTextColor(value: Any) = this
        fun setLogBtnBackgroundDrawable(value: Any) = this
        fun setLogBtnHeight(value: Any) = this
        fun setLogBtnMarginLeftAndRight(value: Any) = this
        fun setSloganTextColor(value: Any) = this
        fun setSwitchAccHidden(value: Any) = this
        fun setSwitchAccText(value: Any) = this
        fun setSwitchAccTextColor(value: Any) = this
        fun setAppPrivacyOne(first: Any, second: Any) = this
        fun setAppPrivacyTwo(first: Any, second: Any) = this
        fun setAppPrivacyColor(first: Any, second: Any) = this
        fun setPrivacyOperatorColor(value: Any) = this
        fun setPrivacyBefore(value: Any) = this
        fun setVendorPrivacyPrefix(value: Any) = this
        fun setVendorPrivacySuffix(value: Any) = this
        fun setPrivacyState(value: Any) = this
        fun setCheckboxHidden(value: Any) = this
        fun setPrivacyAlertIsNeedShow(value: Any) = this
        fun setPrivacyAlertIsNeedAutoLogin(value: Any) = this
        fun setPrivacyAlertAlignment(value: Any) = this
        fun setPrivacyAlertWidth(value: Any) = this
        fun setPrivacyAlertHeight(value: Any) = this
        fun setPrivacyAlertCornerRadiusArray(value: Any) = this
        fun setPrivacyAlertBackgroundColor(value: Any) = this
        fun setPrivacyAlertTitleBackgroundColor(value: Any) = this
        fun setPrivacyAlertContentBackgroundColor(value: Any) = this
        fun setPrivacyAlertMaskColor(value: Any) = this
        fun setPrivacyAlertMaskAlpha(value: Any) = this
        fun setPrivacyAlertTitleContent(value: Any) = this
        fun setPrivacyAlertTitleTextSize(value: Any) = this
        fun setPrivacyAlertTitleColor(value: Any) = this
        fun setPrivacyAlertTitleAlignment(value: Any) = this
        fun setPrivacyAlertContentTextSize(value: Any) = this
        fun setPrivacyAlertContentBaseColor(value: Any) = this
        fun setPrivacyAlertContentColor(value: Any) = this
        fun setPrivacyAlertOneColor(value: Any) = this
        fun setPrivacyAlertTwoColor(value: Any) = this
        fun setPrivacyAlertThreeColor(value: Any) = this
        fun setPrivacyAlertOperatorColor(value: Any) = this
        fun setPrivacyAlertContentHorizontalMargin(value: Any) = this
        fun setPrivacyAlertContentVerticalMargin(value: Any) = this
        fun setPrivacyAlertBtnContent(value: Any) = this
        fun setPrivacyAlertBtnGrivaty(value: Any) = this
        fun setPrivacyAlertBtnOffsetY(value: Any) = this
        fun setPrivacyAlertBtnWidth(value: Any) = this
        fun setPrivacyAlertBtnHeigth(value: Any) = this
        fun setPrivacyAlertBtnTextSize(value: Any) = this
        fun setPrivacyAlertBtnTextColor(value: Any) = this
        fun setPrivacyAlertBtnBackgroundImgDrawable(value: Any) = this
        fun setPrivacyAlertCloseImagDrawable(value: Any) = this
        fun setScreenOrientation(value: Any) = this
        fun create() = AuthUIConfig()
    }
}
