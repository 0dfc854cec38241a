/*
 * Holds one school from the school list, as parsed and stored in school_info; of its six fields,
 * three have getters.
 */
package app.model;

import app.util.FileUtils;

public class School {
    public String schoolCode;
    public String englishName;
    public String chineseName;
    public String schoolType;
    public String region;
    public String intranetUrl;

    public String getChineseName() {
        // Unlike getSchoolCode, this getter calls FileUtils.getLanguage() before returning the name.
        FileUtils.getLanguage();
        return chineseName;
    }

    /**
     * Takes the English name before the Chinese one, the reverse of the school_info column order
     * used when storing.
     */
    public School(String schoolCode, String englishName, String chineseName, String schoolType, String region, String intranetUrl) {
        this.schoolCode = schoolCode;
        this.englishName = englishName;
        this.chineseName = chineseName;
        this.schoolType = schoolType;
        this.region = region;
        this.intranetUrl = intranetUrl;
    }

    public String getSchoolCode() {
        return schoolCode;
    }

    public String getIntranetUrl() {
        return intranetUrl;
    }
}
