package com.ralravik.eclassteacher.settings;

import com.ralravik.eClassTeacherTW.R;

/**
 * Privacy policy opened from the login page, shown like the terms of use.
 */
public class PrivacyPolicyActivity extends TermsOfUseActivity {

    @Override
    public int getPageTitle() {
        return R.string.privacy_policy;
    }

    // Same portal as the terms of use; the path is assumed, the project names no privacy page.
    @Override
    public String getPageUrl() {
        return "http://apps.portal.example/privacy_policy/index.php?parLang=zh_TW";
    }
}
