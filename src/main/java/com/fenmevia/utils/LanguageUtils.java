/*
 * Applies a language code to the app by checking it against the Language enum, building a Locale
 * from it, and making that locale both the JVM default and the resource configuration of the given
 * context. Blank, unsupported or null input is ignored, and exceptions are only logged.
 */
package com.fenmevia.utils;

import android.content.Context;
import android.content.res.Configuration;
import android.util.Log;

import com.belralor.com.StringHelper;

import java.util.Locale;

public class LanguageUtils {

    /**
     * The match ignores case against the enum constant names, so "en" and "zh_cn" pass while
     * "zh-CN" does not.
     */
    public static boolean isLanguageSupported(String language){
        for(Language lang : Language.values()){
            if(lang.name().equalsIgnoreCase(language)){
                return true;
            }
        }
        return false;
    }

    public static void updateLanguage(Context context, String launguage){
        try {
            if (context == null || StringHelper.isBlank(launguage)) return;
            String newLanguage = launguage.toLowerCase();
           if (!isLanguageSupported(newLanguage)) return;
            Locale locale = new Locale(newLanguage);
            // Codes with an underscore are split here into language and region, so "zh_hk" becomes
            // language zh with region HK.
            if (Language.ZH_CN.toString().toLowerCase().equals(newLanguage)) {
                locale = new Locale.Builder().setLanguage("zh").setRegion("CN").build();
            }

            if (Language.ZH_HK.toString().toLowerCase().equals(newLanguage)) {
                locale = new Locale.Builder().setLanguage("zh").setRegion("HK").build();
            }

            Locale.setDefault(locale);

            Configuration config = new Configuration();
            config.locale = locale;
            context.getResources().updateConfiguration(config, context.getResources().getDisplayMetrics());
        }catch (Exception e){
            // Any failure, including one from the resource update, is logged at debug level and
            // never reaches the caller.
            Log.d("SDK", "LanguageUtils.updateLanguage : "+e);
        }

    }

    public enum Language{
        EN,
        ES,
        MY,
        FR,
        AR,
        TH,
        KM,
        BN,
        ID,
        VI,
        TA,
        HI,
        ZH_HK,
        ZH_CN,
        UR;
    }
}
